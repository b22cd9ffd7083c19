// Stand-in for the base module's available channel stock query parameter (one stock dimension set).
package kd.occ.ocbase.common.pojo.ocic;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AvailableChannelStockParamVO {

    private final long channelId;
    private final long itemId;
    private final long materialId;
    private final long auxPtyId;
    private final long baseUnitId;
    private final long unitId;
    private final long stockId;
    private final long stockAddrId;
    private final long stockStatusId;
    private final long stockTypeId;
    private final String ownerType;
    private final long ownerId;
    private final String keeperType;
    private final long keeperId;
    private final Date productDate;
    private final Date expireDate;
    private final String lotNum;
    private final long projectId;

    public AvailableChannelStockParamVO(long channelId, long itemId, long materialId, long auxPtyId, long baseUnitId,
            long unitId, long stockId, long stockAddrId, long stockStatusId, long stockTypeId, String ownerType,
            long ownerId, String keeperType, long keeperId, Date productDate, Date expireDate, String lotNum,
            long projectId) {
        this.channelId = channelId;
        this.itemId = itemId;
        this.materialId = materialId;
        this.auxPtyId = auxPtyId;
        this.baseUnitId = baseUnitId;
        this.unitId = unitId;
        this.stockId = stockId;
        this.stockAddrId = stockAddrId;
        this.stockStatusId = stockStatusId;
        this.stockTypeId = stockTypeId;
        this.ownerType = ownerType;
        this.ownerId = ownerId;
        this.keeperType = keeperType;
        this.keeperId = keeperId;
        this.productDate = productDate;
        this.expireDate = expireDate;
        this.lotNum = lotNum;
        this.projectId = projectId;
    }

    /**
     * A key made of all the dimensions; two parameters built from the same values give the same key.
     */
    public String getCustomerNewKey() {
        return String.join("_", String.valueOf(channelId), String.valueOf(itemId), String.valueOf(materialId),
                String.valueOf(auxPtyId), String.valueOf(baseUnitId), String.valueOf(unitId), String.valueOf(stockId),
                String.valueOf(stockAddrId), String.valueOf(stockStatusId), String.valueOf(stockTypeId), text(ownerType),
                String.valueOf(ownerId), text(keeperType), String.valueOf(keeperId), day(productDate), day(expireDate),
                text(lotNum), String.valueOf(projectId));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static String day(Date d) {
        return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    public long getChannelId() {
        return channelId;
    }

    public long getItemId() {
        return itemId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public long getAuxPtyId() {
        return auxPtyId;
    }

    public long getBaseUnitId() {
        return baseUnitId;
    }

    public long getUnitId() {
        return unitId;
    }

    public long getStockId() {
        return stockId;
    }

    public long getStockAddrId() {
        return stockAddrId;
    }

    public long getStockStatusId() {
        return stockStatusId;
    }

    public long getStockTypeId() {
        return stockTypeId;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getKeeperType() {
        return keeperType;
    }

    public long getKeeperId() {
        return keeperId;
    }

    public Date getProductDate() {
        return productDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public String getLotNum() {
        return lotNum;
    }

    public long getProjectId() {
        return projectId;
    }
}
