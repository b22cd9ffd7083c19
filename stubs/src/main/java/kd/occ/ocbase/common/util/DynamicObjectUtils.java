// Stand-in for the base module's null-safe DynamicObject helpers.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {

    /**
     * The object's pk as a long; 0 when the object is null or has no numeric pk.
     */
    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : toLong(obj.getPkValue());
    }

    /**
     * The pk of the reference held in {@code key} (or the id itself on a query row); 0 when there is none.
     */
    public static long getPkValue(DynamicObject obj, String key) {
        return obj == null ? 0L : toLong(obj.get(key));
    }

    public static long getDynamicObjectLPkValue(DynamicObject obj, String key) {
        return getPkValue(obj, key);
    }

    /**
     * Sets the reference in {@code key} by its id, without loading the referenced object.
     */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String key, long id) {
        if (obj != null) {
            obj.set(key + "_id", id);
        }
    }

    public static String getStrPkValue(DynamicObject obj) {
        if (obj == null || obj.getPkValue() == null) {
            return null;
        }
        return String.valueOf(obj.getPkValue());
    }

    /**
     * The pk of a reference, or any other value unchanged.
     */
    public static Object getPkId(DynamicObject obj, String key) {
        if (obj == null) {
            return null;
        }
        Object v = obj.get(key);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * The pk of a reference or a number as a Long; 0 otherwise.
     */
    public static Long getObjectLong(DynamicObject obj, String key) {
        if (obj == null) {
            return 0L;
        }
        Object v = obj.get(key);
        if (v instanceof DynamicObject || v instanceof Number) {
            return toLong(v);
        }
        return 0L;
    }

    public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObject(key);
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObjectCollection(key);
    }

    /**
     * The value as text; "" when the object or the value is null.
     */
    public static String getString(DynamicObject obj, String key) {
        String s = obj == null ? null : obj.getString(key);
        return s == null ? "" : s;
    }

    public static BigDecimal getBigDecimal(DynamicObject obj, String key) {
        BigDecimal v = obj == null ? null : obj.getBigDecimal(key);
        return v == null ? BigDecimal.ZERO : v;
    }

    public static boolean getBoolean(DynamicObject obj, String key) {
        return obj != null && obj.getBoolean(key);
    }

    public static Date getDate(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDate(key);
    }

    /**
     * Copies the named values from {@code source} to {@code target}.
     */
    public static void copyProperties(DynamicObject target, DynamicObject source, String[] keys) {
        for (String key : keys) {
            target.set(key, source.get(key));
        }
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("-?\\d+")) {
            return Long.parseLong((String) v);
        }
        return 0L;
    }
}
