/*
 * Fills in a default warehouse for every entry row of the bills produced by a conversion, then
 * strips serial-number sub-rows that carry no serial number. getDefaultWarehouseMap runs one query
 * for the receiving channels of the whole batch before the per-bill loop, so that loop only reads
 * the resulting map. After the warehouses are written, references on the target bills are reloaded
 * so their display fields match the new ids, and removeEmptySubEntry runs last. A bill whose
 * receiving channel has no matching warehouse keeps its entry rows unchanged.
 */
package kd.occ.ococic.formplugin.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * @Description 渠道收货清单下推渠道收货单插件, 设置收货渠道的默认仓库, 移除空的序列号
 *
 */
public class ChannelInListPushChannelInPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetEntitySet = e.getTargetExtDataEntitySet();
        String targetMainType = this.getTgtMainType().toString();
        if (targetEntitySet == null) {
            return;
        }
        // Only the data entities of the target main type are processed; the same array feeds the
        // warehouse lookup, the reference reload and the sub-row cleanup.
        ExtendedDataEntity[] targetFilteredData = targetEntitySet.FindByEntityKey(targetMainType);

        // 获取收货渠道对应的默认仓库
        Map<Long, Long> channelDefaultWarehouseMap = getDefaultWarehouseMap(targetFilteredData);

        // 设置物料仓库字段
        for (ExtendedDataEntity billEntity : targetFilteredData) {
            DynamicObject bill = billEntity.getDataEntity();
            long inChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "inchannelid");
            // The map holds only channels for which the query returned at least one warehouse, so
            // a miss leaves the bill's warehouse as the conversion set it.
            Long id = channelDefaultWarehouseMap.get(inChannelId);
            if (id == null) {
                continue;
            }
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entryColl) {
                DynamicObjectUtils.setDynamicObjectLPkValue(entry, "warehouse", id);
            }
        }

        // 处理显示名称
        BusinessDataServiceHelper.loadRefence(Arrays.stream(targetFilteredData).map(entity -> entity.getDataEntity()).toArray(DynamicObject[]::new), targetFilteredData[0].getDataEntity().getDataEntityType());

        // 移除空明细
        removeEmptySubEntry(targetFilteredData);
    }

    /**
     * Walks every bill, every billentry row and every sub-row beneath it, and drops the sub-rows
     * whose serialnumber is empty according to StringUtils.isEmpty. The rows are collected first
     * and removed after the inner loop, so the collection is not changed while it is being
     * iterated.
     */
    private void removeEmptySubEntry(ExtendedDataEntity[] targetFilteredData) {
        if (targetFilteredData == null || targetFilteredData.length <= 0) {
            return;
        }

        for (ExtendedDataEntity targetBill : targetFilteredData) {
            // 移除序列号为空的序列号明细
            DynamicObject targetBillObj = targetBill.getDataEntity();
            DynamicObjectCollection entryColl = targetBillObj.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entryColl) {
                DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
                List<DynamicObject> removeSubEntryList = new ArrayList<>(subEntryColl.size());
                for (DynamicObject subEntry : subEntryColl) {
                    if (StringUtils.isEmpty(subEntry.getString("serialnumber"))) {
                        removeSubEntryList.add(subEntry);
                    }
                }
                if (!CollectionUtils.isEmpty(removeSubEntryList)) {
                    subEntryColl.removeAll(removeSubEntryList);
                }
            }
        }


    }

    /**
     * Maps each receiving channel id to one warehouse id. The first warehouse seen for a channel
     * is stored, and a later row flagged isdefault overwrites it. For channel 10 with rows (w1,
     * not default), (w2, default), (w3, default), the entry goes w1, then w2, then w3, so the last
     * default row wins. If no row is flagged, the first row in query order stays.
     */
    private Map<Long, Long> getDefaultWarehouseMap(ExtendedDataEntity[] dataEntities) {
        Map<Long, Long> channelDefaultWarehouseMap = new HashMap<>(0);
        if (dataEntities == null || dataEntities.length <= 0) {
            return channelDefaultWarehouseMap;
        }
        // 先获取收货渠道对应的仓库信息
        Set<Long> idSet = Arrays.stream(dataEntities).map(entity -> DynamicObjectUtils.getDynamicObjectLPkValue(entity.getDataEntity(), "inchannelid")).filter(id -> id > 0L).collect(Collectors.toSet());
        QFilter commonStatusFilter = F7Utils.getCommonStatusFilter();
        commonStatusFilter.and("ownerchannelid", "in", idSet);

        DynamicObjectCollection warehouseColl = QueryServiceHelper.query("ococic_warehouse",
                F7Utils.getSelectCols(new String[] {
                        "id", "isdefault", "ownerchannelid"
                }), commonStatusFilter.toArray());
        for (DynamicObject eachWh : warehouseColl) {
            long stockId = eachWh.getLong("id");
            long ownerChannelId = eachWh.getLong("ownerchannelid");
            boolean isdefault = eachWh.getBoolean("isdefault");
            // Once a channel has an entry, only rows flagged isdefault may replace it; non-default
            // rows are skipped.
            if (channelDefaultWarehouseMap.containsKey(ownerChannelId)) {
                if (isdefault) {
                    channelDefaultWarehouseMap.put(ownerChannelId, stockId);
                }
                continue;
            }
            channelDefaultWarehouseMap.put(ownerChannelId, stockId);
        }

        return channelDefaultWarehouseMap;
    }
}
