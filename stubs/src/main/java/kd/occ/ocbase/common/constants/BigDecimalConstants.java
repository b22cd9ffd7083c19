// Stand-in for the base module's BigDecimal constants.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public class BigDecimalConstants {

    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
