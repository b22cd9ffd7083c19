// Stand-in for the host platform's parameters: a bill type's parameter is the parameter form's store row with the bill type's id.
package kd.bos.servicehelper.parameter;

import kd.bos.host.Store;

public class SystemParamServiceHelper {
    public static Object getBillTypeParameter(String entity, String paramFormId, long billTypeId) {
        return Store.get(paramFormId, billTypeId);
    }
}
