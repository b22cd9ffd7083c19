// Stand-in for the host platform's quantity field property.
package kd.bos.entity.property;

public class QtyProp extends FieldProp {
    public QtyProp(String name, String fieldType, String entryKey) {
        super(name, fieldType, entryKey);
    }
}
