/*
 * Prepares each outbound bill produced from a serial-number record as a temporary bill for a
 * single unit. It copies the currency of the outgoing channel, sets the status to A and a
 * localized remark. It then puts quantity 1 in every quantity field of the first item row only,
 * each paired with the matching unit taken from that row's item. Bills with no item rows still
 * receive the currency, status and remark but skip the quantity step.
 */
package kd.occ.ococic.formplugin.botp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.occ.ocbase.common.util.CollectionUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @Description 序列号主档下推渠道出库单插件
 */
public class SnmainFilePushChannelOutConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String targetMainType = this.getTgtMainType().toString();
        ExtendedDataEntitySet targetEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] targetFilteredData = targetEntitySet.FindByEntityKey(targetMainType);
        for (ExtendedDataEntity targetBill : targetFilteredData) {
            DynamicObject billData = targetBill.getDataEntity();
            DynamicObject outChannel = DynamicObjectUtils.getDynamicObject(billData, "outchannelid");
            // The currency id is read from the "currency" reference of the outgoing channel
            // object.
            DynamicObjectUtils.setDynamicObjectLPkValue(billData, "currencyid",
                    DynamicObjectUtils.getPkValue(outChannel, "currency"));
            // 设置单据状态为暂存
            billData.set("billstatus", "A");
            // 设置备注
            billData.set("remark", ResManager.loadKDString("作废序列号", "SnmainFilePushChannelOutConvertPlugin_0",
                    "occ-ococic-formplugin", new Object[0]));
            // 设置首行物料明细, 数量为1
            DynamicObjectCollection itemEntrys = billData.getDynamicObjectCollection("billentry");
            // Without an entry row there is no row to receive the quantities, so only the header
            // values set above remain.
            if (CollectionUtil.isNull(itemEntrys)) {
                continue;
            }
            // 把数量, 基本单位数量都设成1
            BigDecimal number = BigDecimal.ONE;
            // The header total is 1 to match the single row that is filled; rows after index 0 are
            // not changed.
            billData.set("sumqty", number);
            DynamicObject entry = itemEntrys.get(0);
            DynamicObject item = DynamicObjectUtils.getDynamicObject(entry, "itemid");
            entry.set("quantity", number);
            // Quantity and unit fields come in pairs: quantity with stockunit, snquantity with
            // serialunit, basequantity with baseunit and auxquantity with assistunit, all taken
            // from the row's item.
            DynamicObjectUtils.setDynamicObjectLPkValue(entry, "unitid", DynamicObjectUtils.getPkValue(item, "stockunit"));
            entry.set("snquantity", number);
            DynamicObjectUtils.setDynamicObjectLPkValue(entry, "snunit", DynamicObjectUtils.getPkValue(item, "serialunit"));
            entry.set("basequantity", number);
            DynamicObjectUtils.setDynamicObjectLPkValue(entry, "baseunitid", DynamicObjectUtils.getPkValue(item, "baseunit"));
            entry.set("auxquantity", number);
            DynamicObjectUtils.setDynamicObjectLPkValue(entry, "auxptyunitid", DynamicObjectUtils.getPkValue(item, "assistunit"));
        }

    }
}
