// Part of the stand-in host: the data set over query rows, with the one grouped count the code runs on it.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class RowsDataSet implements DataSet {

    private static final Pattern COUNT_GROUP = Pattern.compile(
            "\\s*select\\s+count\\(\\*\\)\\s+(\\w+)\\s*,(.*?)\\s+group\\s+by\\s+(.*?)\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final List<Map<String, Object>> rows;
    private int cursor;

    public RowsDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public static RowsDataSet of(List<DynamicObject> objects, List<String> columns) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : objects) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String col : columns) {
                row.put(col, obj.get(col));
            }
            rows.add(row);
        }
        return new RowsDataSet(rows);
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public Iterator<Row> iterator() {
        List<Row> all = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            all.add(new MapRow(row));
        }
        return all.iterator();
    }

    @Override
    public DataSet executeSql(String sql) {
        Matcher m = COUNT_GROUP.matcher(sql);
        // Only a grouped count of the form "select count(*) alias, columns group by columns" is
        // understood, and any other statement throws, unlike the platform's DataSet.executeSql,
        // which also takes other SQL.
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported sql: " + sql);
        }
        String alias = m.group(1);
        List<String> cols = trimmed(m.group(2));
        List<String> groupBy = trimmed(m.group(3));
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String col : groupBy) {
                key.add(row.get(col));
            }
            Map<String, Object> group = groups.get(key);
            if (group == null) {
                group = new LinkedHashMap<>();
                group.put(alias, 0L);
                for (String col : cols) {
                    group.put(col, row.get(col));
                }
                groups.put(key, group);
            }
            group.put(alias, (Long) group.get(alias) + 1);
        }
        return new RowsDataSet(new ArrayList<>(groups.values()));
    }

    private static List<String> trimmed(String list) {
        List<String> out = new ArrayList<>();
        for (String s : Arrays.asList(list.split(","))) {
            out.add(s.trim());
        }
        return out;
    }

    private static final class MapRow implements Row {

        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        private Object value(String col) {
            if (!values.containsKey(col)) {
                throw new IllegalArgumentException("no column " + col);
            }
            return values.get(col);
        }

        @Override
        public Long getLong(String col) {
            Object v = value(col);
            return v == null ? null : DynamicObject.toLong(v);
        }

        @Override
        public String getString(String col) {
            Object v = value(col);
            return v == null ? null : String.valueOf(DynamicObject.coerce("text", v));
        }

        @Override
        public BigDecimal getBigDecimal(String col) {
            return DynamicObject.toDecimal(value(col));
        }

        @Override
        public Date getDate(String col) {
            return DynamicObject.toDate(value(col));
        }
    }
}
