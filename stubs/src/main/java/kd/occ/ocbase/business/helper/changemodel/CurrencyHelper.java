// Stand-in for the base module's currency helpers: an org's base currency and rate table, from its accounting book.
package kd.occ.ocbase.business.helper.changemodel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;

public class CurrencyHelper {

    /**
     * The base currency of the org's accounting book, or null.
     */
    public static DynamicObject getCurrency(long orgId) {
        DynamicObject book = SaleOrderBusinessHelper.getAccountingSysbase(orgId);
        return book == null ? null : book.getDynamicObject("basecurrrency");
    }

    /**
     * The exchange-rate table of the org's accounting book, or null.
     */
    public static DynamicObject getExRateTable(long orgId) {
        DynamicObject book = SaleOrderBusinessHelper.getAccountingSysbase(orgId);
        return book == null ? null : book.getDynamicObject("exratetable");
    }

    public static BigDecimal getExChangeRate(long srcCurrencyId, long destCurrencyId, long exRateTableId, Date date) {
        return SaleOrderBusinessHelper.getExchangeRate(srcCurrencyId, destCurrencyId, exRateTableId, date);
    }
}
