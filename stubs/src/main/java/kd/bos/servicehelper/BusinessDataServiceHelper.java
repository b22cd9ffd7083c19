// Stand-in for the host platform's data service: whole objects loaded from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * The fields argument is ignored, so every property of each object comes back, whereas the
     * platform's load fills only the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Query.load(entity, filters);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return loadFromCache(pks, type).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Query.load(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Here too fields is ignored and the whole stored object is returned, unlike the platform,
     * which loads only the named properties.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.get(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(type.getName(), pk);
            if (obj != null) {
                result.put(obj.getPkValue(), obj);
            }
        }
        return result;
    }

    /** Resolves every reference of the objects (and of their entry rows) from the store. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
        for (Object o : objs) {
            DynamicObject obj = (DynamicObject) o;
            DynamicObjectType t = obj.getDynamicObjectType();
            for (String field : t.getFieldNames()) {
                String ft = t.getFieldType(field);
                if (DynamicObjectType.isReference(ft) || DynamicObjectType.isMultiReference(ft)) {
                    obj.get(field);
                }
            }
            for (String entry : t.getEntryTypes().keySet()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
                loadRefence(rows.toArray(), rows.getDynamicObjectType());
            }
        }
    }
}
