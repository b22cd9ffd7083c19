/*
 * Fills computed columns on pages of a channel inventory ledger list. getData lets the base
 * provider load a page, then runs updateSerialQtyValues only when the row type carries the
 * serial-quantity, abnormal-status and exception-handling fields. That method counts in-stock
 * serial-number records per dimension combination for the page's items, matches each ledger row to
 * its count by a string key, and marks the row normal or abnormal by comparing the count with its
 * stock quantity. getChannelInvAccKey and getGroupKey build that key, so they must stay
 * field-for-field identical.
 */
package kd.occ.ococic.formplugin.invacc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ococic.enums.SnStatusEnum;

public class ChannelInvAccListDataProvider extends ListDataProvider {
    // 序列号数量
    private static final String KEY_SERIALQTY = "serialqty";
    // 异常状态
    private static final String KEY_ABNORMALSTATUS = "abnormalstatus";
    // 异常处理
    private static final String KEY_EXCEPTIONHANDLING = "exceptionhandling";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if (rows.isEmpty()) {
            return rows;
        }
        // 检查当前实体是否为[渠道库存账]实体
        DynamicObject curRow = rows.get(0);
        // Only the first row's entity type is inspected and the outcome applies to the whole page;
        // a list type missing any of the three fields is returned unchanged.
        DataEntityPropertyCollection properties = curRow.getDataEntityType().getProperties();
        if(!(properties.containsKey(KEY_SERIALQTY) &&
                 properties.containsKey(KEY_ABNORMALSTATUS) &&
                 properties.containsKey(KEY_EXCEPTIONHANDLING))) {
            return rows;
        }
        // 更新序列号数量及其他字段
        updateSerialQtyValues(rows);
        return rows;
    }

    // 更新序列号数量及其他字段
    private void updateSerialQtyValues(DynamicObjectCollection rows) {
        // The query covers only the items on the current page, so each page load issues one
        // serial-number query; an item on several rows just repeats in the in-list.
        List<Long> itemIdList = rows.stream().map(v -> DynamicObjectUtils.getPkValue(v, "itemid")).collect(Collectors.toList());
        QFilter filter = new QFilter("itemid","in",itemIdList);
        // 状态为'存在' - 2
        filter.and("snstatus","=",SnStatusEnum.INSTOCK.getValue());
        String snmainFileColNames = String.join(",","channelid","itemid","auxptyid","saleorgid",
                "channelstocktypeid","channelstockstatusid","channelstockid","channellocationid",
                "ownerid","ownertype","keeperid","keepertype",
                "lotnum","productdate","effectivedate");
        DataSet snmainFileDataSet = QueryServiceHelper.queryDataSet(ChannelInvAccList.class.getName(), "ococic_snmainfile",
                snmainFileColNames, filter.toArray(), null);
        // Counts the matching serial-number records per distinct combination of all fifteen
        // selected columns, exposing the count as itemqty.
        DataSet qtyDataSet = snmainFileDataSet.executeSql("select count(*) itemqty, "+snmainFileColNames + " group by "+snmainFileColNames);
        Map<String, BigDecimal> itemQtyMap = new HashMap<>(100);
        try {
            for (Row row : qtyDataSet) {
                String key = getGroupKey(row);
                // When two grouped rows produce the same key string, their counts are summed
                // rather than the later one replacing the earlier.
                BigDecimal value = itemQtyMap.get(key);
                if (value == null) {
                    value = row.getBigDecimal("itemqty");
                } else {
                    value = row.getBigDecimal("itemqty").add(value);
                }
                itemQtyMap.put(key, value);
            }
        } finally {
            // Both data sets are closed even if key building throws, the grouped set first since
            // it is derived from the query set.
            qtyDataSet.close();
            snmainFileDataSet.close();
        }

        for (DynamicObject row : rows) {
            DynamicObject item = row.getDynamicObject("itemid");
            // Rows whose item does not use serial numbers keep the values they were loaded with.
            if(!DynamicObjectUtils.getBoolean(item,"enableserial")) {
                continue;
            }
            String key = getChannelInvAccKey(row);
            BigDecimal itemQty =  itemQtyMap.get(key);
            // A ledger row with no in-stock serial records gets a count of zero, so any positive
            // stock on it is flagged abnormal.
            if (itemQty == null) {
                itemQty = BigDecimal.ZERO;
            }
            // 序列号数量
            row.set(KEY_SERIALQTY, itemQty);
            BigDecimal stockQty = row.getBigDecimal("stockqty");
            // Example: stock 5 with 5 serial records gives A; stock 5 with 3 gives B with handling
            // A; stock 3 with 5 gives B with handling B. On equality the handling field is left as
            // loaded.
            if (stockQty.compareTo(itemQty) == 0) {
                // 异常状态:  A-正常
                row.set(KEY_ABNORMALSTATUS, "A");
            } else if(stockQty.compareTo(itemQty) > 0) {
                //异常状态: B-异常,异常处理: A-数据插入
                row.set(KEY_ABNORMALSTATUS, "B");
                row.set(KEY_EXCEPTIONHANDLING, "A");
            } else if(stockQty.compareTo(itemQty) < 0) {
                // 异常状态: B-异常,异常处理: B-待删除
                row.set(KEY_ABNORMALSTATUS, "B");
                row.set(KEY_EXCEPTIONHANDLING, "B");
            }
        }
    }

    // 渠道库存账获取分组键值
    private String getChannelInvAccKey(DynamicObject row) {
        // Parts must keep the same order and format as getGroupKey, reading each reference through
        // its id; the last three values are appended with no separator between them.
        return row.getLong("channelid.id") + "_" +
                row.getLong("itemid.id") + "_" +
                row.getLong("auxptyid.id") + "_" +
                row.getLong("saleorgid.id") + "_" +
                row.getLong("channelstocktypeid.id") + "_" +
                row.getLong("channelstockstatusid.id") + "_" +
                row.getLong("ownerid.id") + "_" +
                row.getString("ownertype") + "_" +
                row.getLong("keeperid.id") + "_" +
                row.getString("keepertype") + "_" +
                row.getLong("channelstockid.id") + "_" +
                row.getLong("channellocationid.id") + "_" +
                row.getString("lotnum") + row.getDate("productdate") + row.getDate("effectivedate");
    }

    // 序列号账获取分组键值
    private String getGroupKey(Row row) {
        // Mirrors getChannelInvAccKey for a grouped serial-number row, whose columns hold the ids
        // directly.
        return row.getLong("channelid") + "_" +
                row.getLong("itemid") + "_" +
                row.getLong("auxptyid") + "_" +
                row.getLong("saleorgid") + "_" +
                row.getLong("channelstocktypeid") + "_" +
                row.getLong("channelstockstatusid") + "_" +
                row.getLong("ownerid") + "_" +
                row.getString("ownertype") + "_" +
                row.getLong("keeperid") + "_" +
                row.getString("keepertype") + "_" +
                row.getLong("channelstockid") + "_" +
                row.getLong("channellocationid") + "_" +
                row.getString("lotnum") + row.getDate("productdate") + row.getDate("effectivedate");
    }
}
