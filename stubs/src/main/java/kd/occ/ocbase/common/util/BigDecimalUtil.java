// Stand-in for the base module's BigDecimal helpers.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * The value as a BigDecimal; null, blank or non-numeric text gives zero.
     */
    public static BigDecimal toBigDecimal(Object o) {
        if (o == null) {
            return BigDecimal.ZERO;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
