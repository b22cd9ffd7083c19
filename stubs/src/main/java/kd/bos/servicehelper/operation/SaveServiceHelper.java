// Stand-in for the host platform's save service: writes objects back to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Trace;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = Store.save(objs[i]);
            Trace.add("saved " + objs[i].getDataEntityType().getName() + " " + pks[i]);
        }
        return pks;
    }
}
