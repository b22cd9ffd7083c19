// Stand-in for the host platform's query service: flat rows from the in-memory store, columns named as selected.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.host.RowsDataSet;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Query.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Query.query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The algoKey argument is ignored in this stub. The platform uses it to name the returned data
     * set.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Query.query(entity, selectFields, filters, orderBy, -1);
        List<String> columns = new ArrayList<>();
        for (String col : Arrays.asList(selectFields.split(","))) {
            if (!col.trim().isEmpty()) {
                columns.add(col.trim());
            }
        }
        return RowsDataSet.of(rows, columns);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        Set<Object> pks = new LinkedHashSet<>();
        for (DynamicObject row : Query.query(entity, "id", filters, orderBy, -1)) {
            if (top > 0 && pks.size() >= top) {
                break;
            }
            pks.add(row.getPkValue());
        }
        return new ArrayList<>(pks);
    }
}
