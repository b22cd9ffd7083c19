// Stand-in for the base module's portal-user helpers: the login channel and its supply relation, from the store.
package kd.occ.ocbase.business.b2b;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.UserUtil;

public class B2BUserHelper {

    /**
     * The current user's default channel among the authorized ones, else the first authorized channel, else 0.
     */
    public static long getLoginChannelId() {
        List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
        QFilter filter = new QFilter("user", "=", UserUtil.getCurrUserId()).and("isdefault", "=", true);
        for (DynamicObject row : QueryServiceHelper.query("ocbase_userchannel", "channel", filter.toArray())) {
            if (channelIds.contains(row.getLong("channel"))) {
                return row.getLong("channel");
            }
        }
        return channelIds.isEmpty() ? 0L : channelIds.get(0);
    }

    /**
     * The enabled supply relation (ocdbd_channel_authorize) of the login channel with the lowest id, else 0.
     */
    public static long getLoginSupplyRelationId() {
        long channelId = getLoginChannelId();
        if (channelId == 0) {
            return 0L;
        }
        QFilter filter = new QFilter("orderchannel", "=", channelId).and("enable", "=", "1");
        long found = 0L;
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_channel_authorize", "id", filter.toArray())) {
            long id = row.getLong("id");
            if (found == 0 || id < found) {
                found = id;
            }
        }
        return found;
    }
}
