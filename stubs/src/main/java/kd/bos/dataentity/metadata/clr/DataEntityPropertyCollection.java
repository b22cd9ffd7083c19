// Stand-in for the host platform's property list of an entity type.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityPropertyCollection {

    private final DynamicObjectType type;

    public DataEntityPropertyCollection(DynamicObjectType type) {
        this.type = type;
    }

    public boolean containsKey(String propName) {
        return type.getFieldType(propName) != null;
    }
}
