// Stand-in for the host platform's database access: each statement is recorded with its parameters; an "update <table> set <column> = ? where <column> = ?" on a table that metadata/tables.json maps to entity rows is carried out on the store.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Paths;
import kd.bos.host.Store;
import kd.bos.host.Trace;

public class DB {

    private static final Pattern UPDATE = Pattern.compile("update (\\w+) set (\\w+) = \\? where (\\w+) = \\?");

    public static int[] executeBatch(String route, String sql, List<Object[]> params) {
        Matcher update = UPDATE.matcher(sql.trim());
        JSONObject table = update.matches() ? tables().getJSONObject(update.group(1)) : null;
        int[] counts = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            Trace.add("SQL [" + route + "] " + sql.trim() + " " + Arrays.toString(params.get(i)));
            counts[i] = table == null ? 1 : update(table, update.group(2), update.group(3), params.get(i));
        }
        return counts;
    }

    /** Sets the column on the mapped rows whose key column equals the second parameter; returns how many. */
    private static int update(JSONObject table, String column, String keyColumn, Object[] values) {
        JSONObject columns = table.getJSONObject("columns");
        int count = 0;
        for (DynamicObject bill : Store.rows(table.getString("entity"))) {
            List<DynamicObject> rows = Collections.singletonList(bill);
            for (String entry : table.getString("rows").split("\\.")) {
                List<DynamicObject> inner = new ArrayList<>();
                rows.forEach(row -> inner.addAll(row.getDynamicObjectCollection(entry)));
                rows = inner;
            }
            int before = count;
            for (DynamicObject row : rows) {
                if (Paths.eq(row.get(columns.getString(keyColumn)), values[1])) {
                    row.set(columns.getString(column), values[0]);
                    count++;
                }
            }
            if (count > before) {
                Store.save(bill);
            }
        }
        return count;
    }

    private static JSONObject tables() {
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream("metadata/tables.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
