// Stand-in for the host platform's data reader: fills referenced objects from the store.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    public static void loadRefence(Object[] objs, IDataEntityType type) {
        BusinessDataServiceHelper.loadRefence(objs, type);
    }
}
