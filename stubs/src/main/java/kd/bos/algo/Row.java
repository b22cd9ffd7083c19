// Stand-in for the host platform's data set row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Long getLong(String col);

    String getString(String col);

    BigDecimal getBigDecimal(String col);

    Date getDate(String col);
}
