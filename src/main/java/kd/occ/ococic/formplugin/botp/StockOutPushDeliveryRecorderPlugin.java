/*
 * Completes the delivery records produced from outbound stock bills. For each record, it loads the
 * distinct sale orders referenced by its detail rows, copies header fields and row prices from
 * them and recomputes row amounts. It then fills each detail row's stock from the ordering
 * channel's default stock and the location from that stock's default location. channelStockMap and
 * stockLocationMap live for one afterConvert call and are shared across all its bills as lookup
 * caches. Only nonzero results are cached, so a channel without a default stock is looked up again
 * for every row.
 */
package kd.occ.ococic.formplugin.botp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.helper.changemodel.AmountHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;

/**
 * @description: 出库单下推渠道发货管理插件 设置销售订单信息、价格信息以及仓库库位
 */
public class StockOutPushDeliveryRecorderPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetEntitySet = e.getTargetExtDataEntitySet();//单据
        String targetMainType = this.getTgtMainType().toString();//目标单据标识
        if (targetEntitySet == null) {
            return;
        }
        Map<Long, Long> channelStockMap = new HashMap<>();//渠道仓库字典
        Map<Long, Long> stockLocationMap = new HashMap<>();//默认仓库库位字典

        ExtendedDataEntity[] targetFilteredData = targetEntitySet.FindByEntityKey(targetMainType);//过滤数据
        for (ExtendedDataEntity targetBill : targetFilteredData) {
            DynamicObject deliveryrecord = targetBill.getDataEntity();//渠道发货单
            DynamicObjectCollection deliverydetails = deliveryrecord.getDynamicObjectCollection("deliverydetail");//发货单物料信息
            // Rows with mainbillid 0 have no source order; distinct keeps each order to a single
            // load.
            List<Long> saleOrderIdset = deliverydetails.stream().filter(r -> r.getLong("mainbillid") != 0).map(t -> t.getLong("mainbillid")).distinct().collect(Collectors.toList());//获取销售订单的id集合
            if (saleOrderIdset != null && !saleOrderIdset.isEmpty()) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
                DynamicObject[] saleOrderArray = BusinessDataServiceHelper.load(saleOrderIdset.toArray(), entityType);// 加载对应的销售订单
                //根据销售订单设置单据类型等信息
                initDeliveryRecordInfoBySaleOrder(saleOrderArray,deliveryrecord);
            }
            //设置仓库和库位
            for(DynamicObject entry:deliverydetails){
                long receiveChannelId = entry.getLong("orderchannelid_id");
                long stockId = 0L;//仓库id
                // Cache hit: the stored id is written directly, skipping the helper lookup.
                if(channelStockMap.containsKey(receiveChannelId)){
                   stockId = channelStockMap.get(receiveChannelId);
                   entry.set("stockid_id",stockId);
                }else{
                    stockId = ChannelHelper.getChannelDefaultStockId(receiveChannelId);
                    // A result of 0 means no default stock, so the row's stockid is left as
                    // converted and nothing is cached.
                    if(stockId != 0){//设置仓库信息
                        channelStockMap.put(receiveChannelId, stockId);
                        entry.set("stockid_id",stockId);
                    }
                }
                // A location is only sought when a stock id was found, either from the cache or
                // from a fresh lookup.
                if(stockId != 0){
                   if(stockLocationMap.containsKey(stockId)){
                       entry.set("stockaddrid_id",stockLocationMap.get(stockId));
                   }else{
                       //设置库位
                      long locationId =  ChannelHelper.getDefaultLocationId(stockId);
                      if(locationId != 0){
                          stockLocationMap.put(stockId,locationId);
                          entry.set("stockaddrid_id",locationId);
                      }
                   }
                }
            }
        }
    }

    /***
     * 根据销售订单设置渠道发货单的单据类型和价格信息
     * @param saleOrderArray:销售订单
     * @param deliveryrecord：渠道发货单
     */
    public void initDeliveryRecordInfoBySaleOrder(DynamicObject[] saleOrderArray, DynamicObject deliveryrecord) {
        if(saleOrderArray!=null && saleOrderArray.length!=0) {
            //从首张销售订单获取销售组织, 销售渠道, 含税, 结算币别以及交易类型
            deliveryrecord.set("saleorgid", saleOrderArray[0].get("saleorgid"));
            deliveryrecord.set("owner", saleOrderArray[0].get("salechannelid"));
            deliveryrecord.set("hastax", saleOrderArray[0].get("istax"));
            deliveryrecord.set("settlecurrency", saleOrderArray[0].get("settlecurrencyid"));
            // The trade type in the parameters of the first order's bill type becomes the record's
            // pursalemodel.
            DynamicObject billTypeParameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter("ocbsoc_saleorder", "ocbsoc_saleorder_btparam", saleOrderArray[0].getLong("billtypeid_id"));
            String tradetype = billTypeParameter.getString("tradetype");
            deliveryrecord.set("pursalemodel",tradetype);
            Map<Long, DynamicObject> saleorderEntryMap = new HashMap<>();//销售订单分录及子分录id和分录信息
            for(DynamicObject saleOrder:saleOrderArray){
                DynamicObjectCollection saleorderEntryCollection=saleOrder.getDynamicObjectCollection("itementry");
                for(DynamicObject saleOrderEntry:saleorderEntryCollection){
                    // Each sub-entry id is mapped to its parent entry, so a delivery row pointing
                    // at a sub-entry still receives the parent entry's prices.
                    List<Long> subEntryIds = saleOrderEntry.getDynamicObjectCollection("subentryentity").stream().map(r -> r.getLong("id")).collect(Collectors.toList());
                    for(long subEntryId:subEntryIds){
                        saleorderEntryMap.put(subEntryId, saleOrderEntry);
                    }
                }
                // Entries are also keyed by their own id; the merge function keeps the later row
                // on a duplicate id. Because this runs after the sub-entry puts, an entry id equal
                // to a sub-entry id replaces it.
                saleorderEntryMap.putAll(saleorderEntryCollection.stream().collect(Collectors.toMap(r -> r.getLong("id"), k->k,(key1,key2)->key2)));
            }
            //渠道发货单物料明细
            DynamicObjectCollection deliveryrecordEntryCollection = deliveryrecord.getDynamicObjectCollection("deliverydetail");
            for(DynamicObject deliveryrecordEntry:deliveryrecordEntryCollection){
                long mainBillEntryId = deliveryrecordEntry.getLong("mainbillentryid");
                // Rows with no matching id keep the prices set by the conversion.
                if(saleorderEntryMap.containsKey(mainBillEntryId)){
                    DynamicObject saleorderEntry = saleorderEntryMap. get(mainBillEntryId);
                    deliveryrecordEntry.set("taxprice",saleorderEntry.get("taxprice"));
                    deliveryrecordEntry.set("price",saleorderEntry.get("price"));
                    deliveryrecordEntry.set("discountamount",saleorderEntry.get("discountamount"));
                    deliveryrecordEntry.set("taxamount",saleorderEntry.get("tax"));//单据体税额是tax字段
                    deliveryrecordEntry.set("taxrate",saleorderEntry.get("taxrate"));
                }
            }
            // Amounts are computed with the tax flag, currencies and rate of the first order for
            // every row.
            processAmount(saleOrderArray[0],deliveryrecord);
        }
    }


    /***
     * 处理单据物料表体金额相关字段
     * @param bill
     * @param deliveryorder
     */
    private void processAmount(DynamicObject bill,DynamicObject deliveryorder){
        boolean isTax = bill.getBoolean("istax");//单据是否含税
        BigDecimal exChangeRate = null;//汇率
        // 10 is the fallback precision when the currency objects are unavailable.
        int settlePrecision = 10;
        int currencyPrecision = 10;
        // 取汇率,若没有，计算汇率
        exChangeRate = bill.getBigDecimal("exchangerate");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrencyid");
        DynamicObject currency = bill.getDynamicObject("basecurrencyid");
        DynamicObject exRateTable = bill.getDynamicObject("exchangeratetable");
        DynamicObject org = bill.getDynamicObject("settleorgid");
        if (org != null) {
            Long orgId = (Long) org.getPkValue();
            // A missing base currency is replaced by the settlement org's currency before its
            // precision is read.
            if (currency == null) {
                currency = CurrencyHelper.getCurrency(orgId);
            }
            if (currency != null) {
                currencyPrecision = currency.getInt("amtprecision");
            }
            if (settleCurrency != null) {
                settlePrecision = settleCurrency.getInt("amtprecision");
            }
            if (exRateTable == null) {
                exRateTable = CurrencyHelper.getExRateTable(orgId);
            }
        }
        // A stored rate of null or zero triggers a lookup from settlement currency to base
        // currency on exratedate. This happens only when both currencies, the rate table and the
        // date are all present; otherwise the rate is passed on as it is.
        if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
            // 没有汇率，自动计算一下
            Date bizTime = bill.getDate("exratedate");//根据这个汇率日期获取对应汇率
            if (currency != null && settleCurrency != null && exRateTable != null && bizTime != null) {
                Long curId = (Long) currency.getPkValue();
                Long settleCurId = (Long) settleCurrency.getPkValue();
                Long exRateTableId = (Long) exRateTable.getPkValue();
                exChangeRate = CurrencyHelper.getExChangeRate(settleCurId, curId, exRateTableId, bizTime);
            }
        }
        //取发货明细的数据,金额字段仅仅计算金额和含税金额
        DynamicObjectCollection entrys = deliveryorder.getDynamicObjectCollection("deliverydetail");
        for (DynamicObject entry : entrys) {
            BigDecimal qty = entry.getBigDecimal("deliverqty");//数量
            BigDecimal price = entry.getBigDecimal("price");//单价
            BigDecimal priceAndTax = entry.getBigDecimal("taxprice");//含税
            BigDecimal taxRate = entry.getBigDecimal("taxrate");//税率
            // No discount type is passed; only the row's discount rate goes to the amount
            // calculation.
            String discountType = null;//折扣类型
            BigDecimal discountRate = null;//折扣率
            discountRate = entry.getBigDecimal("discount");
            // Rows with a null deliverqty keep their existing amounts.
            if(qty != null) {
                // Only the amount and amountandtax keys of the returned map are read and written
                // back.
                Map<String, Object> amountMap = AmountHelper.getAmount(qty, isTax, price, priceAndTax, taxRate, discountType, discountRate, exChangeRate, settlePrecision, currencyPrecision);
                entry.set("amount", amountMap.get("amount"));
                entry.set("amountandtax", amountMap.get("amountandtax"));
            }
        }

    }
}
