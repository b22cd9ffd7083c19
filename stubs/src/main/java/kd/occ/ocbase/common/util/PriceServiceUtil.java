// Stand-in for the base module's price service, reading item prices from the store (ocbase_itemprice).
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;

public class PriceServiceUtil {

    /**
     * The price of the item in the unit and currency: the customer's own price row if there is one, else a row
     * for any customer. Nothing found gives zero prices and no discount.
     */
    public static PriceFetchResult getItemPrice(PriceFetchParam param) {
        PriceFetchResult result = new PriceFetchResult();
        if (param.getItemId() == 0) {
            return result;
        }
        QFilter filter = new QFilter("item", "=", param.getItemId()).and("unit", "=", param.getUnitId())
                .and("currency", "=", param.getCurrencyId());
        DynamicObject found = null;
        for (DynamicObject row : QueryServiceHelper.query("ocbase_itemprice",
                "customer,taxprice,policyprice,discounttype,discount", filter.toArray())) {
            long customerId = row.getLong("customer");
            if (customerId != 0 && customerId == param.getCustomerId()) {
                found = row;
                break;
            }
            if (customerId == 0 && found == null) {
                found = row;
            }
        }
        if (found != null) {
            result.setItemPrice(found.getBigDecimal("taxprice"));
            result.setPolicyPrice(found.getBigDecimal("policyprice"));
            result.setDiscountType(found.getString("discounttype"));
            result.setDiscount(found.getBigDecimal("discount"));
        }
        return result;
    }
}
