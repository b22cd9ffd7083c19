// Part of the stand-in host: the in-memory database, entity key -> rows, filled from a scenario's "data".
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long nextId = 1_000_000_001L;

    public static Long currentUser = 0L;

    private Store() {
    }

    public static void clear() {
        TABLES.clear();
        nextId = 1_000_000_001L;
        currentUser = 0L;
    }

    public static void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                put(DynamicObject.fromJson(type, rows.getJSONObject(i)));
            }
        }
    }

    public static DynamicObject get(String entity, Object pk) {
        DynamicObject row = table(entity).get(key(entity, pk));
        return row == null ? null : row.copy();
    }

    /** A referenced object: the stored row, else a bare object of the target type that carries only the id. */
    public static DynamicObject resolve(String entity, Object pk) {
        DynamicObject row = get(entity, pk);
        if (row == null) {
            row = new DynamicObject(entity);
            row.set("id", pk);
        }
        return row;
    }

    public static List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            rows.add(row.copy());
        }
        return rows;
    }

    public static Object save(DynamicObject obj) {
        giveIds(obj);
        put(obj.copy());
        return obj.getPkValue();
    }

    public static void delete(String entity, Object pk) {
        table(entity).remove(key(entity, pk));
    }

    public static long newId() {
        return nextId++;
    }

    private static void put(DynamicObject obj) {
        giveIds(obj);
        Object pk = obj.getPkValue();
        if (pk instanceof Long && (Long) pk >= nextId) {
            nextId = (Long) pk + 1;
        }
        table(obj.getDataEntityType().getName()).put(pk, obj);
    }

    private static void giveIds(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        Object pk = obj.getPkValue();
        if ("long".equals(type.getIdType()) && (pk == null || ((Long) pk) == 0L)) {
            obj.set("id", newId());
        }
        for (String entry : type.getEntryTypes().keySet()) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                giveIds(row);
            }
        }
    }

    private static Object key(String entity, Object pk) {
        String idType = EntityMetadataCache.getDataEntityType(entity).getIdType();
        return DynamicObject.coerce(idType, pk);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }
}
