/*
 * Immutable value object for one queried delivery detail: the constructor sets all eight final
 * fields and the getters only return them, so a row cannot change once built. The three ids locate
 * the order, its item entry and the delivery sub-entry; the item, lot number and delivery date
 * describe the detail.
 */
package kd.occ.ococic.business.transbill;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One sale-order delivery detail that a transfer bill can take quantity from.
 */
public class TransBillSelectItemQueryData {

    private final long id;
    private final long entryId;
    private final long detailId;
    private final long itemId;
    private final long baseUnitId;
    private final Date deliveryDate;
    /**
     * Measured in the unit held by baseUnitId, and stored as passed, so a null from the caller
     * stays null here.
     */
    private final BigDecimal curretBaseQty;
    private final String lotNumber;

    public TransBillSelectItemQueryData(long id, long entryId, long detailId, long itemId, long baseUnitId,
            Date deliveryDate, BigDecimal curretBaseQty, String lotNumber) {
        this.id = id;
        this.entryId = entryId;
        this.detailId = detailId;
        this.itemId = itemId;
        this.baseUnitId = baseUnitId;
        this.deliveryDate = deliveryDate;
        this.curretBaseQty = curretBaseQty;
        // The lot number and delivery date are taken without checks either, so either may be null.
        this.lotNumber = lotNumber;
    }

    public long getId() {
        return id;
    }

    public long getEntryId() {
        return entryId;
    }

    public long getDetailId() {
        return detailId;
    }

    public long getItemId() {
        return itemId;
    }

    public long getBaseUnitId() {
        return baseUnitId;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public BigDecimal getCurretBaseQty() {
        return curretBaseQty;
    }

    public String getLotNumber() {
        return lotNumber;
    }
}
