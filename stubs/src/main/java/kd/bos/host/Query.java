// Part of the stand-in host: the entity query engine over the store (flat rows, one per innermost entry row reached).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** The stored objects of entity that pass every non-null filter. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : Store.rows(entity)) {
            if (passes(filters, path -> Paths.values(obj, path, null))) {
                result.add(obj);
            }
        }
        return result;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> columns = new ArrayList<>();
        // Each column text is used whole, both as the path it reads and as the key it is stored
        // under, so an alias such as "name as n" is not treated as an alias in this stub, unlike
        // the platform's query, which accepts it.
        for (String col : selectFields.split(",")) {
            if (!col.trim().isEmpty()) {
                columns.add(col.trim());
            }
        }
        List<String> paths = new ArrayList<>(columns);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.getProperties());
                }
            }
        }
        List<String> chain = new ArrayList<>();
        for (String path : paths) {
            List<String> c = Paths.entryChain(type, path);
            if (c.size() > chain.size() && c.subList(0, chain.size()).equals(chain)) {
                chain = c;
            }
        }
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject obj : Store.rows(entity)) {
            for (Map<String, DynamicObject> binding : bindings(obj, chain, 0, new HashMap<>())) {
                if (passes(filters, path -> Paths.values(obj, path, binding))) {
                    hits.add(new Object[]{obj, binding});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            hits.sort(order(orderBy));
        }
        Map<String, String> colTypes = new LinkedHashMap<>();
        for (String col : columns) {
            colTypes.put(col, Paths.typeOf(type, col));
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, colTypes);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] hit : hits) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String col : columns) {
                @SuppressWarnings("unchecked")
                List<Object> vals = Paths.values((DynamicObject) hit[0], col, (Map<String, DynamicObject>) hit[1]);
                row.set(col, vals.isEmpty() ? null : vals.get(0));
            }
            rows.add(row);
        }
        return rows;
    }

    private static boolean passes(QFilter[] filters, java.util.function.Function<String, List<Object>> resolver) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String> chain, int level, Map<String, DynamicObject> bound) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        if (level == chain.size()) {
            result.add(new HashMap<>(bound));
            return result;
        }
        String entry = chain.get(level);
        DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
        if (rows.isEmpty()) {
            for (int i = level; i < chain.size(); i++) {
                bound.put(chain.get(i), null);
            }
            result.add(new HashMap<>(bound));
            return result;
        }
        for (DynamicObject row : rows) {
            bound.put(entry, row);
            result.addAll(bindings(row, chain, level + 1, bound));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Comparator<Object[]> order(String orderBy) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> one = (a, b) -> {
                List<Object> va = Paths.values((DynamicObject) a[0], words[0], (Map<String, DynamicObject>) a[1]);
                List<Object> vb = Paths.values((DynamicObject) b[0], words[0], (Map<String, DynamicObject>) b[1]);
                Object x = va.isEmpty() ? null : va.get(0);
                Object y = vb.isEmpty() ? null : vb.get(0);
                if (x == null || y == null) {
                    return x == y ? 0 : x == null ? -1 : 1;
                }
                return Paths.compare(x, ">", y) ? 1 : Paths.eq(x, y) ? 0 : -1;
            };
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        return cmp;
    }

}
