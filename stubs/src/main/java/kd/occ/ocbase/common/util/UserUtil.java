// Stand-in for the base module's user helpers: the current user is the scenario's user.
package kd.occ.ocbase.common.util;

import kd.bos.host.Store;

public class UserUtil {

    public static long getCurrUserId() {
        return Store.currentUser == null ? 0L : Store.currentUser;
    }
}
