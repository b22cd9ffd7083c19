// Stand-in for the host platform's query filter: built as the code builds it, evaluated in memory by kd.bos.host.Paths.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Paths;

public class QFilter implements Serializable {

    private static final Pattern FIELD_COMPARE = Pattern.compile("\\s*([\\w.]+)\\s*(<=|!=|=|>)\\s*([\\w.]+)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    private final boolean fieldCompare;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean fieldCompare) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.fieldCompare = fieldCompare;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Object[]{"OR", new QFilter(property, cp, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Unlike the platform's QFilter.of, which fills "?" placeholders in a general expression from
     * params, this stub ignores params and accepts only a single field-to-field comparison with
     * <=, !=, = or >, and it throws IllegalArgumentException for anything else.
     */
    public static QFilter of(String expr, Object... params) {
        Matcher m = FIELD_COMPARE.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expr);
        }
        return new QFilter(m.group(1), m.group(2), m.group(3), true);
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    /** Every property path the filter reads. */
    public List<String> getProperties() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        if (fieldCompare) {
            paths.add((String) value);
        }
        for (Object[] nest : nests) {
            paths.addAll(((QFilter) nest[1]).getProperties());
        }
        return paths;
    }

    public boolean test(DynamicObject obj) {
        return test(path -> Paths.values(obj, path, null));
    }

    /** Evaluates the filter, the resolver giving every value a path reaches (any of them may match). */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(resolver);
            result = "AND".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        List<Object> left = resolver.apply(property);
        if (fieldCompare) {
            List<Object> right = resolver.apply((String) value);
            for (Object l : left) {
                for (Object r : right) {
                    if (Paths.compare(l, cp, r)) {
                        return true;
                    }
                }
            }
            return false;
        }
        if ("not in".equals(cp) || "!=".equals(cp)) {
            String positive = "not in".equals(cp) ? "in" : "=";
            if (left.isEmpty()) {
                left = java.util.Collections.singletonList(null);
            }
            for (Object l : left) {
                if (!Paths.compare(l, positive, value)) {
                    return true;
                }
            }
            return false;
        }
        for (Object l : left) {
            if (Paths.compare(l, cp, value)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("f", fieldCompare);
        Object v = value;
        if (v instanceof Date) {
            v = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        } else if (v != null && v.getClass().isArray()) {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                arr.add(java.lang.reflect.Array.get(v, i));
            }
            v = arr;
        }
        json.put("v", v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
        JSONArray arr = new JSONArray();
        for (Object[] nest : nests) {
            JSONArray pair = new JSONArray();
            pair.add(nest[0]);
            pair.add(((QFilter) nest[1]).toJson());
            arr.add(pair);
        }
        json.put("n", arr);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        Object v = json.get("v");
        if (v instanceof JSONArray) {
            v = new ArrayList<>((JSONArray) v);
        }
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), v, json.getBooleanValue("f"));
        JSONArray arr = json.getJSONArray("n");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONArray pair = arr.getJSONArray(i);
            filter.nests.add(new Object[]{pair.getString(0), fromJson(pair.getJSONObject(1))});
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ');
        if (value instanceof Collection || value == null || value instanceof String || value instanceof Number || value instanceof Boolean || fieldCompare) {
            sb.append(value);
        } else if (value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            sb.append(items);
        } else if (value instanceof Date) {
            sb.append(new java.text.SimpleDateFormat("yyyy-MM-dd").format((Date) value));
        } else {
            sb.append(value);
        }
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            String inner = f.toString();
            sb.append(' ').append(nest[0]).append(' ').append(f.nests.isEmpty() ? inner : "(" + inner + ")");
        }
        return sb.toString();
    }
}
