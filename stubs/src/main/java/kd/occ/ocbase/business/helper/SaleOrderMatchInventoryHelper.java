// Stand-in for the base module's available channel stock, summed from the store (ococic_channelinvacc).
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockParamVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockResultVO;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.StringUtils;

public class SaleOrderMatchInventoryHelper {

    /**
     * For each parameter, the base quantity of the channel's stock accounts that match every dimension it sets,
     * converted into the parameter's unit; keyed by {@link AvailableChannelStockParamVO#getCustomerNewKey()}.
     * Parameters without an item are left out.
     */
    public static Map<String, AvailableChannelStockResultVO> newQueryAvailableChannelStock(
            List<AvailableChannelStockParamVO> params) {
        Map<String, AvailableChannelStockResultVO> result = new HashMap<>();
        for (AvailableChannelStockParamVO param : params) {
            if (param.getItemId() == 0) {
                continue;
            }
            BigDecimal baseQty = BigDecimal.ZERO;
            for (DynamicObject row : QueryServiceHelper.query("ococic_channelinvacc", "baseqty", filterOf(param).toArray())) {
                baseQty = baseQty.add(row.getBigDecimal("baseqty"));
            }
            BigDecimal qty = UnitConvertHelper.calculateDestQty(baseQty, param.getMaterialId(), param.getBaseUnitId(),
                    param.getUnitId());
            result.put(param.getCustomerNewKey(), new AvailableChannelStockResultVO(qty));
        }
        return result;
    }

    private static QFilter filterOf(AvailableChannelStockParamVO p) {
        QFilter filter = new QFilter("channelid", "=", p.getChannelId()).and("itemid", "=", p.getItemId());
        andId(filter, "auxptyid", p.getAuxPtyId());
        andId(filter, "channelstockid", p.getStockId());
        andId(filter, "channellocationid", p.getStockAddrId());
        andId(filter, "channelstockstatusid", p.getStockStatusId());
        andId(filter, "channelstocktypeid", p.getStockTypeId());
        andId(filter, "ownerid", p.getOwnerId());
        andId(filter, "keeperid", p.getKeeperId());
        andId(filter, "projectid", p.getProjectId());
        andText(filter, "ownertype", p.getOwnerType());
        andText(filter, "keepertype", p.getKeeperType());
        andText(filter, "lotnum", p.getLotNum());
        andText(filter, "productdate", DateUtil.formatDate(p.getProductDate()));
        andText(filter, "effectivedate", DateUtil.formatDate(p.getExpireDate()));
        return filter;
    }

    private static void andId(QFilter filter, String field, long id) {
        if (id > 0) {
            filter.and(field, "=", id);
        }
    }

    private static void andText(QFilter filter, String field, String value) {
        if (StringUtils.isNotEmpty(value)) {
            filter.and(field, "=", value);
        }
    }
}
