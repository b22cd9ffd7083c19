/*
 * Mutable, serializable record of one selected detail that can be built either through the
 * four-argument constructor or field by field through the no-argument constructor and the setters.
 * The three keys address an order header, one of its item entries and a sub-entry under that
 * entry, and curretBaseQty is the base-unit quantity taken from that sub-entry.
 */
package kd.occ.ococic.business.transbill;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One selected sale-order delivery detail: order id, item entry id, delivery sub-entry id and the base
 * quantity taken from it.
 */
public class TransBillSelectItemReturnDataEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All three keys start at 0 under the no-argument constructor and keep that value until their
     * setters run.
     */
    private long primaryKeyValue;
    private long entryPrimaryKeyValue;
    private long subEntryPrimaryKeyValue;
    /**
     * Stays null until set, and neither the constructor nor the setter checks the value, so a null
     * or negative quantity is stored as given.
     */
    private BigDecimal curretBaseQty;

    public TransBillSelectItemReturnDataEntry() {
    }

    public TransBillSelectItemReturnDataEntry(long primaryKeyValue, long entryPrimaryKeyValue,
            long subEntryPrimaryKeyValue, BigDecimal curretBaseQty) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.subEntryPrimaryKeyValue = subEntryPrimaryKeyValue;
        this.curretBaseQty = curretBaseQty;
    }

    public long getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(long primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public long getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(long entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public long getSubEntryPrimaryKeyValue() {
        return subEntryPrimaryKeyValue;
    }

    public void setSubEntryPrimaryKeyValue(long subEntryPrimaryKeyValue) {
        this.subEntryPrimaryKeyValue = subEntryPrimaryKeyValue;
    }

    public BigDecimal getCurretBaseQty() {
        return curretBaseQty;
    }

    public void setCurretBaseQty(BigDecimal curretBaseQty) {
        this.curretBaseQty = curretBaseQty;
    }
}
