// Stand-in for the base module's item sale control: which items a channel may handle.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ItemNSaleControlUtil {

    /**
     * The items (ocdbd_iteminfo) the channel may handle: the enabled, audited ones. A new filter on each call.
     */
    public static QFilter getMyItemFilter(long channelId, boolean flag) {
        return new QFilter("enable", "=", "1").and("status", "=", "C");
    }

    /**
     * The item filters for what the seller (sales org, or sale channel when set) may sell to the order channel;
     * null when the control cannot be applied (no order channel or no seller).
     */
    public static List<QFilter> getItemFilterBySaleChannel(long saleOrgId, long saleChannelId, long orderChannelId) {
        if (orderChannelId <= 0 || (saleOrgId <= 0 && saleChannelId <= 0)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(getMyItemFilter(orderChannelId, false));
        return filters;
    }
}
