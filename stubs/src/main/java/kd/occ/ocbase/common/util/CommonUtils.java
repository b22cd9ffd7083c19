// Stand-in for the base module's common helpers.
package kd.occ.ocbase.common.util;

import java.util.Collection;

import kd.bos.dataentity.OperateOption;

public class CommonUtils {

    public static boolean isNull(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }
}
