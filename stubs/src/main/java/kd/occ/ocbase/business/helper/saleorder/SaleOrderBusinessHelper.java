// Stand-in for the base module's sale-order helpers: accounting book and exchange rates, from the store.
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class SaleOrderBusinessHelper {

    /**
     * The org's accounting book (ocbase_acctbook) with its base currency (basecurrrency) and exchange-rate
     * table (exratetable); null for org 0 or when the org has none.
     */
    public static DynamicObject getAccountingSysbase(long orgId) {
        if (orgId == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("ocbase_acctbook", "basecurrrency,exratetable",
                new QFilter("org", "=", orgId).toArray());
    }

    /**
     * The rate from src to dest currency in the rate table at the date (now when null): ONE for the same
     * currency, else the latest rate effective on that date, else the inverse of the dest-to-src rate, else null.
     */
    public static BigDecimal getExchangeRate(long srcCurrencyId, long destCurrencyId, long exRateTableId, Date date) {
        if (srcCurrencyId == destCurrencyId && srcCurrencyId > 0) {
            return BigDecimal.ONE;
        }
        Date at = date == null ? TimeServiceHelper.now() : date;
        BigDecimal rate = latestRate(srcCurrencyId, destCurrencyId, exRateTableId, at);
        if (rate != null) {
            return rate;
        }
        BigDecimal inverse = latestRate(destCurrencyId, srcCurrencyId, exRateTableId, at);
        if (inverse != null && inverse.signum() != 0) {
            return BigDecimal.ONE.divide(inverse, MathContext.DECIMAL64).setScale(10, RoundingMode.HALF_UP);
        }
        return null;
    }

    private static BigDecimal latestRate(long srcCurrencyId, long destCurrencyId, long exRateTableId, Date at) {
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("srccurrency", "=", srcCurrencyId)
                .and("destcurrency", "=", destCurrencyId).and("effdate", "<=", at);
        BigDecimal rate = null;
        Date latest = null;
        for (DynamicObject row : QueryServiceHelper.query("ocbase_exrate", "rate,effdate", filter.toArray())) {
            Date effDate = row.getDate("effdate");
            if (rate == null || effDate != null && (latest == null || effDate.after(latest))) {
                rate = row.getBigDecimal("rate");
                latest = effDate;
            }
        }
        return rate;
    }
}
