package kd.occ.ococic.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;

/**
 * Helpers of the channel inventory report (ococic_inventoryreport).
 */
public class InventoryReportHelper {

    private static final String ENTRY = "entryentity";

    /**
     * The channel when it may report stock: it has the storage function, is in stock-report mode ("B"), and is
     * enabled and audited. Null otherwise.
     */
    public static DynamicObject verifyChannelStockFunc(long channelId) {
        if (channelId == 0) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", channelId)
                .and("channelfunctions.fbasedataid.id", "=", SystemPresetChannelFuction.STORAGE.toLong())
                .and("invcontrolmode", "=", "B")
                .and("enable", "=", EnableStatusEnum.ENABLE.getValue())
                .and("status", "=", StatusEnum.AUDIT.getValue());
        return BusinessDataServiceHelper.loadSingle("ocdbd_channel", "id", filter.toArray());
    }

    /**
     * The channel's default warehouse, 0 when there is none.
     */
    public static long getDefaultWareHouseId(long channelId) {
        return ChannelHelper.getChannelDefaultStockId(channelId);
    }

    /**
     * From qty in unitid: the base quantity and the assist quantity of the row, written without change events.
     */
    public static void calQtysByItemApproveQty(IDataModel model, int row) {
        DynamicObject r = model.getEntryRowEntity(ENTRY, row);
        BigDecimal qty = r.getBigDecimal("qty");
        long material = r.getLong("materialid");
        long unit = r.getLong("unitid");
        BigDecimal baseQty = UnitConvertHelper.calculateDestQty(qty, material, unit, r.getLong("baseunitid"));
        BigDecimal assistQty = UnitConvertHelper.calculateDestQty(qty, material, unit, r.getLong("assistunitid"));
        model.beginInit();
        try {
            model.setValue("baseqty", baseQty, row);
            model.setValue("assistqty", assistQty, row);
        } finally {
            model.endInit();
        }
    }

    /**
     * From assistqty in assistunitid: the base quantity and qty of the row, written without change events.
     */
    public static void calQtysByItemAssistApproveQty(IDataModel model, int row) {
        DynamicObject r = model.getEntryRowEntity(ENTRY, row);
        long material = r.getLong("materialid");
        long baseUnit = r.getLong("baseunitid");
        BigDecimal baseQty = UnitConvertHelper.calculateDestQty(r.getBigDecimal("assistqty"), material,
                r.getLong("assistunitid"), baseUnit);
        BigDecimal qty = UnitConvertHelper.calculateDestQty(baseQty, material, baseUnit, r.getLong("unitid"));
        model.beginInit();
        try {
            model.setValue("baseqty", baseQty, row);
            model.setValue("qty", qty, row);
        } finally {
            model.endInit();
        }
    }
}
