// Stand-in for the base module's portal item helpers.
package kd.occ.ocbase.business.b2b;

import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;

public class ItemBusinessHelper {

    /**
     * The items the login channel may handle (distribution items); a new filter on each call.
     */
    public static QFilter getDpItemFilter() {
        return ItemNSaleControlUtil.getMyItemFilter(B2BUserHelper.getLoginChannelId(), false);
    }
}
