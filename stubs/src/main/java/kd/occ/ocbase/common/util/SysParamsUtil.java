// Stand-in for the base module's system parameters, read from the store (ocbase_sysparam).
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamsUtil {

    /**
     * Whether the pre-submit step is switched on for the bill; off when the parameter is not set.
     */
    public static boolean isEnablePreSubmit(String entityKey) {
        DynamicObject row = QueryServiceHelper.queryOne("ocbase_sysparam", "presubmit",
                new QFilter("entity", "=", entityKey).toArray());
        return row != null && row.getBoolean("presubmit");
    }
}
