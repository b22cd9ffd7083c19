// Part of the stand-in host: reads property paths (dotted, through references and entries) and compares values as filters do.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class Paths {

    private Paths() {
    }

    /** Every value the path reaches from obj; an entry named in bound stands for its bound row only. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(Collections.singletonList(obj), split(obj.getDynamicObjectType(), path), 0, bound, out);
        return out;
    }

    public static String[] split(DynamicObjectType type, String path) {
        String main = type.getName();
        if (path.startsWith(main + ".")) {
            path = path.substring(main.length() + 1);
        }
        return path.trim().split("\\.");
    }

    private static void walk(List<DynamicObject> objs, String[] segs, int i, Map<String, DynamicObject> bound, List<Object> out) {
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        for (DynamicObject o : objs) {
            if (o == null) {
                continue;
            }
            String ft = o.getDynamicObjectType().getFieldType(seg);
            if (last) {
                if (DynamicObjectType.isMultiReference(ft)) {
                    for (DynamicObject row : o.getDynamicObjectCollection(seg)) {
                        out.add(row.getRaw("fbasedataid"));
                    }
                } else if (DynamicObjectType.isReference(ft) || ft == null) {
                    out.add(o.getRaw(seg));
                } else {
                    out.add(o.get(seg));
                }
            } else if ("entry".equals(ft)) {
                List<DynamicObject> rows = bound != null && bound.containsKey(seg)
                        ? Collections.singletonList(bound.get(seg)) : o.getDynamicObjectCollection(seg);
                walk(rows, segs, i + 1, bound, out);
            } else if (DynamicObjectType.isMultiReference(ft)) {
                walk(o.getDynamicObjectCollection(seg), segs, i + 1, bound, out);
            } else {
                walk(Collections.singletonList(o.getDynamicObject(seg)), segs, i + 1, bound, out);
            }
        }
    }

    /** The entries a path passes through, outermost first. */
    public static List<String> entryChain(DynamicObjectType type, String path) {
        List<String> chain = new ArrayList<>();
        DynamicObjectType cur = type;
        for (String seg : split(type, path)) {
            DynamicObjectType entry = cur.getEntryType(seg);
            if (entry == null) {
                break;
            }
            chain.add(seg);
            cur = entry;
        }
        return chain;
    }

    /** The field type at the end of a path; a reference reads as its target's id type. */
    public static String typeOf(DynamicObjectType type, String path) {
        DynamicObjectType cur = type;
        String[] segs = split(type, path);
        for (int i = 0; i < segs.length; i++) {
            String ft = cur.getFieldType(segs[i]);
            if (ft == null) {
                return "text";
            }
            boolean last = i == segs.length - 1;
            if ("entry".equals(ft)) {
                cur = cur.getEntryType(segs[i]);
                if (last) {
                    return "text";
                }
            } else if (DynamicObjectType.isReference(ft) || DynamicObjectType.isMultiReference(ft)) {
                DynamicObjectType target = EntityMetadataCache.getDataEntityType(DynamicObjectType.target(ft));
                if (last) {
                    return target.getIdType();
                }
                if (DynamicObjectType.isMultiReference(ft) && "fbasedataid".equals(segs[i + 1])) {
                    i++;
                    if (i == segs.length - 1) {
                        return target.getIdType();
                    }
                }
                cur = target;
            } else {
                return ft;
            }
        }
        return "text";
    }

    // ---------------------------------------------------------------- comparison

    public static boolean compare(Object left, String cp, Object right) {
        switch (cp) {
            case "=":
                return eq(left, right);
            case "!=":
                return !eq(left, right);
            case "in":
                return items(right).stream().anyMatch(r -> eq(left, r));
            case "not in":
                return items(right).stream().noneMatch(r -> eq(left, r));
            case ">":
                return order(left, right) > 0;
            case "<=":
                return order(left, right) <= 0;
            // Only the six operators above are evaluated here, and any other, such as <, >= or
            // like, throws, unlike the platform's QFilter, which accepts those too.
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            return items;
        }
        return Arrays.asList(value);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character || v instanceof StringBuilder) {
            return v.toString();
        }
        return v;
    }

    private static boolean isBlank(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && new BigDecimal(v.toString()).signum() == 0)
                || Boolean.FALSE.equals(v) || "0".equals(v);
    }

    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b || isBlank(a) && isBlank(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        if (a instanceof Date || b instanceof Date) {
            return order(a, b) == 0;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static int order(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Date || b instanceof Date) {
            String sa = dateText(a, b);
            String sb = dateText(b, a);
            return sa.compareTo(sb);
        }
        BigDecimal na = a == null ? BigDecimal.ZERO : number(a);
        BigDecimal nb = b == null ? BigDecimal.ZERO : number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static String dateText(Object v, Object other) {
        if (v == null) {
            return "";
        }
        int len = other instanceof String ? ((String) other).length() : 19;
        String text = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v.toString();
        return text.length() > len ? text.substring(0, len) : text;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }
}
