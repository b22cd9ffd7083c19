// Stand-in for the base module's amount calculation of a bill row (price, tax rate, discount).
package kd.occ.ocbase.business.helper.changemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.occ.ocbase.common.enums.DiscountTypeEnum;

public class AmountHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * The row amounts for a quantity at a price. With isTax the tax-inclusive price (priceAndTax) is the
     * starting point, else the net price. The tax rate is a percentage. The discount is a rate in percent of the
     * price (type DISRATE, or no type) or an amount per unit (type UNITDIS). Amounts are rounded to the
     * settlement precision. Keys: amount, tax, amountandtax.
     */
    public static Map<String, Object> getAmount(BigDecimal qty, boolean isTax, BigDecimal price,
            BigDecimal priceAndTax, BigDecimal taxRate, String discountType, BigDecimal discountRate,
            BigDecimal exChangeRate, int settlePrecision, int currencyPrecision) {
        BigDecimal q = orZero(qty);
        BigDecimal unitPrice = isTax ? orZero(priceAndTax) : orZero(price);
        BigDecimal r = orZero(taxRate).divide(HUNDRED, 10, RoundingMode.HALF_UP);
        BigDecimal discount;
        if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            discount = q.multiply(orZero(discountRate));
        } else {
            discount = q.multiply(unitPrice).multiply(orZero(discountRate)).divide(HUNDRED, 10, RoundingMode.HALF_UP);
        }
        discount = discount.setScale(settlePrecision, RoundingMode.HALF_UP);
        BigDecimal gross = q.multiply(unitPrice).setScale(settlePrecision, RoundingMode.HALF_UP).subtract(discount);
        BigDecimal amount;
        BigDecimal amountAndTax;
        if (isTax) {
            amountAndTax = gross;
            amount = amountAndTax.divide(BigDecimal.ONE.add(r), settlePrecision, RoundingMode.HALF_UP);
        } else {
            amount = gross;
            amountAndTax = amount.add(amount.multiply(r).setScale(settlePrecision, RoundingMode.HALF_UP));
        }
        BigDecimal tax = amountAndTax.subtract(amount);
        Map<String, Object> result = new HashMap<>();
        result.put("amount", amount);
        result.put("tax", tax);
        result.put("amountandtax", amountAndTax);
        return result;
    }

    private static BigDecimal orZero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
