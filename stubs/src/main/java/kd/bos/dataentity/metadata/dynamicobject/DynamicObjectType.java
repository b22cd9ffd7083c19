// Stand-in for the host platform's entity type: fields, entries and reference targets read from metadata/<entity>.json.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final DynamicObjectType parentType;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, DynamicObjectType parentType, JSONObject json) {
        this.name = name;
        this.parentType = parentType;
        JSONObject f = json.getJSONObject("fields");
        if (f != null) {
            for (String key : f.keySet()) {
                fields.put(key, f.getString(key));
            }
        }
        JSONObject e = json.getJSONObject("entries");
        if (e != null) {
            for (String key : e.keySet()) {
                entries.put(key, new DynamicObjectType(key, this, e.getJSONObject(key)));
            }
        }
    }

    /** A flat type, for query rows: the column names are the selected paths verbatim. */
    public DynamicObjectType(String name, Map<String, String> columns) {
        this.name = name;
        this.parentType = null;
        fields.putAll(columns);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(this);
    }

    public String getFieldType(String field) {
        String type = fields.get(field);
        if (type != null) {
            return type;
        }
        if (entries.containsKey(field)) {
            return "entry";
        }
        if ("id".equals(field)) {
            return "long";
        }
        if ("seq".equals(field) && parentType != null) {
            return "integer";
        }
        return null;
    }

    /** The type of this type's own pk: "long" unless the metadata declares "id". */
    public String getIdType() {
        return getFieldType("id");
    }

    public DynamicObjectType getEntryType(String entryKey) {
        return entries.get(entryKey);
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return Collections.unmodifiableMap(entries);
    }

    public DynamicObjectType getParentType() {
        return parentType;
    }

    public Set<String> getFieldNames() {
        return Collections.unmodifiableSet(fields.keySet());
    }

    /** The entry (at any depth) that declares the field: "" for this type itself, null when none does. */
    public String findEntryOf(String field) {
        if (fields.containsKey(field)) {
            return "";
        }
        for (DynamicObjectType entry : entries.values()) {
            String found = entry.findEntryOf(field);
            if (found != null) {
                return found.isEmpty() ? entry.getName() : found;
            }
        }
        return null;
    }

    public DynamicObjectType findEntryType(String entryKey) {
        DynamicObjectType direct = entries.get(entryKey);
        if (direct != null) {
            return direct;
        }
        for (DynamicObjectType entry : entries.values()) {
            DynamicObjectType found = entry.findEntryType(entryKey);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static boolean isReference(String fieldType) {
        return fieldType != null && fieldType.contains("_") && !fieldType.startsWith("[");
    }

    public static boolean isMultiReference(String fieldType) {
        return fieldType != null && fieldType.startsWith("[");
    }

    public static String target(String fieldType) {
        return isMultiReference(fieldType) ? fieldType.substring(1, fieldType.length() - 1) : fieldType;
    }

    @Override
    public String toString() {
        return name;
    }
}
