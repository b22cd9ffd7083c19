// Stand-in for the host platform's data object: typed values by property name, references held as ids and resolved from the store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;

public class DynamicObject {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private final DynamicObjectType type;
    private DynamicObject parent;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObject> refCache = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(String entityKey) {
        this(EntityMetadataCache.getDataEntityType(entityKey));
    }

    // ---------------------------------------------------------------- reading

    public Object get(String name) {
        String fieldType = type.getFieldType(name);
        if (fieldType == null) {
            String ref = refOfIdName(name);
            if (ref != null) {
                Object id = values.get(ref);
                // an empty reference's raw id is 0 when its target's pk is a long, as the platform's id property gives
                return id == null && "long".equals(EntityMetadataCache.getDataEntityType(
                        DynamicObjectType.target(type.getFieldType(ref))).getIdType()) ? (Object) 0L : id;
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).get(name.substring(dot + 1));
                }
                if (head == null) {
                    return null;
                }
            }
            throw new IllegalArgumentException(type.getName() + ": no property " + name);
        }
        Object value = values.get(name);
        if ("entry".equals(fieldType)) {
            if (value == null) {
                value = new DynamicObjectCollection(type.getEntryType(name), this);
                values.put(name, value);
            }
            return value;
        }
        if (DynamicObjectType.isMultiReference(fieldType)) {
            if (value == null) {
                value = newMultiCollection(name, fieldType);
                values.put(name, value);
            }
            return value;
        }
        if (DynamicObjectType.isReference(fieldType)) {
            if (isEmptyId(value)) {
                return null;
            }
            DynamicObject cached = refCache.get(name);
            if (cached == null) {
                // A reference field keeps only the referenced id in values; the first read looks
                // the object up in the host store and keeps it in refCache until the field is set
                // again. On the platform, a basedata property holds the loaded object itself, and
                // objects built from ids get their references filled by
                // BusinessDataReader.loadRefence instead.
                cached = Store.resolve(fieldType, value);
                refCache.put(name, cached);
            }
            return cached;
        }
        if (value == null) {
            switch (fieldType) {
                case "decimal":
                    return BigDecimal.ZERO;
                case "boolean":
                    return Boolean.FALSE;
                case "integer":
                    return 0;
                case "long":
                    return 0L;
                default:
                    return null;
            }
        }
        return value;
    }

    public Object getRaw(String name) {
        String ref = refOfIdName(name);
        return values.get(ref != null ? ref : name);
    }

    public String getString(String name) {
        return (String) coerce("text", get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = toDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    // ---------------------------------------------------------------- writing

    public void set(String name, Object value) {
        String fieldType = type.getFieldType(name);
        String ref = refOfIdName(name);
        if (fieldType == null && ref != null) {
            // Writing the "_id" form stores the new id and drops the cached object, so the next
            // read of the reference looks up the new target. In this stub, that lookup happens at
            // read time rather than through a separate reference load.
            values.put(ref, toId(type.getFieldType(ref), value));
            refCache.remove(ref);
            return;
        }
        if (fieldType == null) {
            throw new IllegalArgumentException(type.getName() + ": no property " + name);
        }
        if ("entry".equals(fieldType)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
            if (value != null) {
                for (Object row : (Collection<?>) value) {
                    ((DynamicObject) row).setParent(this);
                    rows.add((DynamicObject) row);
                }
            }
            values.put(name, rows);
            return;
        }
        if (DynamicObjectType.isMultiReference(fieldType)) {
            DynamicObjectCollection rows = newMultiCollection(name, fieldType);
            if (value != null) {
                for (Object item : value instanceof Collection ? (Collection<?>) value : java.util.List.of(value)) {
                    Object id = item instanceof DynamicObject && ((DynamicObject) item).type.getFieldType("fbasedataid") != null
                            ? ((DynamicObject) item).getRaw("fbasedataid") : item;
                    rows.addNew().set("fbasedataid", id);
                }
            }
            values.put(name, rows);
            return;
        }
        if (DynamicObjectType.isReference(fieldType)) {
            refCache.remove(name);
            if (value instanceof DynamicObject) {
                values.put(name, ((DynamicObject) value).getPkValue());
                refCache.put(name, (DynamicObject) value);
            } else {
                values.put(name, toId(fieldType, value));
            }
            return;
        }
        values.put(name, coerce(fieldType, value));
    }

    private String refOfIdName(String name) {
        if (name.endsWith("_id")) {
            String ref = name.substring(0, name.length() - 3);
            if (DynamicObjectType.isReference(type.getFieldType(ref))) {
                return ref;
            }
        }
        return null;
    }

    private DynamicObjectCollection newMultiCollection(String name, String fieldType) {
        Map<String, String> cols = new LinkedHashMap<>();
        cols.put("fbasedataid", DynamicObjectType.target(fieldType));
        return new MulBasedataDynamicObjectCollection(new DynamicObjectType(name, cols), this);
    }

    private static Object toId(String refType, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (isEmptyId(value)) {
            return null;
        }
        String idType = refType == null ? "long" : EntityMetadataCache.getDataEntityType(refType).getIdType();
        return coerce(idType, value);
    }

    private static boolean isEmptyId(Object value) {
        return value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0
                && !(value instanceof BigDecimal && ((BigDecimal) value).signum() != 0));
    }

    public static Object coerce(String fieldType, Object value) {
        if (value == null) {
            return null;
        }
        switch (fieldType) {
            case "decimal":
                return toDecimal(value);
            case "integer":
                return value instanceof String && ((String) value).isEmpty() ? null : (int) toLong(value);
            case "long":
                return value instanceof String && ((String) value).isEmpty() ? null : toLong(value);
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            default:
                if (value instanceof Boolean) {
                    return (Boolean) value ? "1" : "0";
                }
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).toPlainString();
                }
                if (value instanceof Date) {
                    return new SimpleDateFormat(DATE_TIME).format((Date) value);
                }
                if (value instanceof DynamicObject) {
                    return String.valueOf(((DynamicObject) value).getPkValue());
                }
                return value.toString();
        }
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? DATE_TIME : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    // ---------------------------------------------------------------- copy and JSON

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = src instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), copy)
                        : new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                for (DynamicObject row : src) {
                    DynamicObject rowCopy = row.copy();
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
                v = rows;
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof MulBasedataDynamicObjectCollection) {
                JSONArray ids = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    ids.add(row.getRaw("fbasedataid"));
                }
                v = ids;
            } else if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.toJson());
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new SimpleDateFormat(DATE_TIME).format((Date) v);
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
            }
            if (v != null) {
                json.put(e.getKey(), v);
            }
        }
        return json;
    }

    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : json.keySet()) {
            Object v = json.get(key);
            String fieldType = type.getFieldType(key);
            if ("entry".equals(fieldType)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                JSONArray arr = (JSONArray) v;
                for (int i = 0; i < arr.size(); i++) {
                    DynamicObject row = fromJson(rows.getDynamicObjectType(), arr.getJSONObject(i));
                    row.setParent(obj);
                    if (row.values.get("seq") == null) {
                        row.set("seq", i + 1);
                    }
                    rows.add(row);
                }
            } else if (v instanceof JSONObject && DynamicObjectType.isReference(fieldType)) {
                obj.set(key, ((JSONObject) v).get("id"));
            } else {
                obj.set(key, v);
            }
        }
        return obj;
    }

    @Override
    public String toString() {
        return type.getName() + toJson();
    }
}
