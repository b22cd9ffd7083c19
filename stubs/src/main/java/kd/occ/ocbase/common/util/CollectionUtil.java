// Stand-in for the base module's collection helpers.
package kd.occ.ocbase.common.util;

import java.util.Collection;

public class CollectionUtil {

    public static boolean isNull(Collection<?> c) {
        return CommonUtils.isNull(c);
    }
}
