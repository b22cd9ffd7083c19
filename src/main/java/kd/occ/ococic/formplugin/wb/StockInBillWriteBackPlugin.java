/*
 * Updates source bills, delivery records or sale orders, when an inbound bill writes back to them.
 * beforeReadSourceBill adds the quantity and status fields read later; afterSaveSourceBill, only
 * for audit and unaudit, reloads each source bill, recomputes its statuses and sends all changed
 * objects to one SaveServiceHelper.save call. Delivery records also get sign flags per serial
 * number from matching channel inbound bills. Sale orders whose rows point to an upstream sale
 * order in mode G also recalculate that upstream order's totals and statuses.
 */
package kd.occ.ococic.formplugin.wb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pagemodel.OcocicChannelinbill;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * 入库单的反写插件服务
 */
public class StockInBillWriteBackPlugin extends AbstractWriteBackPlugIn {
    
    /**
     * Entity names compared with the source type to choose the delivery-record branch or the
     * sale-order branch.
     */
    private static final String SOURCEENTITY="ocbsoc_delivery_record";
    
    private static final String SOURCESALEENTITY="ocbsoc_saleorder";
    
    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e){
    	super.beforeReadSourceBill(e);
    	// These extra keys put the quantities and statuses that the later status logic reads into
    	// the source entities of the save event.
    	if(SOURCEENTITY.equals(e.getSrcMainType().getName())){
    		e.getFieldKeys().add("signqty");
    		e.getFieldKeys().add("refuseqty");
    		e.getFieldKeys().add("deliverqty");
    		e.getFieldKeys().add("closestatus");
    		e.getFieldKeys().add("billstatus");
    	}else if(SOURCESALEENTITY.equals(e.getSrcMainType().getName())){
    		e.getFieldKeys().add("approvebaseqty");
    		e.getFieldKeys().add("totalinstockbaseqty");
    		e.getFieldKeys().add("signstatus");
    		e.getFieldKeys().add("billstatus");
    		e.getFieldKeys().add("entryclosestatus");
    	}

    }	
    
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e){
        List<DynamicObject> saveValue=null;	
        BillEntityType srcSubMainType=e.getSrcSubMainType();	
        String opType=this.getOpType();
		// Starts empty, so for other operations or source types an empty array is saved.
		saveValue=new ArrayList<DynamicObject>(16);
        boolean isAudit = opType.equalsIgnoreCase("audit");
        boolean isUnAudit = opType.equalsIgnoreCase("unaudit");
    	if (SOURCEENTITY.equals(srcSubMainType.getName()) && (isAudit || isUnAudit)) {
    		DynamicObject[] srcDataEntities = e.getSrcDataEntities();
    		Map<Object, DynamicObject> deliveryRecordMap = querySrcData(srcDataEntities, SOURCEENTITY);
    		saveValue=getDeliveryRecSaveValues(deliveryRecordMap,srcDataEntities);
    		// Ids of the delivery records being written back, used to find channel inbound bills
    		// sourced from them.
    		Set<Long> deliveryIdSet = Arrays.asList(srcDataEntities).stream().map(m-> m.getLong("id")).collect(Collectors.toSet());
    		// Must run after getDeliveryRecSaveValues and before the save below, because it edits
    		// the same record objects in place so the issign changes go out in that save.
    		setDeliverySubEntrySignValue(saveValue,deliveryIdSet,isAudit);
    	}else if (SOURCESALEENTITY.equals(srcSubMainType.getName()) && (isAudit || isUnAudit)) {
    		DynamicObject[] srcDataEntities = e.getSrcDataEntities();
    		Map<Object, DynamicObject> saleOrderMap = querySrcData(srcDataEntities, SOURCESALEENTITY);
    		saveValue=getSaleOrderSaveValues(saleOrderMap,srcDataEntities,isUnAudit);
    	}

		DynamicObject[] saveValues=saveValue.toArray(new DynamicObject[saveValue.size()]);
    	SaveServiceHelper.save(saveValues);
    }

    /**
     * Returns source bills keyed by primary key, loaded with the given entity type; a null array
     * gives an empty map, and duplicate keys collapse in the set.
     */
    private Map<Object, DynamicObject> querySrcData(DynamicObject[] srcDataEntities,String sourceEntity) {
        if(null==srcDataEntities){
          return new HashMap<Object, DynamicObject>(0);	
        }
        Set<Object> srcPkValues= new HashSet<Object>(srcDataEntities.length);
        for(DynamicObject srcDataEntity:srcDataEntities){
           srcPkValues.add(srcDataEntity.getPkValue());
        }
        return BusinessDataServiceHelper.loadFromCache(srcPkValues.toArray(), MetadataServiceHelper.getDataEntityType(sourceEntity));
    }

    /**
     * Sets each record's status from its detail rows: when summed signqty and summed refuseqty are
     * both zero or less it returns to B and signer and sign time are cleared; otherwise it becomes
     * D if the write-back entity's closestatus is A, else C, stamped with the current user and
     * time. E.g. signqty 2 and 0 with refuseqty 0 sum to 2, giving C or D.
     */
    private List<DynamicObject> getDeliveryRecSaveValues(Map<Object, DynamicObject> deliveryRecordMap,DynamicObject[] srcDataEntities) {
        if(deliveryRecordMap==null||deliveryRecordMap.size()<=0)
        return  new ArrayList<DynamicObject>(0);	      
        List<DynamicObject> saveValue=new ArrayList<DynamicObject>(deliveryRecordMap.size());    
        for(DynamicObject srcEntity:srcDataEntities){
        	DynamicObject record = deliveryRecordMap.get(srcEntity.getPkValue());
        	DynamicObjectCollection deliverydetails=record.getDynamicObjectCollection("deliverydetail");
        	BigDecimal allsignSum = deliverydetails.stream().map(m-> m.getBigDecimal("signqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        	BigDecimal allrefuseSum = deliverydetails.stream().map(m-> m.getBigDecimal("refuseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        	if(allsignSum.compareTo(BigDecimal.ZERO)<=0&&allrefuseSum.compareTo(BigDecimal.ZERO)<=0){
        		record.set("billstatus", "B");
        		record.set("signer",null);
        		record.set("signtime",null);
        	}else{
        		if("A".equals(srcEntity.getString("closestatus"))){
        			record.set("billstatus", "D");
        		}else{
        			record.set("billstatus", "C");
        		}
        		record.set("signer",UserUtil.getCurrUserId());
        		record.set("signtime",TimeServiceHelper.now());
        	}
        	saveValue.add(record);
        }
        return saveValue;
      }

    /**
     * For each sale order with an item collection, recomputes its statuses and adds it, then adds
     * any upstream sale orders that setTotalBaseQty changed; those are separately loaded objects.
     */
    private List<DynamicObject> getSaleOrderSaveValues(Map<Object, DynamicObject> saleOrderMap,DynamicObject[] srcDataEntities,boolean isUnAudit) {
        if(saleOrderMap==null||saleOrderMap.size()<=0)
        return new ArrayList<DynamicObject>(0);
        List<DynamicObject> saveValue=new ArrayList<DynamicObject>(saleOrderMap.size());
        for(DynamicObject srcEntity:srcDataEntities){
        	DynamicObject saleOrder = saleOrderMap.get(srcEntity.getPkValue());
        	DynamicObjectCollection itementry=saleOrder.getDynamicObjectCollection("itementry");
        	if(!CommonUtils.isNull(itementry)){
        		setStatus(saleOrder,isUnAudit);
        		saveValue.add(saleOrder);
        		saveValue.addAll(setTotalBaseQty(saleOrder,isUnAudit));
        	}
        }
        return saveValue;
      }
    
    /**
     * Acts only when the first row's srcbillentity key is ocbsoc_saleorder, so that row decides
     * for all rows.
     */
    private List<DynamicObject> setTotalBaseQty(DynamicObject srcDataEntity,boolean isUnAudit) {
    	List<DynamicObject> updateList=new ArrayList<DynamicObject>(16);
        DynamicObjectCollection itemEntrys =srcDataEntity.getDynamicObjectCollection("itementry");  
        if(CollectionUtils.isEmpty(itemEntrys))  return updateList;
        DynamicObject dynObj = itemEntrys.get(0).getDynamicObject("srcbillentity");
        // 判断反写销售订单逻辑
  		if (dynObj != null && "ocbsoc_saleorder".equals(dynObj.getPkValue())) {
  			// Groups this order's rows by the upstream row id they came from, so each upstream row
  			// takes the sums of its own rows.
  			Map<Long, List<DynamicObject>> itemEntryMap = itemEntrys.stream().collect(Collectors.groupingBy(obj -> obj.getLong("srcbillentryid")));
  			Set<Long> srcBillIdSet = itemEntrys.stream().map(obj -> obj.getLong("srcbillid")).collect(Collectors.toSet());
  			DynamicObject[] saleOrderDynObjs = BusinessDataServiceHelper.load(srcBillIdSet.toArray(), MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder"));
  			for (DynamicObject saleOrderDynObj : saleOrderDynObjs) {
  				// Only upstream orders with pursalemodel G are changed; others are loaded but not
  				// saved.
  				if ("G".equals(saleOrderDynObj.getString("pursalemodel"))) {
  					DynamicObjectCollection orderEntryColl = saleOrderDynObj.getDynamicObjectCollection("itementry");
  					boolean isSave=false;
  					for (DynamicObject entryDynObj : orderEntryColl) {
  						long entryId = entryDynObj.getLong("id");
  						List<DynamicObject> list = itemEntryMap.get(entryId);
  						if (!CollectionUtils.isEmpty(list)) {
  							// Overwrites rather than adds: two rows pointing at upstream row 101
  							// with in-stock 5 and 3 set row 101 to 8, whatever it held before.
  							BigDecimal allInStockBaseQty = list.stream().map(m->m.getBigDecimal("totalinstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
  							entryDynObj.set("totalinstockbaseqty", allInStockBaseQty);
  							BigDecimal allSignBaseQty = list.stream().map(m->m.getBigDecimal("totalsignedbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
  							entryDynObj.set("totalsignedbaseqty", allSignBaseQty);
  							isSave=true;
  						}
  					}
  					// An upstream order with no matching row gets no new status and is not saved.
  					if(isSave){
  						setStatus(saleOrderDynObj,isUnAudit);
  						updateList.add(saleOrderDynObj);
  					}
  				}
  			}
  		}
		return updateList;
	}

    /**
     * Uses item rows with combinationid_id 0 or a positive combineparentid; open rows have
     * entryclosestatus A, closed rows B, and rows in other states are ignored.
     */
    private void setStatus(DynamicObject saleOrder,boolean isUnAudit) {
    	DynamicObjectCollection itementry=saleOrder.getDynamicObjectCollection("itementry");
  		List<DynamicObject> itemEntryDynObjList = itementry.stream().filter(m -> 
  		(m.getLong("combinationid_id") == 0 || m.getLong("combineparentid") > 0) && m.getString("entryclosestatus").equals("A")).collect(Collectors.toList());
  		List<DynamicObject> closedItemEntryDynObjList = itementry.stream().filter(m -> 
  		(m.getLong("combinationid_id") == 0 || m.getLong("combineparentid") > 0) && m.getString("entryclosestatus").equals("B")).collect(Collectors.toList());
  		BigDecimal totalInstockBaseQty=itemEntryDynObjList.stream().map(m->m.getBigDecimal("totalinstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
  		BigDecimal totalApproveBaseQty=itemEntryDynObjList.stream().map(m->m.getBigDecimal("approvebaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
  		BigDecimal totalOutstockBaseQty=itemEntryDynObjList.stream().map(m->m.getBigDecimal("totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
  		BigDecimal totalClosedInStockBaseQty=closedItemEntryDynObjList.stream().map(m->m.getBigDecimal("totalinstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
  		BigDecimal totalClosedOutStockBaseQty=closedItemEntryDynObjList.stream().map(m->m.getBigDecimal("totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
  		// Open rows are complete once in-stock reaches approved, closed rows once in-stock reaches
  		// out-stock; an empty group sums to 0 and counts as complete, so an order with neither
  		// becomes F.
  		boolean openRowsComplete = totalInstockBaseQty.compareTo(totalApproveBaseQty) >= 0;
  		boolean closedRowsComplete = totalClosedInStockBaseQty.compareTo(totalClosedOutStockBaseQty) >= 0;
  		// Unaudit always resets signstatus to B, while billstatus below is still recomputed from
  		// quantities.
  		if(isUnAudit){
  			saleOrder.set("signstatus", "B");
  		}else if(openRowsComplete&&closedRowsComplete){
  			saleOrder.set("signstatus", "D");
  		}else{
  			saleOrder.set("signstatus", "C");
  		}
  		if (openRowsComplete&&closedRowsComplete) {
  			saleOrder.set("billstatus", "F");
  		} else if (totalOutstockBaseQty.compareTo(totalApproveBaseQty) == 0) {
  			saleOrder.set("billstatus", "E");
  		} else if (totalOutstockBaseQty.compareTo(BigDecimal.ZERO)>0&&totalOutstockBaseQty.compareTo(totalApproveBaseQty) < 0) {
  			saleOrder.set("billstatus", "D");
  		}
	}

    /**
     * Sets issign on delivery sub-rows to true on audit and false on unaudit, using serial numbers
     * from the serial sub-rows of channel inbound bills whose rows are sourced from these delivery
     * records.
     */
    private void setDeliverySubEntrySignValue(List<DynamicObject> deliveryDynObjList,Set<Long> deliveryIdSet, boolean isAudit) {
    	QFilter qFilter = new QFilter(OcocicChannelinbill.EF_billentry_sourceid, "in", deliveryIdSet);
    	qFilter.and(OcocicChannelinbill.EF_billentry_srcbillentity, "=", "ocbsoc_delivery_record");
    	DynamicObjectCollection channelSerialDynObjColl = QueryServiceHelper.query("ococic_channelinbill",
    			String.join(",", 
    					"id",
    					OcocicChannelinbill.E_subsnentryentity_id,
    					OcocicChannelinbill.EF_subsnentryentity_serialnumber
    					), 
    			qFilter.toArray());
    	if (!CommonUtils.isNull(channelSerialDynObjColl)) {
    		Set<String> serialNumberSet = channelSerialDynObjColl.stream()
    				.map(obj -> obj.getString(OcocicChannelinbill.EF_subsnentryentity_serialnumber))
    				.collect(Collectors.toSet());
    		// The serial set pools all queried inbound bills, so a sub-row in any listed record
    		// matches if its serial number appears on any of them.
    		for (DynamicObject deliveryDynObj : deliveryDynObjList) {
				DynamicObjectCollection deliveryEntryColl = deliveryDynObj.getDynamicObjectCollection("deliverydetail");
				for (DynamicObject deliveryEntryDynObj : deliveryEntryColl) {
					DynamicObjectCollection deliverySubEntryColl = deliveryEntryDynObj.getDynamicObjectCollection("subentryentity");
					for (DynamicObject subEntryDynObj : deliverySubEntryColl) {
						if (serialNumberSet.contains(subEntryDynObj.getString("serialnumber"))) {
							subEntryDynObj.set("issign", isAudit);
						}
					}
				}
			}
    	}
    }
    
}
