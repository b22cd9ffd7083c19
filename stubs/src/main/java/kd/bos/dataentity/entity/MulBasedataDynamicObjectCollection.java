// Stand-in for the host platform's multi-select basedata value: rows whose fbasedataid is the referenced object.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        super(rowType, parent);
    }
}
