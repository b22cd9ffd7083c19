// Stand-in for the host platform's entry row collection: a live list of rows of one entry type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;
    private final transient DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.setParent(parent);
        add(row);
        if (rowType.getParentType() != null) {
            row.set("seq", size());
        }
        return row;
    }

    public int getRowCount() {
        return size();
    }

    @Override
    public DynamicObject[] toArray() {
        return super.toArray(new DynamicObject[0]);
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }
}
