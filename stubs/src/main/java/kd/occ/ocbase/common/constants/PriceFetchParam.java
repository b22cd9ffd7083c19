// Stand-in for the base module's price-fetch parameter.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;
import java.util.Date;

import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;

public class PriceFetchParam {

    private long saleorgId;
    private long customerId;
    private long policyPriceId;
    private long currencyId;
    private Date orderDate;
    private BigDecimal qty;
    private long itemId;
    private long unitId;
    private long itemAssistattrId;
    private long materialAssistattrId;
    private ChannelSupplyRelation channelSupplyRelation;

    public void setSaleorgId(long saleorgId) {
        this.saleorgId = saleorgId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public void setPolicyPriceId(long policyPriceId) {
        this.policyPriceId = policyPriceId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public void setItemAssistattrId(long itemAssistattrId) {
        this.itemAssistattrId = itemAssistattrId;
    }

    public void setMaterialAssistattrId(long materialAssistattrId) {
        this.materialAssistattrId = materialAssistattrId;
    }

    public void setChannelSupplyRelation(ChannelSupplyRelation channelSupplyRelation) {
        this.channelSupplyRelation = channelSupplyRelation;
    }
}
