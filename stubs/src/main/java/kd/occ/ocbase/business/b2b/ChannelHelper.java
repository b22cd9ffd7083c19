// Stand-in for the base module's channel helpers: default warehouse, location and delivery address, from the store.
package kd.occ.ocbase.business.b2b;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ChannelHelper {

    /**
     * The channel's default (receiving) warehouse, 0 when there is none.
     */
    public static long getChannelDefaultStockId(long channelId) {
        return getChannelDefaultDeliveryStockId(channelId, true, false, false);
    }

    /**
     * An audited, enabled warehouse of the channel for a purpose: receiving asks for the default warehouse,
     * delivery for a delivery warehouse, isReturn for a return warehouse. Among the matches the default one
     * wins, else the first; 0 when none matches.
     */
    public static long getChannelDefaultDeliveryStockId(long channelId, boolean receiving, boolean delivery,
            boolean isReturn) {
        QFilter filter = new QFilter("ownerchannelid", "=", channelId).and("status", "=", "C").and("enable", "=", "1");
        if (receiving) {
            filter.and("isdefault", "=", true);
        }
        if (delivery) {
            filter.and("isdelivery", "=", true);
        }
        if (isReturn) {
            filter.and("isreturn", "=", true);
        }
        long first = 0L;
        for (DynamicObject row : QueryServiceHelper.query("ococic_warehouse", "id,isdefault", filter.toArray())) {
            if (row.getBoolean("isdefault")) {
                return row.getLong("id");
            }
            if (first == 0) {
                first = row.getLong("id");
            }
        }
        return first;
    }

    /**
     * The warehouse's enabled default location, 0 when there is none.
     */
    public static long getDefaultLocationId(long stockId) {
        QFilter filter = new QFilter("warehouseid", "=", stockId).and("isdefault", "=", true).and("enable", "=", "1");
        DynamicObject row = QueryServiceHelper.queryOne("ococic_location", "id", filter.toArray());
        return row == null ? 0L : row.getLong("id");
    }

    /**
     * The channel's enabled default delivery address, else its first enabled address, else null.
     */
    public static DynamicObject getDefaultDeliveryAddressByChannelId(long channelId) {
        if (channelId == 0) {
            return null;
        }
        QFilter filter = new QFilter("orderchannel", "=", channelId).and("enable", "=", "1");
        DynamicObject first = null;
        for (DynamicObject address : BusinessDataServiceHelper.load("ocdbd_deliveryaddress", "id,isdefault", filter.toArray())) {
            if (address.getBoolean("isdefault")) {
                return address;
            }
            if (first == null) {
                first = address;
            }
        }
        return first;
    }
}
