// Stand-in for the base module's price-fetch result.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public class PriceFetchResult {

    private BigDecimal itemPrice = BigDecimal.ZERO;
    private BigDecimal policyPrice = BigDecimal.ZERO;
    private BigDecimal discount = BigDecimal.ZERO;
    private String discountType;

    public BigDecimal getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(BigDecimal itemPrice) {
        this.itemPrice = itemPrice == null ? BigDecimal.ZERO : itemPrice;
    }

    public BigDecimal getPolicyPrice() {
        return policyPrice;
    }

    public void setPolicyPrice(BigDecimal policyPrice) {
        this.policyPrice = policyPrice == null ? BigDecimal.ZERO : policyPrice;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount == null ? BigDecimal.ZERO : discount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }
}
