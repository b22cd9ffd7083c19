// Stand-in for the base module's user-channel rights, read from the store (ocbase_userchannel).
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.UserUtil;

public class CUserHelper {

    /**
     * The enabled channels the current user may work with, in store order; a new list on each call.
     */
    public static List<Long> getAuthorizedChannelIdList() {
        QFilter filter = new QFilter("user", "=", UserUtil.getCurrUserId()).and("channel.enable", "=", "1");
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocbase_userchannel", "channel", filter.toArray())) {
            long id = row.getLong("channel");
            if (id != 0 && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static QFilter getAuthorizedChannelFilter() {
        return getAuthorizedChannelFilter("id");
    }

    public static QFilter getAuthorizedChannelFilter(String fieldKey) {
        return new QFilter(fieldKey, "in", getAuthorizedChannelIdList());
    }
}
