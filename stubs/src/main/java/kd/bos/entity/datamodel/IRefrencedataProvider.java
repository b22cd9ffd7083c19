// Stand-in for the host platform's provider that fills referenced objects of loaded data.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] objs, IDataEntityType dType);
}
