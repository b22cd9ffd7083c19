// Stand-in for the base module's available channel stock result.
package kd.occ.ocbase.common.pojo.ocic;

import java.math.BigDecimal;

public class AvailableChannelStockResultVO {

    private final BigDecimal availableQty;

    public AvailableChannelStockResultVO(BigDecimal availableQty) {
        this.availableQty = availableQty == null ? BigDecimal.ZERO : availableQty;
    }

    public BigDecimal getAvailableQty() {
        return availableQty;
    }
}
