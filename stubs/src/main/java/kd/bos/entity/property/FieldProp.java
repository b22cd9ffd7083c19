// Stand-in for the host platform's field property: a field's key, type and the entry that holds it.
package kd.bos.entity.property;

public class FieldProp {
    private final String name;
    private final String fieldType;
    private final String entryKey;

    public FieldProp(String name, String fieldType, String entryKey) {
        this.name = name;
        this.fieldType = fieldType;
        this.entryKey = entryKey;
    }

    public String getName() {
        return name;
    }

    /** "text", "decimal", ..., an entity key for a reference, "[entity]" for a multi-reference. */
    public String getFieldType() {
        return fieldType;
    }

    /** "" for a header field, else the entry key. */
    public String getEntryKey() {
        return entryKey;
    }
}
