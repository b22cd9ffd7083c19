/*
 * Drives the edit form of a channel stock-in bill: a header (inbound channel, bill type, supply
 * channel, sales org, currency) and a "billentry" grid whose rows each own a "subentryentity"
 * serial-number sub-grid. Form events do the work. Creating a bill fills defaults from the inbound
 * channel, and F7 pickers get filters built from the header and the current row. Changing the
 * channel, an item, a unit or a quantity cascades into unit conversions, serial quantity and the
 * header total. Scanned or batch-entered serials are looked up, grouped by stock dimensions, and
 * merged into matching rows or added as new rows. Save and submit first look for serials tracked
 * on other stock-in bills and ask for confirmation, then rerun the operation with validation
 * ignored if the user agrees.
 */
package kd.occ.ococic.formplugin.stockinPlugins;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.helper.CSerialHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;
import kd.occ.ococic.enums.SnStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 渠道入库单编辑插件
 */
public class StockInBillEdit extends OcbaseBasePlugin implements BeforeF7SelectListener{
	
	/**
	 * Upper bound checked against every converted quantity (base, assist, serial) in
	 * afterQtyChange, afterUnitChange and setSerialNumberUnitAndQty. A value above it shows a
	 * message and returns before that field is written. For example, a base quantity of
	 * 1000000000000 exceeds the bound, so baseqty keeps the zero that setALLQTYZERO put there.
	 */
	private BigDecimal MAX_QTY = new BigDecimal("999999999999.999999999");

	/**
	 * Used both as the key of the clickable control and as the close-callback action id, so
	 * closedCallBack can tell the batch-input dialog's return apart from other dialogs.
	 */
	private static final String SNBATCHINPUT = "snbatchinput";

	/**
	 * Header field for scanning one serial at a time. propertyChanged processes a non-empty value
	 * and then writes "" back, so the same serial can be scanned again and raise a new change.
	 */
	private static final String SNINPUT = "sninput";

	// 保存回调标识
	private static final String CALLBACK_SAVE_CHECKSERIALNUMBER = "save_checkserialnumber";

	// 提交回调标识
	private static final String CALLBACK_SUBMIT_CHECKSERIALNUMBER = "submit_checkserialnumber";

	/**
	 * Only a list parent is touched. It gets the custom parameter isfromb2bbillclose set to true
	 * on its show parameter. Other parent views, or no parent, get nothing.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		IFormView formView = this.getView().getParentView();
		if (formView instanceof ListView) {
			ListView lstFormView = (ListView) this.getView().getParentView();
			lstFormView.getFormShowParameter().setCustomParam("isfromb2bbillclose", true);
		}
	}

	/**
	 * Clicks on the lot, serial and batch-input controls come back to click(). All listed fields
	 * route their pickers through beforeF7Select, but only some of them have a case there.
	 * lotnumberid, materialid and serialid fall into its default branch and open without an added
	 * filter.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("lotnumber");// 批号
		this.addClickListeners("serialnumber");// 序列号
		this.addClickListeners(SNBATCHINPUT);// 批量录入序列号
		this.addF7Listener(this, "inchannelid","supplychannelid", "saleorg","warehouse","locationid","unitid","itemid","lotnumberid","materialid","serialid");

	}

	/**
	 * The lot and serial buttons do not take typed input. They compute the ids allowed for the
	 * current row, put them on the matching base-data field as its filter, and open that picker
	 * from code. The chosen record then comes back through propertyChanged ("lotnumberid" or
	 * "serialid"), which copies its number into the text field.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case "lotnumber":
			// 动态设置基础资料字段的过滤条件
			BasedataEdit lotnumberid = (BasedataEdit)this.getControl("lotnumberid");
			if (null != lotnumberid) {
				// The list is empty when there is no current row or the row has no item. The
				// picker still opens, with an id filter over that empty list.
				List<Long> lotIds = filterLotIdByItemId();
				QFilter idFilter = new QFilter("id", QCP.in, lotIds);// 批号id
				lotnumberid.setQFilter(idFilter);
				lotnumberid.setF7MultipleSelect(false);//单选
				lotnumberid.click();
			}
			break;
		case "serialnumber":
			// 动态设置基础资料字段的过滤条件
			BasedataEdit serialid = (BasedataEdit)this.getControl("serialid");
			if (null != serialid) {
				// Ids come from the serial master, narrowed by every stock dimension the current
				// row already has filled, so only serials that fit this row can be chosen.
				List<Long> SNIds = filterSQNIdByItemId();
				QFilter SNFilter = new QFilter("id", QCP.in, SNIds);// 序列号id
				serialid.setQFilter(SNFilter);
				serialid.setF7MultipleSelect(false);//单选
				serialid.click();
			}
			break;
		case SNBATCHINPUT:
			// The modal dialog returns a String[] of serials. closedCallBack handles it under the
			// same SNBATCHINPUT action id.
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("ococic_batchinputserial");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(this, SNBATCHINPUT));
			this.getView().showForm(parameter);
			break;
		default:
			break;
		}

	}
	
	
	/**
	 * Reached only after beforeDoOperation cancelled save or submit because checkSerialNumber
	 * returned a message and showed it as a Yes/No confirm. On Yes, the same operation is executed
	 * through the service on the form's data entity with ignoreValidation set to "true". A No
	 * answer does nothing, so the bill stays unsaved or unsubmitted.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		if (event.getResult().equals(MessageBoxResult.Yes)) {
			String callBackId = event.getCallBackId();
			if (CALLBACK_SAVE_CHECKSERIALNUMBER.equalsIgnoreCase(callBackId)) {
				// 当前上下文的实体对象
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				OperateOption option = OperateOption.create();
				option.setVariableValue("ignoreValidation", String.valueOf(true));
				OperationResult result = OperationServiceHelper.executeOperate("save", "ococic_channelinbill", new DynamicObject[] { dataEntity }, option);
				// A null result is treated like success and falls into the else branch.
				if (result != null && !result.isSuccess()) {
					this.getView().showOperationResult(result);
				} else {
					// Only billstatus is redrawn after the service call; other fields the
					// operation may have changed are not re-read here.
					this.getView().updateView("billstatus");
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "StockInBillEdit_3", "occ-ococic-formplugin"));
				}
			} else if (CALLBACK_SUBMIT_CHECKSERIALNUMBER.equalsIgnoreCase(callBackId)) {
				// 当前上下文的实体对象
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				OperateOption option = OperateOption.create();
				option.setVariableValue("ignoreValidation", String.valueOf(true));
				OperationResult result = OperationServiceHelper.executeOperate("submit", "ococic_channelinbill", new DynamicObject[] { dataEntity }, option);
				if (result != null && !result.isSuccess()) {
					this.getView().showOperationResult(result);
				} else {
					this.getView().updateView("billstatus");
					this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "StockInBillEdit_4", "occ-ococic-formplugin"));
				}
			}
		}
	}

	/**
	 * Each case either adds list filters to the picker or cancels it with a message when a
	 * prerequisite header field is still empty. Fields without a case open unfiltered.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String propName = e.getProperty().getName();
		int currentRowIndex = e.getRow();
		List<QFilter> qFilters = null;
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		qFilters = new ArrayList<>();
		switch (propName) {
		case "inchannelid":
			// The inbound-channel picker uses the fixed filter set from getinChannelFilters, which
			// also limits it to the user's authorized channels.
			showParameter.getListFilterParameter().setQFilters(getinChannelFilters());
			break;
		case "warehouse":
			// Warehouses owned by the inbound channel with the status and enable conditions. With
			// no channel selected, only the status and enable conditions apply.
			List<Long> warehouseIds = getIdsFromOcocicWareHouse();
			qFilters = new ArrayList<>();
			qFilters.add(new QFilter("id", "in", warehouseIds));
			showParameter.getListFilterParameter().setQFilters(qFilters);
			break;
		case "locationid":
			// whetherWarehouseChoose reads "warehouse" without a row index. The filter below reads
			// the warehouse of the event's own row.
			boolean warehouseStatus = whetherWarehouseChoose();// 是否选择了仓库
			if (!warehouseStatus) {
				e.setCancel(true);
				getView().showMessage(ResManager.loadKDString("请先选择仓库", "StockInBillEdit_5", "occ-ococic-formplugin"));
				break;
			}
			DynamicObject entityRow = getModel().getEntryRowEntity("billentry", currentRowIndex);
			long wid = ((DynamicObject) entityRow.get("warehouse")).getLong("id");// 仓库
			QFilter qf2 = new QFilter("warehouseid", "=", wid);
			// Only locations of that row's warehouse are offered. This case uses setFilter, a
			// single filter, where the other cases use setQFilters.
			showParameter.getListFilterParameter().setFilter(qf2);
			break;
		case "supplychannelid":
			// This guard also keeps getSaleChannelsFromOcdbdChannelAuthorize from being reached
			// without a channel, since it throws in that case.
			if (null == getInChannelObject()) {
				getView().showMessage(ResManager.loadKDString("请先选择入库渠道", "StockInBillEdit_6", "occ-ococic-formplugin"));
				e.setCancel(true);
				break;
			}
			qFilters.add(new QFilter("enable", QCP.equals, Enable.ENABLE.toString()));
			// Offered supply channels are the enabled sale channels authorized for the inbound
			// channel as ordering channel.
			qFilters.add(new QFilter("id", "in", getSaleChannelsFromOcdbdChannelAuthorize()));
			showParameter.getListFilterParameter().setQFilters(qFilters);
			break;
		case "saleorg":
			if (null == getInChannelObject()) {
				getView().showMessage(ResManager.loadKDString("请先选择入库渠道", "StockInBillEdit_6", "occ-ococic-formplugin"));
				e.setCancel(true);
				break;
			}
			qFilters.add(new QFilter("enable", QCP.equals, Enable.ENABLE.toString()));
			// Offered sales orgs come from the same authorization table, keyed by the inbound
			// channel.
			qFilters.add(new QFilter("id", "in", getSaleOrgsFromOcdbdChannelAuthorize()));
			showParameter.getListFilterParameter().setQFilters(qFilters);
			break;
		case "itemid":
			QFilter itemFilter = getItemFilter();
			// Starts from the sale-control item filter for the inbound channel, then excludes
			// items whose type is combined goods.
			itemFilter.and(new QFilter("itemtypeid", QCP.not_equals, Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
			F7Utils.addF7Filter(e, itemFilter);
			break;
		case "unitid":
			// Cancels the picker if the row has no item, otherwise limits units to those returned
			// for the row's material and base unit.
			setUnitIdEntryF7Select(e, currentRowIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * 过滤批号 根据商品id
	 * @return
	 */
	private List<Long> filterLotIdByItemId(){
		List<Long> ids = new ArrayList<>();
		DynamicObject rowObj = getCurrentRowInfo("billentry");
		if (null == rowObj) {
			return ids;
		}
		DynamicObject itemObj = (DynamicObject)rowObj.get("itemid");
		if(null == itemObj) {
			return ids;
		}
		Long itemId = (Long)itemObj.getPkValue();
		QFilter itemIdFilter = new QFilter("itemid", "=", itemId);// 商品id

		QFilter enableFilter = new QFilter("enable", QCP.equals, Enable.ENABLE.toString());// 是否启用

		QFilter auxptyFilter = null;
		DynamicObject auxpty = (DynamicObject) rowObj.get("auxptyid");// 辅助属性
		if(null != auxpty) {
			Long auxptyId = (Long) auxpty.getPkValue();
			 auxptyFilter = new QFilter("auxptyid", "=", auxptyId);
		}

		// 查询数据
		// 实体名称，字段，filter
		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id",new QFilter[]{itemIdFilter,enableFilter,auxptyFilter});
		if(null != result && result.length > 0) {
			for (DynamicObject dynamicobject : result) {
				ids.add((Long) dynamicobject.getPkValue());
			}
		}	
		return ids;
	}
	
	/**
	 * 过滤序列号 根据商品id
	 * @return
	 */
	private List<Long> filterSQNIdByItemId(){
		List<Long> ids = new ArrayList<>();
		DynamicObject rowObj = getCurrentRowInfo("billentry");
		if (null == rowObj) {
			return ids;
		}
		DynamicObject itemObj = (DynamicObject)rowObj.get("itemid");
		if(null == itemObj) {
			return ids;
		}
		Long itemId = (Long)itemObj.getPkValue();
		QFilter itemIdFilter = new QFilter("itemid", "=", itemId);// 商品id
		
		QFilter auxptyFilter = null;
		DynamicObject auxpty = (DynamicObject) rowObj.get("auxptyid");// 辅助属性
		if(null != auxpty) {
			Long auxptyId = (Long) auxpty.getPkValue();
			 auxptyFilter = new QFilter("auxptyid", "=", auxptyId);
		}
		
		QFilter billTypeFilter = null;
		// The serial status searched depends on the bill type. Bill type ococic_in_sys004 looks
		// for in-stock serials; every other type, or no bill type, looks for on-way serials.
		if(whetherPositiveInWay()) {//正向入库业务状态（在途）
			billTypeFilter = new QFilter("snstatus", QCP.equals, SnStatusEnum.ONWAY.getValue());
		}else {//逆向退货业务状态（在库）
			billTypeFilter = new QFilter("snstatus", QCP.equals, SnStatusEnum.INSTOCK.getValue());
		}
		
		QFilter lotNumFilter = null;
		// Read without a row index, unlike the other dimensions, which come from rowObj.
		String lotNum = getStringValue("lotnumber");//批号
		if(lotNum != null) {
			lotNumFilter = new QFilter("lotnum", QCP.equals, lotNum);
		}
		
		QFilter produceDateFilter = null;
		Date produceDate = rowObj.getDate("producedate");//生产日期
		if(produceDate != null) {
			produceDateFilter = new QFilter("productdate", QCP.equals, produceDate);
		}
		
		QFilter effectiveDateFilter = null;
		Date effectiveDate = (Date) rowObj.get("expirydate");//有效日期
		if(effectiveDate != null) {
			effectiveDateFilter = new QFilter("effectivedate", QCP.equals, effectiveDate);
		}
		
		QFilter warehouseFilter = null;
		DynamicObject warehouse = (DynamicObject) rowObj.get("warehouse");//仓库
		if(warehouse != null) {
			Long warehouseId = (Long) warehouse.getPkValue();
			 warehouseFilter = new QFilter("channelstockid", "=", warehouseId);
		}
		
		QFilter locationFilter = null;
		DynamicObject location = (DynamicObject) rowObj.get("locationid");//仓位
		if(location != null) {
			Long locationId = (Long) location.getPkValue();
			 locationFilter = new QFilter("channellocationid", "=", locationId);
		}
		
		QFilter stockstatusFilter = null;
		DynamicObject stockstatus = (DynamicObject) rowObj.get("stockstatus");//库存状态
		if(stockstatus != null) {
			Long stockstatusId = (Long) stockstatus.getPkValue();
			stockstatusFilter = new QFilter("channelstockstatusid", "=", stockstatusId);
		}
		
		QFilter stocktypeFilter = null;
		DynamicObject stocktype = (DynamicObject) rowObj.get("stocktype");//库存类型
		if(stocktype != null) {
			Long stocktypeId = (Long) stocktype.getPkValue();
			stocktypeFilter = new QFilter("channelstocktypeid", "=", stocktypeId);
		}
		
		QFilter ownerFilter = null;
		DynamicObject owner = (DynamicObject) rowObj.get("ownerid");//货权方
		if(owner != null) {
			Long ownerId = (Long) owner.getPkValue();
			ownerFilter = new QFilter("ownerid", "=", ownerId);
		}
		
		QFilter ownertypeFilter = null;
		String ownertype =  (String) rowObj.get("ownertype");//货权方类型
		if(ownertype != null) {
			ownertypeFilter = new QFilter("ownertype", "=", ownertype);
		}
		
		QFilter keeperFilter = null;
		DynamicObject keeper = (DynamicObject) rowObj.get("keeperid");//保管方
		if(keeper != null) {
			Long keeperId = (Long) keeper.getPkValue();
			keeperFilter = new QFilter("keeperid", "=", keeperId);
		}
		
		QFilter keepertypeFilter = null;
		String keepertype =  (String) rowObj.get("keepertype");//保管方类型
		if(keepertype != null) {
			keepertypeFilter = new QFilter("keepertype", "=", keepertype);
		}
		
		// Only serials whose lockstatus is "0" are offered.
		QFilter lockstatusFilter = new QFilter("lockstatus", QCP.equals, "0");//序列号锁状态
		
		// 查询数据
		// 实体名称，字段，filter
		DynamicObject[] result = BusinessDataServiceHelper.load(
				"ococic_snmainfile", 
				"id",
				new QFilter[]{
						itemIdFilter,
						auxptyFilter,
						billTypeFilter,
						lotNumFilter,
						produceDateFilter,
						effectiveDateFilter,
						warehouseFilter,
						locationFilter,
						stockstatusFilter,
						stocktypeFilter,
						ownerFilter,
						ownertypeFilter,
						keeperFilter,
						keepertypeFilter,
						lockstatusFilter
					});
		if(null != result && result.length > 0) {
			for (DynamicObject dynamicobject : result) {
				ids.add((Long) dynamicobject.getPkValue());
			}
		}
		return ids;
	}
	
	/**
	 * 条件2 判断仓库是否选择
	 */
	private boolean whetherWarehouseChoose() {
		boolean status = false;
		DynamicObject warehouse = (DynamicObject) this.getView().getModel().getValue("warehouse");// 仓库
		if (warehouse != null) {
			status = true;
		}
		return status;
	}	

	/**
	 * 设置默认库存状态和库存类型
	 * @param rowIndex
	 */
	private void setStockStatusAndStockType(int rowIndex) {
		setDefaultStockStatus(rowIndex);
		setDefaultStockType(rowIndex);
	}
	/**
	 * 库存状态默认为可用
	 * @param rowIndex
	 */
	private void setDefaultStockStatus(int rowIndex) {
		// The record is matched by its localized display name, so the default is found only when
		// the stored name equals the resource text loaded in the current language. When several
		// enabled preset records match, the first returned is used.
		QFilter nameFilter = new QFilter("name", "=", ResManager.loadKDString("可用", "StockInBillEdit_7", "occ-ococic-formplugin"));// 名称
		QFilter enableFilter = new QFilter("enable", QCP.equals, Enable.ENABLE.toString());// 是否启用
		QFilter ispresetFilter = new QFilter("ispreset", QCP.equals, "1");// 是否预设
		// 查询数据
		// 实体名称，字段，filter
		DynamicObject[] result = BusinessDataServiceHelper.load(
				"ococic_stockstatus", 
				"id",
				new QFilter[]{
						nameFilter,
						enableFilter,
						ispresetFilter
					});
		if(null != result && result.length > 0) {
			this.getView().getModel().setValue("stockstatus", result[0].getLong("id"),rowIndex);
		}
	}
	/**
	 * 库存类型默认为普通
	 * @param rowIndex
	 */
	private void setDefaultStockType(int rowIndex) {
		// Same lookup as setDefaultStockStatus, against the stock-type table with its own resource
		// text.
		QFilter nameFilter = new QFilter("name", "=", ResManager.loadKDString("普通", "StockInBillEdit_8", "occ-ococic-formplugin"));// 名称
		QFilter enableFilter = new QFilter("enable", QCP.equals, Enable.ENABLE.toString());// 是否启用
		QFilter ispresetFilter = new QFilter("ispreset", QCP.equals, "1");// 是否预设
		// 查询数据
		// 实体名称，字段，filter
		DynamicObject[] result = BusinessDataServiceHelper.load(
				"ococic_stocktype", 
				"id",
				new QFilter[]{
						nameFilter,
						enableFilter,
						ispresetFilter
					});
		if(null != result && result.length > 0) {
			this.getView().getModel().setValue("stocktype", result[0].getLong("id"),rowIndex);
		}
	}

	/**
	 * 从OcocicWareHouse表中获取仓库ids
	 */
	private List<Long> getIdsFromOcocicWareHouse() {
		List<Long> ids = new ArrayList<>();
		long channelId = getInChannelId();

		QFilter customerFilter = null;

		if (channelId > 0) {
			customerFilter = new QFilter("ownerchannelid", "=", channelId);// 所属渠道
		}

		QFilter statusFilter = new QFilter("status", QCP.equals, "C");// 状态

		QFilter enableFilter = new QFilter("enable", QCP.equals, Enable.ENABLE.toString());// 是否启用

		// 查询数据
		// 实体名称，字段，filter
		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_warehouse", "id",
				new QFilter[] { customerFilter,statusFilter,enableFilter});
		if (result != null && result.length > 0) {
			for (DynamicObject dynamicobject : result) {
				ids.add(dynamicobject.getLong("id"));
			}
		}
		return ids;
	}
	
	/**
	 * 设置默认的仓库 根据是否默认、状态以及是否启用来判断
	 */
	private void setDefaultWareHouseID(int rowIndex) {
		this.getView().getModel().setValue("warehouse", null,rowIndex);
		long channelId = getInChannelId();
		QFilter customerFilter = null;
		if(channelId > 0) {
			customerFilter = new QFilter("ownerchannelid", "=", channelId);// 所属渠道
			QFilter defaultFilter = new QFilter("isdefault", QCP.equals, "1");// 是否默认
			QFilter enableFilter = new QFilter("enable", QCP.equals, Enable.ENABLE.toString());// 是否启用
			QFilter statusFilter = new QFilter("status", QCP.equals, "C");// 状态
			// 查询数据
			// 实体名称，字段，filter
			DynamicObject[] result = BusinessDataServiceHelper.load(
					"ococic_warehouse", 
					"id",
					new QFilter[]{
							customerFilter,
							defaultFilter,
							statusFilter,
							enableFilter
						});
			if (result != null && result.length > 0) {
				this.getView().getModel().setValue("warehouse", result[0].getPkValue(),rowIndex);
			}
		}
	}
	
	/**
	 * Fixed conditions for the inbound-channel picker: not an internal org, the status and enable
	 * conditions, a channel-function number of "003", invcontrolmode "A", and the current user's
	 * authorized-channel filter.
	 */
	private List<QFilter> getinChannelFilters() {
		List<QFilter> qFilters = new ArrayList<>();
		QFilter qFilter1 = new QFilter("isinnerorg", QCP.equals, Boolean.FALSE);
		QFilter qFilter2 = new QFilter("status", QCP.equals, "C");// 状态
		QFilter qFilter3 = new QFilter("enable", QCP.equals, Boolean.TRUE);
		QFilter qFilter4 = new QFilter("channelfunctions.fbasedataid.number", QCP.equals, "003");
		qFilters.add(qFilter1);
		qFilters.add(qFilter2);
		qFilters.add(qFilter3);
		qFilters.add(qFilter4);
		qFilters.add(CUserHelper.getAuthorizedChannelFilter());
		qFilters.add(new QFilter("invcontrolmode", QCP.equals, "A"));
		return qFilters;
	}

	/**
	 * 从OcdbdChannelAuthorize表中获取渠道ids
	 */
	private List<Long> getSaleChannelsFromOcdbdChannelAuthorize() {
		List<Long> ids = new ArrayList<>();
		long channelId = getInChannelId();
		if (channelId <= 0) {
			throw new KDBizException(ResManager.loadKDString("入库渠道不能为空。", "StockInBillEdit_9", "occ-ococic-formplugin"));
		}
		QFilter customerFilter = new QFilter("orderchannel", QCP.equals, channelId);// 下单渠道等于入库渠道 
		// 查询数据
		// 实体名称，字段，filter
		DynamicObject[] result = BusinessDataServiceHelper
				.load("ocdbd_channel_authorize", "salechannel", new QFilter[] { customerFilter});
		if (result != null && result.length > 0) {
			for (DynamicObject dynamicobject : result) {
				ids.add(dynamicobject.getLong("salechannel.id"));
			}
		}
		return ids;
	}

	/**
	 * 从OcdbdChannelAuthorize表中获取组织ids
	 */
	private List<Long> getSaleOrgsFromOcdbdChannelAuthorize() {
		List<Long> ids = new ArrayList<>();
		long channelId = getInChannelId();
		if (channelId <= 0) {
			throw new KDBizException(ResManager.loadKDString("入库渠道不能为空。", "StockInBillEdit_9", "occ-ococic-formplugin"));
		}
		QFilter customerFilter = new QFilter("orderchannel", QCP.equals, channelId);// 下单渠道等于入库渠道 
		// 查询数据
		// 实体名称，字段，filter
		DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "saleorg",
				new QFilter[] { customerFilter });
		if (result != null && result.length > 0) {
			for (DynamicObject dynamicobject : result) {
				ids.add(dynamicobject.getLong("saleorg.id"));
			}
		}
		return ids;
	}

	/**
	 * 设置绝对单位列表
	 * @param e
	 * @param rowIndex
	 */
	private void setUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {
		if (!verifyItem(rowIndex)) {
			e.setCancel(true);
			return;
		}
		Object materialId = getEntryF7PKValue("billentry", "materialid", rowIndex);
		Object baseUnitId = getEntryF7PKValue("billentry", "baseunitid", rowIndex);
		List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(materialId == null ? 0L : Long.valueOf(materialId.toString()), baseUnitId == null ? 0L : Long.valueOf(baseUnitId.toString()), "1");
		QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
		F7Utils.addF7Filter(e, fixconFilter);
	}
	
	/**
	 * 判断是否选择商品
	 * @param rowIndex
	 * @return
	 */
	private boolean verifyItem(int rowIndex) {
		Object itemId = this.getEntryF7PKValue("billentry", "itemid", rowIndex);
		if (itemId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择商品。", "StockInBillEdit_10", "occ-ococic-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * 设置默认入库渠道字段 根据是否内部组织、启用、状态字段查询，
	 * 新增单据时触发，同时设置首行分录的货权方及保管方。
	 */
	private void setDefaultInchannelId() {
		QFilter qFilterIsinNerOrg = new QFilter("isinnerorg", QCP.equals, Boolean.FALSE);// 是否内部组织
		QFilter enableFilter = new QFilter("enable", QCP.equals, Enable.ENABLE.toString());// 是否启用
		QFilter statusFilter = new QFilter("status", QCP.equals, "C");// 状态
		QFilter qFilterCustomerAuthorize = CUserHelper.getAuthorizedChannelFilter();// 渠道权限过滤
		// 查询数据
		// 实体名称，字段，filter
		DynamicObject[] result = BusinessDataServiceHelper.load(
				"ocdbd_channel", 
				"id",
				new QFilter[]{
						qFilterCustomerAuthorize,
						qFilterIsinNerOrg,
						enableFilter,
						statusFilter
					});
		if (result != null && result.length > 0) {
			this.getView().getModel().setValue("inchannelid", result[0].getLong("id"));
		}
		int entryRowCount = getModel().getEntryRowCount("billentry");// 分录列表
		if(0 < entryRowCount) {
			setOwnerAndKeeper(0);
		}
	}

	/**
	 * Null when no inbound channel is chosen; several pickers and newentry cancel on that.
	 */
	private DynamicObject getInChannelObject() {
		Object obj = this.getModel().getValue("inchannelid");
		return null == obj ? null : (DynamicObject) obj;
	}
	
	/**
	 * Returns 0 when no channel is set. Callers treat a value of 0 or below as "no channel".
	 */
	private long getInChannelId() {
		Object obj = this.getF7PKValue("inchannelid");
		return null == obj ? 0L : (long) obj;
	}
	
	/**
	 * Item visibility for the inbound channel from ItemNSaleControlUtil; beforeF7Select adds the
	 * combined-goods exclusion on top.
	 */
	private QFilter getItemFilter() {
		return ItemNSaleControlUtil.getMyItemFilter(getInChannelId(),false);
	}

	private DynamicObject getSupplyChannel() {
		Object obj = this.getModel().getValue("supplychannelid");
		return null == obj ? null : (DynamicObject) obj;
	}

	private DynamicObject getSaleOrg() {
		Object obj = this.getModel().getValue("saleorg");
		return null == obj ? null : (DynamicObject) obj;
	}
	
	/**
	 * 将数量等数据置为零值
	 */
	private void setALLQTYZERO(int rowIndex) {
		setRowValue("baseqty", 0, rowIndex);
		setRowValue("assistqty", 0, rowIndex);
	}

	/**
	 * Gates four operations by key: newentry needs its header prerequisites, newsubentry needs a
	 * serial-managed item, and save and submit may be turned into a confirm dialog.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs ea) {
		super.beforeDoOperation(ea);
		String opKey = ((AbstractOperate) ea.getSource()).getOperateKey();
		switch (opKey) {
		// Bill type ococic_in_sys009 needs a supply channel, every other bill type needs a sales
		// org, and a missing bill type always cancels. These match preSetSupplyChannelIdChange and
		// setSaleOrg, which fill exactly one of those two fields per bill type.
		case "newentry":
			if (null == getInChannelObject()) {
				ea.setCancel(true);
				getView().showMessage(ResManager.loadKDString("请先选择入库渠道", "StockInBillEdit_6", "occ-ococic-formplugin"));
			}
			DynamicObject billType = (DynamicObject) this.getModel().getValue("billtypeid");
			if ( null != billType ) {
				String billTypeNumber = billType.getString("number");
				if ("ococic_in_sys009".equals(billTypeNumber)) {
					if (null == getSupplyChannel()) {
						ea.setCancel(true);
						getView().showMessage(ResManager.loadKDString("请先维护供货渠道。", "StockInBillEdit_11", "occ-ococic-formplugin"));
					}
				}else {
					if (null == getSaleOrg()) {
						ea.setCancel(true);
						getView().showMessage(ResManager.loadKDString("请先维护销售组织。", "StockInBillEdit_12", "occ-ococic-formplugin"));
					}
				}
			}else {
				ea.setCancel(true);
				getView().showMessage(ResManager.loadKDString("请先维护单据类型。", "StockInBillEdit_13", "occ-ococic-formplugin"));
			}
			break;
		// Needs at least one bill row, and the current row's item must have serial management
		// enabled.
		case "newsubentry":
			if(isEmptyEntry()) {
				ea.setCancel(true);
				getView().showMessage(ResManager.loadKDString("请先添加分录！", "StockInBillEdit_14", "occ-ococic-formplugin"));
				return;
			}
			ifDisableLockSerialNumberColumn(ea);
			break;
		case "deleteentry":
			break;
		case "save":
			// A non-empty message cancels this save and shows a Yes/No confirm. confirmCallBack
			// performs the save on Yes, so the save is never run twice.
			String errorMsg = checkSerialNumber();
			if (!StringUtils.isEmpty(errorMsg)) {
				// 取消此次操作，出提示
				ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(CALLBACK_SAVE_CHECKSERIALNUMBER,
						this);
				this.getView().showConfirm(errorMsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBackListener);
				// 取消操作成功
				ea.setCancel(true);
			}
			break;
		case "submit":
			// Same pattern as save, with its own callback id so confirmCallBack reruns submit
			// rather than save.
			String errorMsg2 = checkSerialNumber();
			if (!StringUtils.isEmpty(errorMsg2)) {
				// 取消此次操作，出提示
				ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(
						CALLBACK_SUBMIT_CHECKSERIALNUMBER, this);
				this.getView().showConfirm(errorMsg2, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBackListener);
				// 取消操作成功
				ea.setCancel(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 校验序列号状态
	 */
	private String checkSerialNumber() {
		String errorMsg = "";

		Object billid = getModel().getDataEntity(true).getPkValue();
		QFilter filter = new QFilter("id", QCP.equals, billid);
		String selectField = "billno,inchannelid,billentry.subentryentity.serialnumber";
		DynamicObjectCollection inbills = QueryServiceHelper.query("ococic_channelinbill", selectField,
				filter.toArray());
		if (!CollectionUtils.isEmpty(inbills)) {
			String billno = inbills.get(0).getString("billno");
			long inchannelid = inbills.get(0).getLong("inchannelid");
			Set<String> serialnumbers = new HashSet<>(inbills.size());
			for (DynamicObject inbill : inbills) {
				String serialnumber = inbill.getString("billentry.subentryentity.serialnumber");
				// With no inbound channel, every serial is skipped and the set stays empty.
				if (inchannelid == 0 || StringUtils.isEmpty(serialnumber)) {
					continue;
				}
				serialnumbers.add(serialnumber);
			}

			StringBuilder sbSN = new StringBuilder();
			Set<Long> snids = new HashSet<>(serialnumbers.size());
			// Looks only at serial master records in the bill's own inbound channel whose status
			// is on-way.
			QFilter qFilter = new QFilter("channelid", QCP.equals, inchannelid);
			qFilter.and("number", QCP.in, serialnumbers);
			qFilter.and("snstatus", QCP.equals, SnStatusEnum.ONWAY.getValue());// 在途
			DynamicObjectCollection snmainFiles = QueryServiceHelper.query("ococic_snmainfile", "id", qFilter.toArray());
			for (DynamicObject snmainFile : snmainFiles) {
				long snid = snmainFile.getLong("id");
				snids.add(snid);
			}
			if (snids.size() > 0) {
				Set<String> moveSNs = new HashSet<>(snids.size());
				QFilter snFilter = new QFilter("snmainfileid", QCP.in, snids);
				snFilter.and("billentityid", QCP.equals, "ococic_channelinbill");
				// Tracks from this bill itself are excluded, so re-saving a bill does not flag its
				// own serials.
				snFilter.and("billno", QCP.not_equals, billno);
				DynamicObjectCollection movetracks = QueryServiceHelper.query("ococic_snmovetrack",
						"billno,snmainfileid.number", snFilter.toArray());
				if (!CollectionUtils.isEmpty(movetracks)) {
					for (DynamicObject movetrack : movetracks) {
						String moveSN = movetrack.getString("snmainfileid.number");
						// One serial can have several tracks on other bills, so each number is
						// listed once.
						if (moveSNs.contains(moveSN)) {
							continue;
						}
						moveSNs.add(moveSN);
						sbSN.append(moveSN).append("\r\n");
					}
					if (sbSN.length() > 0) {
						// Removes the '\r' of the last CRLF separator, leaving its '\n' before the
						// appended question text.
						sbSN.deleteCharAt(sbSN.length() - 2);
						errorMsg = sbSN.append(ResManager.loadKDString("序列号，在入库渠道是已发出的在途状态，请确认是否重新入库？", "StockInBillEdit_15", "occ-ococic-formplugin")).toString();
					}
				}
			}
		}

		return errorMsg;
	}
	
	/**
	 * After a successful unaudit, if any row's source entity is ocbsoc_delivery_record, the whole
	 * bill is deleted through the service with validation ignored and the form is closed. Only the
	 * bill's own id is collected, however many rows match.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs ae) {
		super.afterDoOperation(ae);
		if (StringUtils.equals("bar_save", ae.getOperateKey())) {
			OperationResult opResult = ae.getOperationResult();
			if (opResult != null && opResult.isSuccess()) {
			}
		}
		if (StringUtils.equals("unaudit", ae.getOperateKey())) {
			OperationResult opResult = ae.getOperationResult();
			if (opResult != null && opResult.isSuccess()) {
				List<Object> needDeleteIds = new ArrayList<>();
				DynamicObjectCollection billEntry = getModel().getEntryEntity("billentry");
				if (!CommonUtils.isNull(billEntry)) {
					DynamicObject data = billEntry.stream().filter(r -> "ocbsoc_delivery_record".equals(r.getString("srcbillentity"))).findFirst().orElse(null);
					if (data != null) {
						needDeleteIds.add(getModel().getValue("id"));
					}
				}
				if (!CommonUtils.isNull(needDeleteIds)) {
					OperateOption option = OperateOption.create();
					option.setVariableValue("ignoreValidation", String.valueOf(true));
					OperationServiceHelper.executeOperate("delete", "ococic_channelinbill", needDeleteIds.toArray(), option);
					this.getView().close();
				}
			}
		}
	}

	/**
	 * Defaults for a new bill row, in order: owner and keeper from the channel, default warehouse,
	 * then stock status and type. Only the first of the added rows is read, so when several rows
	 * are added in one event, only that one gets the defaults.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		if ("billentry".equals(entryName)) {
			int rowIndex = e.getRowDataEntities()[0].getRowIndex();// 获取当前行值
			setOwnerAndKeeper(rowIndex);
			setDefaultWareHouseID(rowIndex);
			setStockStatusAndStockType(rowIndex);
		}

	}

	/**
	 * 设置货权方及保管方
	 */
	private void setOwnerAndKeeper(int rowIndex) {
		DynamicObject inChannel = getInChannelObject();
		if (null != inChannel) {
			IDataEntityType type = inChannel.getDataEntityType();
			this.getModel().setValue("ownertype", type.getName(), rowIndex);
			this.getView().setEnable(false, rowIndex, new String[] { "ownertype" });
			this.getModel().setValue("ownerid", inChannel, rowIndex);
			this.getView().setEnable(false, rowIndex, new String[] { "ownerid" });
			this.getModel().setValue("keepertype", type.getName(), rowIndex);
			this.getView().setEnable(false, rowIndex, new String[] { "keepertype" });
			this.getModel().setValue("keeperid", inChannel, rowIndex);
			this.getView().setEnable(false, rowIndex, new String[] { "keeperid" });
		}
	}

	/**
	 * The channel must be set first, because supply channel, sales org, business org and currency
	 * are all derived from it. The org is cleared before it is re-derived, and inStockWay runs
	 * last to copy the bill type's direction into "inway".
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setDefaultInchannelId();
		int entryRowCount = getModel().getEntryRowCount("billentry");// 分录列表
		if(0 < entryRowCount) {
			setOwnerAndKeeper(0);
		}
		clearOrgAndChannel();
		setOrgAndChannel();
		preSetSupplyChannelIdChange();
		setSaleOrg();
		changeIntypeValue();
		setCurrency();
		inStockWay();
	}

	/**
	 * When the form is opened with the isfromchannelinvacc parameter, the header and a single row
	 * are rebuilt from the custom parameters and the direction is re-read. Then, for every opened
	 * bill, fields are locked and each row's aux-property and location editability is set from its
	 * item and warehouse.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (!CollectionUtils.isEmpty(customParams) && customParams.containsKey("isfromchannelinvacc")) {
			updateBillValuesForStockIn(customParams);
			inStockWay();
		}
		this.lockData();
		setAssistantProperty();
		checkStockLocationAfterBind();// 根据仓库是否启用仓位设置仓位是否可编辑
	}
	
	/**
	 * The returned array is copied into an ArrayList because checkSnExist removes entries from the
	 * list it gets. The fixed-size list from Arrays.asList would throw on remove.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// 获取返回的数据对象
		switch (actionId) {
		case SNBATCHINPUT:
			String[] snArray = (String[]) evt.getReturnData();
			if (snArray != null && snArray.length > 0) {
				List<String> snList = new ArrayList<>(Arrays.asList(snArray));
				List<String> existSnList = checkSnExist(snList);
				addSnToEntry(existSnList, snList);
			}
			break;
		default:
			break;
		}
		super.closedCallBack(evt);
	}
	
	/**
	 * Sets aux-property editability for each row that has an item; each such row costs one
	 * bd_material query in setAuxpty.
	 */
	private void setAssistantProperty() {
		int entryRowCount = getModel().getEntryRowCount("billentry");// 分录列表
		for(int i = 0;i < entryRowCount;i++) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", i);
			DynamicObject item = entryRowEntity.getDynamicObject("itemid");
			if(null != item) {
				setAuxpty(i, item);
			}
		}
	
	}

	/**
	 * 设置入库方式，是正向入库还是逆向退货
	 */
	private void inStockWay(){
		long billTypeId = this.getModel().getDataEntity().getLong("billtypeid.id");
		DynamicObject billTypeParam = (DynamicObject)SystemParamServiceHelper.getBillTypeParameter("ococic_channelinbill", "ococic_inbill_parm", billTypeId);
		if(billTypeParam != null){
			this.getModel().setValue("inway",billTypeParam.getString("indirection"));
		}
	}
	
	/**
	 * 是否正向入库/在途
	 * 
	 * @return
	 */
	private boolean whetherPositiveInWay() {
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtypeid");// 单据类型
		if(billType != null) {
			return (!billType.getString("number").equals("ococic_in_sys004"));
		}
		return true;
	}
	
	/**
	 * 锁定界面元素
	 */
	private void lockData() {
		//结算币种字段锁定
		this.getView().setEnable(Boolean.FALSE, new String[] { "settlecurrencyid" });
		// The bill type becomes read-only once billstatus is "B" or "C". Settlement currency is
		// always read-only here, since setCurrency derives it from the channel.
		String billstatus = (String) this.getModel().getValue("billstatus");
		if (billstatus.equals("B") || billstatus.equals("C")) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "billtypeid" });// 单据类型
		}
		//商品启用序列号时启用子分录增加行、删除行按钮
		ifDisableLockSerialNum();
	}
		
	/**
	 * 商品字段更改后所有的列置默认值。
	 * @param i
	 */
	private void setDefaultValues(int i) {
		getModel().setValue("materialid", null, i);
		getModel().setValue("unitid", null, i);
		getModel().setValue("baseunitid", null, i);
		getModel().setValue("assistunitid", null, i);
		getModel().setValue("qty", 0, i);
		getModel().setValue("baseqty", 0, i);
		getModel().setValue("assistqty", 0, i);
		getModel().setValue("serialqty", 0, i);
		getModel().setValue("serialunit", null, i);
		getModel().setValue("lotnumberid", null, i);
		getModel().setValue("lotnumber", "", i);
		getModel().setValue("producedate", null, i);
		getModel().setValue("expirydate", null, i);
		getModel().setValue("serialunit", null, i);
		getModel().setValue("serialqty", 0, i);
	}
	
	/**
	 * 更改商品后锁定字段
	 * @param rowNo
	 * @param item
	 */
	private void lockDataAfterReviseRowItemId(int rowNo,DynamicObject item) {
		if(item != null) {
			changeMaterialColumn(rowNo, item);//设置绝对商品 或者空置
			setAuxpty(rowNo, item);//设置辅助属性
			setUnit(rowNo, item);//设置单位，以及相应列
			this.getView().setEnable(false, rowNo, new String[] { "ownertype" });
			this.getView().setEnable(false, rowNo, new String[] { "keepertype" });
		}
	}
	
	/**
	 * 设置单位及相应的单位列
	 * @param rowNo
	 * @param currentItem
	 */
	private void setUnit(int rowNo,DynamicObject currentItem) {
		if(currentItem != null) {
			DynamicObject stockUnit = (DynamicObject) currentItem.get("stockunit");// 库存单位
			if(null != stockUnit) {
				this.getView().setEnable(true, rowNo, new String[] { "unitid" });//单位列设为可用 
				//设置单位
				Long stockunit4ItemPKValue = (stockUnit.getPkValue() != null ? (Long) stockUnit.getPkValue() : 0);
				getModel().setValue("unitid", stockunit4ItemPKValue, rowNo);//商品表体设置单位为商品表头默认的单位
				DynamicObject baseunit4Item = (DynamicObject) currentItem.get("baseunit");// 基本单位
				if (null == baseunit4Item) {
					//基本单位列设为可用
					this.getView().setEnable(true, rowNo, new String[] { "baseunitid" });
				} else {
					Long baseunit4ItemPkValue = (baseunit4Item.getPkValue() != null ? (Long) baseunit4Item.getPkValue() : 0);
					getModel().setValue("baseunitid", baseunit4ItemPkValue, rowNo);//基本单位列设为商品默认的基本单位
					//基本单位列设为不可用
					this.getView().setEnable(false, rowNo, new String[] { "baseunitid" });
				}
				DynamicObject assistantunit4Item = (DynamicObject) currentItem.get("assistunit");// 辅助单位
				if (null == assistantunit4Item) {
					this.getView().setEnable(true, rowNo, new String[] { "assistunitid" });
				} else {
					Long assisunit4ItemPkValue = (assistantunit4Item.getPkValue() != null ? (Long) assistantunit4Item.getPkValue(): 0);
					getModel().setValue("assistunitid", assisunit4ItemPkValue, rowNo);//辅助单位列设为商品默认的辅助单位
					this.getView().setEnable(false, rowNo, new String[] { "assistunitid" });
				}
			}
		}
	}
	
	/**
	 * 设置辅助属性
	 * @param rowNo
	 * @param currentItem
	 */
	private void setAuxpty(int rowNo,DynamicObject currentItem) {
		if(currentItem != null) {
			boolean useAuxpty = false;
			DynamicObject material = currentItem.getDynamicObject("material");
			if(material != null){
				DynamicObject bdmaterial = QueryServiceHelper.queryOne("bd_material","isuseauxpty",new QFilter[]{new QFilter("id","=",material.getPkValue())});
				if(bdmaterial != null){
					useAuxpty = bdmaterial.getBoolean("isuseauxpty");
				}
			}
			if(!useAuxpty){
				this.getView().setEnable(false, rowNo, new String[] { "auxptyid" });
			}else{
				this.getView().setEnable(true, rowNo, new String[] { "auxptyid" });
			}
		}
	}
	
	/**
	 * 设置绝对商品字段
	 * @param i
	 * @param currentItem
	 */
	private void changeMaterialColumn(int i,DynamicObject currentItem) {
		if (null != currentItem) {
			DynamicObject material4Item = (DynamicObject) currentItem.get("material");
			if(null == material4Item) {
				getModel().setValue("materialid", null, i);
				this.getView().setEnable(true, i, new String[] { "materialid" });
			}else {
				getModel().setValue("materialid", material4Item.getLong("id"), i);
				this.getView().setEnable(false, i, new String[] { "materialid" });
			}
		}
	}
	
	/**
	 * 根据入库渠道设置主页面的业务组织
	 */
	protected void setOrgAndChannel() {
		DynamicObject inChannel = (DynamicObject) this.getModel().getValue("inchannelid");
		if (null != inChannel) {
			setOrgAndChannel(inChannel);
		}

	}
	
	/**
	 * 当入库渠道发生变化时，设置内部业务组织的默认值 参数1 入库渠道
	 */
	private void setOrgAndChannel(DynamicObject inChannel) {
		// org becomes the bos_org record whose id equals the channel's sales org. It is set to
		// null when the channel has no sales org or the lookup finds nothing.
		DynamicObject org = null;
		if (null != inChannel) {
			DynamicObject saleorg = (DynamicObject) inChannel.get("saleorg");
			if (null != saleorg) {
				DynamicObject[] orgs = 
						BusinessDataServiceHelper.load(
								"bos_org", "id",
								new QFilter[]{
										new QFilter("bos_org.id", QCP.equals, saleorg.getPkValue())
										});
				if (null != orgs && orgs.length > 0) {
					org = orgs[0];
				}
			}
			this.getModel().setValue("org", org);
		}
	}

	/**
	 * 清空主界面的业务组织
	 */
	private void clearOrgAndChannel() {
		this.getModel().setValue("org", null);
	}


	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		if (StringUtils.equals("bar_save", evt.getItemKey())) {
			DynamicObject lot = (DynamicObject) this.getModel().getValue("lotnumberid");
		}

	}
	
	/**
	 * Each case reacts to one field. Several read the row from the event and then call helpers
	 * that write other fields of the same row.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
		case "warehouse":
			// The location is cleared before checkStockLocation, so a warehouse without locations,
			// or one without a default location, leaves the row with no location.
			int rowIndex = getRowIndex(e);// 获取当前行值
			//仓库变化时清空仓位设置
			clearLocationId(rowIndex);
			checkStockLocation(e);// 仓库启用仓位时，仓位可编辑并带出默认仓位
			break;
		case "inchannelid":
			// 入库渠道的更改。删除所有分录信息数据
			this.getModel().deleteEntryData("billentry");// 删除所有已录入的分录信息
			changeAllRowOwnerAndSetter();// 更改分录货权方保管方
			// 更改分录的默认仓库
			changeAllDefaultWareHouse();
			preSetSupplyChannelIdChange();
			setSaleOrg();
			clearOrgAndChannel();
			setOrgAndChannel();
			setCurrency();// 结算币种赋值
			break;
		case "itemid":
			// Order matters here. Serials and item-derived values are cleared first. The new
			// item's material, aux property and units are filled next, then the row defaults are
			// reapplied. The serial unit and quantity come last, because they read the baseqty and
			// baseunitid set by the earlier steps.
			DynamicObject newItem = (DynamicObject) e.getChangeSet()[0].getNewValue();// 获取当前值
			int rowNo = getRowIndex(e);// 获取当前行值
			clearAllSubEntryRows(rowNo);// 删除子分录数据
			setDefaultValues(rowNo);// 设置默认的分录值，除商品外
			lockDataAfterReviseRowItemId(rowNo, newItem);// 此方法实现了对字段的锁定管理
			ifDisableLockSerialNum();// 商品启用序列号时启用子分录增加行、删除行按钮
			setOwnerAndKeeper(rowNo);//设置分录货权方、保管方
			setDefaultWareHouseID(rowNo);// 分录更改商品后默认的仓库
			setStockStatusAndStockType(rowNo);// 设置库存状态和库存类型的默认值
			setSerialNumberUnitAndQty(rowNo, newItem);//设置序列号单位和数量
			break;
		case "qty":
			// The quantity is converted into base, assist and serial quantities.
			// setSerialNumberUnitAndQty then recomputes serialqty from the new baseqty, and the
			// header total is summed again. Without an item, nothing is converted.
			int i = getRowIndex(e);
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", i);
			DynamicObject item = entryRowEntity.getDynamicObject("itemid");// 商品值
			if (item != null) {
				this.afterQtyChange(e);
				setSerialNumberUnitAndQty(i, item);
				recalSumQty();// 重新计算数量
			} else {
				this.getView().showMessage(ResManager.loadKDString("请先选择商品", "StockInBillEdit_1", "occ-ococic-formplugin"));
				return;
			}
			break;
		case "unitid":
			// Same flow as "qty", but the conversion starts from the new unit; the header total is
			// not re-summed here.
			int unitRow = getRowIndex(e);
			DynamicObject unitRowEntity = this.getModel().getEntryRowEntity("billentry", unitRow);
			DynamicObject unitItem = unitRowEntity.getDynamicObject("itemid");// 商品值
			if (unitItem != null) {
				this.afterUnitChange(e);
				setSerialNumberUnitAndQty(unitRow, unitItem);
			} else {
				this.getView().showMessage(ResManager.loadKDString("请先选择商品", "StockInBillEdit_1", "occ-ococic-formplugin"));
				return;
			}
			break;
		case "serialid":
			// Read without a row index; its number is written into "serialnumber" of the event's
			// row.
			Object serialObj = getValue("serialid");
			if(null != serialObj) {
				int irow = getRowIndex(e);// 获取当前行值
				getView().getModel().setValue("serialnumber", ((DynamicObject)serialObj).getString("number"),irow);// 序列号id反填至序列号中
			}
			break;
		case "lotnumberid":
			// The picked lot's number is copied into the text field "lotnumber" of the event's
			// row.
			Object lotObj = getValue("lotnumberid");
			if (null != lotObj) {
				int ilot = getRowIndex(e);
				getView().getModel().setValue("lotnumber", ((DynamicObject)lotObj).getString("number"),ilot);// 批号id反填至批号中
			}
			break;
		case "lotnumber":// 输入批号，然后反填满批号id
			// The number is trimmed before reloadLotId reads it, so the lot lookup uses the
			// cleaned text, and setDate then uses the lot id it found.
			int lotRow = getRowIndex(e);
			relLotNumberSpace(getRowIndex(e));// 去空
			// 根据批号反确定批号id字段
			reloadLotId(lotRow);
			setDate(getRowIndex(e));//自动填充生产日期与失效日期
			break;
		case "serialnumber":
			relSnNumberSpace(getRowIndex(e));			
			break;
		case SNINPUT:
			// A scan is handled like a one-element batch: known serials are dropped, the rest are
			// merged into rows, and the field is emptied for the next scan.
			String snInput = String.valueOf(getModel().getValue(SNINPUT)).trim();
			if (StringUtils.isEmpty(snInput)) {
				break;
			}
			int currentRowIndex = getCurrentRowIndex("billentry");
			List<String> snList = new ArrayList<>();
			snList.add(snInput);
			List<String> existSnList = checkSnExist(snList);
			addSnToEntry(existSnList, snList);
			getModel().setValue(SNINPUT, "");
			break;
		default:
			break;
		}

	}
	/**
	 * Looks up the serials through CSerialHelper for the inbound channel and groups them by a key
	 * of fourteen stock dimensions. Serials already in the bill are skipped. The groups are merged
	 * into matching rows first, and the leftovers become new rows. Then references are reloaded,
	 * the view is refreshed and the header total is recomputed. An empty input list does nothing.
	 */
	private void addSnToEntry(List<String> existSnList, List<String> snList) {
		if (snList != null && !snList.isEmpty()) {
			JSONArray data = null;
			long channelId = (long) getModel().getValue("inchannelid_id");
			long billtypeid = (long) getModel().getValue("billtypeid_id");
			// For the bill type with this id, only in-stock serials are accepted. Any other bill
			// type accepts serials in on-way, channel-out-stock or return-out-stock status. If
			// none are found, a tip lists the requested numbers and nothing changes.
			if (billtypeid == 1028239792493724672L) {
				String snStatus = SnStatusEnum.INSTOCK.getValue();
				JSONObject result = CSerialHelper.getSerialDataByScanNumber(snList, channelId, snStatus);// 输入的序列号
				data = result.getJSONArray("data");
				if (data.isEmpty()) {
					getView().showTipNotification(String.format(ResManager.loadKDString("序列号:%s不存在或者非在库状态。", "StockInBillEdit_28", "occ-ococic-formplugin"), Arrays.toString(snList.toArray())));
					return;
				}
			} else {
				List<String> snStatusList = Arrays.asList(SnStatusEnum.ONWAY.getValue(),SnStatusEnum.CHANNELOUTSTOCK.getValue(),SnStatusEnum.RETURNOUTSTOCK.getValue());
				JSONObject result = CSerialHelper.getSerialDataByScanNumber(snList, channelId, snStatusList);// 输入的序列号
				data = result.getJSONArray("data");
				if (data.isEmpty()) {
					getView().showTipNotification(String.format(ResManager.loadKDString("序列号:%s不存在或者非“在途、渠道出库、退货出库”状态。", "StockInBillEdit_31", "occ-ococic-formplugin"), Arrays.toString(snList.toArray())));
					return;
				}
			}
			Map<String, List<JSONObject>> snKeyMap = new HashMap<>();
			for (JSONObject json : data.<JSONObject>toJavaList(JSONObject.class)) {// 查询到的序列号数据
				String serialno = json.getString("serialno");
				// existSnList holds the serials already in the bill's sub-grids, so a serial
				// returned by the query is never entered twice.
				if (existSnList.contains(serialno)) {// 如果已经存在则不保留
					// 已经录入的不做处理
					continue;
				}
				// The part order must stay identical to the snKey function in snMatchEntry, or no
				// serial would ever match an existing row. Dates are formatted as yyyy-MM-dd, so
				// only the calendar day takes part in the key.
				String key = String.join("_",
						json.getString("itemid"),
						json.getString("auxptyid"),
						json.getString("lotid"),
						json.getString("channelstockid"),
						json.getString("channellocationid"),
						json.getString("channelstockstatusid"),
						json.getString("channelstocktypeid"),
						json.getString("ownerid"),
						json.getString("ownertype"),
						json.getString("keeperid"),
						json.getString("keepertype"),
						json.getString("projectid"),
						formatDate(json.getDate("productdate")),
						formatDate(json.getDate("effectivedate"))
						);
				if (snKeyMap.containsKey(key) && snKeyMap.get(key) != null) {
					snKeyMap.get(key).add(json);
				} else {
					List<JSONObject> jsonList = new ArrayList<>();
					jsonList.add(json);
					snKeyMap.put(key, jsonList);
				}
			}
			// snMatchEntry removes the keys it places, and clears the whole map when it rejects
			// the batch. snAddEntry therefore creates rows only for groups no row took, and none
			// at all after a rejection.
			snMatchEntry(snKeyMap);// 序列号匹配并写入现有分录
			snAddEntry(snKeyMap);// 序列号写入新的分录
			DynamicObjectCollection billEntryEntity = getModel().getEntryEntity("billentry");
			// Reference value
			BusinessDataServiceHelper.loadRefence(
					billEntryEntity.toArray(),
					billEntryEntity.getDynamicObjectType());
			// Rows were added to the collection directly rather than through the model's row API,
			// so the model value, its entry cache and the whole view are refreshed explicitly.
			getModel().setValue("billentry", billEntryEntity);
			getModel().updateEntryCache(billEntryEntity);
			getView().updateView();
			recalSumQty();
		}

	}

	/**
	 * A null date becomes "", so a missing date still fills its part of the group key.
	 */
	private String formatDate(Date date) {
		if (date != null) {
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		}
		return "";
	}
	
	/**
	 * 序列号匹配至现有分录，优先填充进入
	 * 
	 * @param snKeyMap
	 */
	private void snMatchEntry(Map<String, List<JSONObject>> snKeyMap) {
		DynamicObjectCollection billEntryEntity = getModel().getEntryEntity("billentry");
		if (billEntryEntity != null && !billEntryEntity.isEmpty()) {
			Function<DynamicObject, String> snKey = billEntry -> String.join("_",
					billEntry.getString("itemid_id"),//商品id
					billEntry.getString("auxptyid_id"),//辅助属性	
					billEntry.getString("lotnumberid_id"),
					billEntry.getString("warehouse_id"),//仓库
					billEntry.getString("locationid_id"),
					
					billEntry.getString("stockstatus_id"),// 库存状态
					billEntry.getString("stocktype_id"),// 库存类型
					
					billEntry.getString("ownerid_id"),
					billEntry.getString("ownertype"),
					billEntry.getString("keeperid_id"),
					billEntry.getString("keepertype"),
					
					billEntry.getString("projectid_id"),
					
					formatDate(billEntry.getDate("producedate")),// 生产日期
					formatDate(billEntry.getDate("expirydate"))// 失效日期
					);
			// Every row with a source bill is checked before any row takes a serial, so a rejected
			// batch leaves all rows as they were. As below, a key joins only its first row.
			Set<String> unmatchedKeys = new HashSet<>(snKeyMap.keySet());
			// Incremented before use, so the message reports a 1-based row number.
			int rowindex = 0;
			for (DynamicObject billEntry : billEntryEntity) {
				rowindex++;
				String key = snKey.apply(billEntry);
				// Example: a sourced row with serialqty 3 already holds 2 serials, and 2 more of
				// its key arrive. 2 + 2 = 4 > 3, so the map is cleared and the tip names that row.
				// No serial is then written anywhere, not even into new rows.
				if (unmatchedKeys.remove(key) && !StringUtils.isEmpty(billEntry.getString("sourcecode"))
						&& snKeyMap.get(key).size() + billEntry.getDynamicObjectCollection("subentryentity").size()
						> billEntry.getBigDecimal("serialqty").intValue()) {
					snKeyMap.clear();
					getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录，序列号数量已超商品数量！", "StockInBillEdit_30", "occ-ococic-formplugin"), rowindex));
					return;
				}
			}
			for (DynamicObject billEntry : billEntryEntity) {
				String key = snKey.apply(billEntry);
				if (snKeyMap.containsKey(key)) {
					String srcbillnumber = billEntry.getString("sourcecode");
					BigDecimal snQty = billEntry.getBigDecimal("serialqty");// 序列号数量
					DynamicObjectCollection snEntry = billEntry.getDynamicObjectCollection("subentryentity");// 序列号子分录
					// A row that has a source bill keeps its serial quantity fixed; its count was checked
					// above.
					if (StringUtils.isEmpty(srcbillnumber)) {
						// Example: serialqty 2 plus 3 matched serials gives 5. That 5 is converted
						// from the serial unit to the base unit, and qty and assistqty are then
						// converted from that base quantity.
						snQty = snQty.add(new BigDecimal(snKeyMap.get(key).size()));// 原有的加新添加的
						billEntry.set("serialqty", snQty);// 设置数量
						long snUnitId = billEntry.getLong("serialunit_id");// 获取序列号单位
						long unitId = billEntry.getLong("unitid_id");// 单位
						long baseUnitId = billEntry.getLong("baseunitid_id");// 基本单位
						long assistUnitId = billEntry.getLong("assistunitid_id");//辅助单位
						long materialId = billEntry.getLong("materialid_id");
						// 设备数量到基础数量的数量转换
						BigDecimal baseQty = UnitConvertHelper.calculateDestQty(snQty, materialId, snUnitId, baseUnitId);
						billEntry.set("baseqty", baseQty);
						// 基础数量到数量的数量转换
						BigDecimal qty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, unitId);
						billEntry.set("qty", qty);
						// 基础数量到辅助数量的数量转换
						BigDecimal assistQty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, assistUnitId);
						billEntry.set("assistqty", assistQty);
					}
					// Every serial of the group goes into this row's sub-grid, whether or not the
					// row has a source code.
					for (JSONObject json : snKeyMap.get(key)) {// 将查询到的序列号写入序列号子分录
						DynamicObject sn = snEntry.addNew();
						sn.set("serialnumber", json.getString("serialno"));// 序列号
						sn.set("serialid_id", json.getLong("serialid"));// 序列号id
					}
					snKeyMap.remove(key);
				}
			}
		}

	}
	
	/**
	 * 序列号写入，新增分录
	 * 
	 * @param snKeyMap
	 */
	private void snAddEntry(Map<String, List<JSONObject>> snKeyMap) {
		DynamicObjectCollection billEntryEntity = getModel().getEntryEntity("billentry");// 分录实体信息
		if (!snKeyMap.isEmpty()) {
			// 取入库渠道的序列号管理方式
			DynamicObject inChannel = (DynamicObject) getModel().getValue("inchannelid");  //当前入库渠道
			String snmanager = DynamicObjectUtils.getString(inChannel, "snmanager");  //序列号管理方式
			for (Map.Entry<String, List<JSONObject>> snMapEntry : snKeyMap.entrySet()) {  //获取序列号
				List<JSONObject> jsonList = snMapEntry.getValue();
				DynamicObject billEntry = billEntryEntity.addNew();  //在分录实体新建一个对象
				billEntry.set("itemid_id", jsonList.get(0).getLong("itemid"));  //商品id
				billEntry.set("auxptyid_id", jsonList.get(0).getLong("auxptyid"));  //辅助属性
				billEntry.set("lotnumber", jsonList.get(0).getString("lotnum"));  //批号
				billEntry.set("lotnumberid_id", jsonList.get(0).getLong("lotid"));  //获取批号id
				
				billEntry.set("warehouse_id", jsonList.get(0).getLong("channelstockid"));  //获取序列号里面仓库的id，逻辑仓库
	
				billEntry.set("locationid_id", jsonList.get(0).getLong("channellocationid"));  //获取序列号里面的仓位id
				
				billEntry.set("stockstatus_id", jsonList.get(0).getLong("channelstockstatusid"));
				billEntry.set("stocktype_id", jsonList.get(0).getLong("channelstocktypeid"));
				
				billEntry.set("ownerid_id", jsonList.get(0).getLong("ownerid"));
				billEntry.set("ownertype", jsonList.get(0).getString("ownertype"));
				billEntry.set("keeperid_id", jsonList.get(0).getLong("keeperid"));
				billEntry.set("keepertype", jsonList.get(0).getString("keepertype"));
				
				billEntry.set("projectid_id", jsonList.get(0).getLong("projectid"));
				
				billEntry.set("producedate", jsonList.get(0).getDate("productdate"));// 生产日期
				billEntry.set("expirydate", jsonList.get(0).getDate("effectivedate"));// 失效日期
				
				long materialId = jsonList.get(0).getLong("material");
				billEntry.set("materialid_id",materialId );
				
				BigDecimal snQty = new BigDecimal(jsonList.size());
				long snUnitId = jsonList.get(0).getLong("serialunit");
				long unitId = jsonList.get(0).getLong("stockunit");
				long baseUnitId = jsonList.get(0).getLong("baseunit");
				long assistUnitId = jsonList.get(0).getLong("assistunit");
				
				billEntry.set("serialunit_id", snUnitId);
				billEntry.set("unitid_id", unitId);
				billEntry.set("assistunitid_id", assistUnitId);
				billEntry.set("baseunitid_id", baseUnitId);
				
				//设备数量到基础数量的数量转换
				BigDecimal baseQty = UnitConvertHelper.calculateDestQty(snQty, materialId, snUnitId, baseUnitId);
				billEntry.set("baseqty", baseQty);
				//基础数量到数量的数量转换
				BigDecimal qty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, unitId);
				billEntry.set("qty", qty);
				//基础数量到辅助数量的数量转换
				BigDecimal assistQty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, assistUnitId);
				billEntry.set("assistqty", assistQty);
				
				// 序列号管理方式为A时写入序列号数量和序列号子分录
				DynamicObjectCollection snEntry = billEntry.getDynamicObjectCollection("subentryentity");
				if (snmanager.equals("A")) {
					//序列号数量
					billEntry.set("serialqty", snQty);
					
					for (JSONObject json : jsonList) {
						DynamicObject sn = snEntry.addNew();
						sn.set("serialnumber", json.getString("serialno"));// 序列号
						sn.set("serialid_id", json.getLong("serialid"));// 序列号id
					}
				}
			}
		}

	}
		
	/**
	 * 校验输入的序列号是否重复
	 * 
	 * @param snList
	 * @return existSnList用于返回已经在分录子实体的序列号
	 */
	private List<String> checkSnExist(List<String> snList) {
		List<String> existSnList = new ArrayList<>();
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
		if (!CollectionUtils.isEmpty(entryEntity)) {  //分录实体非空
			for (DynamicObject rowEntry : entryEntity) {  //用分录中已有的序列号筛选将录入的序列号
				DynamicObjectCollection subEntryList = rowEntry.getDynamicObjectCollection("subentryentity");//序列号子分录
				if (subEntryList != null && !subEntryList.isEmpty()) {
					for (DynamicObject subEntry : subEntryList) {
						String snnum = subEntry.getString("serialnumber");//子分录的序列号
						existSnList.add(snnum);
						// List.remove(Object) drops only the first occurrence, so a serial given
						// twice in one batch keeps one copy.
						if (!StringUtils.isEmpty(snnum) && snList.contains(snnum)) {//当添加的序列号中包含，已存的序列号
							snList.remove(snnum);//移除，只保留新加入的序列号
						}
					}
				}
			}
		}
		return existSnList;
	}
	
	/**
	 * 根据批号填充生产日期与失效日期
	 * 
	 * @param row
	 */
	private void setDate(int row) {
		DynamicObject lotObj = (DynamicObject)this.getValue("lotnumberid", row);
		if (lotObj != null) {
			long lotNumberId = (long) lotObj.getPkValue();
			DynamicObject lot = BusinessDataServiceHelper.loadSingle("ococic_lot", "entryid,productdate,expiredate", new QFilter[] { new QFilter("id", "=", lotNumberId) });
			DynamicObjectCollection lotDate = (DynamicObjectCollection) lot.get("ococic_lotdate");
			if (lotDate.size() > 0) {
				this.setValue("producedate", lotDate.get(0).get("productdate"), row);
				this.setValue("expirydate", lotDate.get(0).get("expiredate"), row);
			}else {
				this.setValue("producedate", null, row);
				this.setValue("expirydate", null, row);
			}
		}
	}
	
	/**
	 * Clears the lot id and then resolves it again from the typed number, the row's item and, if
	 * set, its aux property. A match that is disabled ("0") shows a message and leaves the lot id
	 * empty. With no match the lot id is set to null, and with no item it stays cleared.
	 */
	private void reloadLotId(int row) {
		this.getView().getModel().setItemValueByID("lotnumberid", null, row);
		DynamicObject item = (DynamicObject) this.getModel().getEntryRowEntity("billentry", row).get("itemid");// 商品ID
		if(item == null) {
			return;
		}
		long itemId = item.getLong("id");//商品id
		DynamicObject auxpty = (DynamicObject) this.getModel().getEntryRowEntity("billentry", row).get("auxptyid");//辅助属性
		QFilter auxptyFilter = null;
		if(null != auxpty) {
			Long  auxptyId = (Long)auxpty.getPkValue();
			auxptyFilter = new QFilter("auxptyid", QCP.equals, auxptyId);// 辅助属性
		}
		
		String number = (String)this.getModel().getEntryRowEntity("billentry", row).get("lotnumber");// 批号
		if (number != null) {
			QFilter itemidFilter = new QFilter("itemid", "=", itemId);// 商品id
			QFilter numberFilter = new QFilter("number", QCP.equals, number);// 批号
			// 查询数据
					// 实体名称，字段，filter
					DynamicObject[] result = BusinessDataServiceHelper.load(
							"ococic_lot", 
							"id,enable",
							new QFilter[]{
									itemidFilter,
									auxptyFilter,
									numberFilter
								});
			if(null != result && result.length > 0) {
				if(result[0].getString("enable").equals("0")) {
					this.getView().showMessage(String.format(ResManager.loadKDString("商品%1$s的批号%2$s被禁用，请先启用此批号", "StockInBillEdit_27", "occ-ococic-formplugin"),item.getString("number"),number));
					return;
				}
				this.getView().getModel().setValue("lotnumberid", result[0].getLong("id"), row);

			} else {
				this.getView().getModel().setValue("lotnumberid", null, row);

			}
		}
	}
	
	/**
	 * 批次去空
	 * 
	 * @param row
	 */
	private void relLotNumberSpace(int row) {
		// Runs before reloadLotId, so the lot lookup never sees surrounding spaces.
		DynamicObject rowEntry = this.getModel().getEntryRowEntity("billentry", row);
		String lotNumber = rowEntry.getString("lotnumber");
		if (lotNumber != null) {
			lotNumber = lotNumber.replaceAll("　", " ").trim();// 全角空格转半角并去掉首尾空格
			this.setValue("lotnumber", lotNumber, row, false);
		}
	}
	
	/**
	 * 序列号去空
	 * 
	 * @param row
	 */
	private void relSnNumberSpace(int row) {
		// The event's row index is used to address the serial sub-grid, and the trimmed value is
		// written back at that index.
		DynamicObject subEntry = this.getModel().getEntryRowEntity("subentryentity", row);
		String fieldValue = subEntry.getString("serialnumber");
		if (fieldValue != null) {
			fieldValue = fieldValue.replaceAll("　", " ").trim();// 全角空格转半角并去掉首尾空格
			this.setValue("serialnumber", fieldValue, row, false);
		}
	}
	
	/**
	 * 商品修改，清空相应的子分录行
	 * @param i
	 */
	private void clearAllSubEntryRows(int i) {
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", i);
		DynamicObjectCollection subEntries = entryRowEntity.getDynamicObjectCollection("subentryentity");
		int rowCount = subEntries.getRowCount();
		if(rowCount > 0) {
			int[] rows = new int[rowCount];
			for (int j = 0; j < rowCount; j++) {
				rows[j] = j;
			}
			this.getModel().deleteEntryRows("subentryentity",  rows);
		}
	}
	
	/**
	 * 序列号单位、数量更新
	 * @param i
	 * @param itemObject
	 */
	private void setSerialNumberUnitAndQty(int i,DynamicObject itemObject) {
		//设置默认序列号单位及序列号数量
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", i);
		if(itemObject == null) {
			return;
		}
		if (itemObject.getBoolean("enableserial")) {
			DynamicObject serialUnit = (DynamicObject) itemObject.get("serialunit");// 序列号单位
			if (null != serialUnit) {
				getModel().setValue("serialunit", serialUnit.getPkValue(), i);// 序列号单位
				Long serialUnitId = (Long) serialUnit.getPkValue();
				DynamicObject material = entryRowEntity.getDynamicObject("materialid");
				Long materialId = (material != null ? (Long) material.getPkValue() : 0l);
				BigDecimal baseQty = entryRowEntity.getBigDecimal("baseqty");//基本数量
				// An over-limit baseqty stops before any conversion. A null baseqty counts as
				// zero.
				if (baseQty != null && MAX_QTY.compareTo(baseQty) < 0) {
					this.getView().showMessage(ResManager.loadKDString("数量超出精度限制，请确认", "StockInBillEdit_20", "occ-ococic-formplugin"));
					return;
				}
				if(null == baseQty) {
					baseQty=BigDecimal.ZERO;
				}
				DynamicObject baseUnit = entryRowEntity.getDynamicObject("baseunitid");
				// A missing base unit or material is passed to the converter as 0.
				Long baseUnitId = (baseUnit != null ? ((Long) baseUnit.getPkValue()).longValue() : 0);
				BigDecimal serialQty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, serialUnitId);
				if (MAX_QTY.compareTo(serialQty) < 0) {
					this.getView().showMessage(ResManager.loadKDString("序列号数量超出精度限制，请确认", "StockInBillEdit_21", "occ-ococic-formplugin"));
					return;
				}
				this.setRowValue("serialqty", serialQty, i);
			} else {
				//默认为空
				getModel().setValue("serialunit", null, i);
				getModel().setValue("serialqty", 0, i);
				this.setUnEnable(i, new String[] { "serialunit", "serialqty" });
			}
		}
	}

	
	/**
	 * 仓库启用仓位,初始化表单后检查仓位
	 */
	private void checkStockLocationAfterBind() {
		int entryRowCount = getModel().getEntryRowCount("billentry");// 分录列表
		for(int i = 0 ;i<entryRowCount;i++) {
			DynamicObject warehouse = (DynamicObject) this.getModel().getEntryRowEntity("billentry", i).get("warehouse");
			if (warehouse != null) {// 仓库不为空
				boolean enablelocation = warehouse.getBoolean("enablelocation");
				if (enablelocation) {
					this.getView().setEnable(true, i, new String[] { "locationid" });
				}else {
					this.getView().setEnable(false,i, new String[] { "locationid" });
				}
			}
		}
	}
	
	/**
	 * 仓库启用仓位
	 */
	private void checkStockLocation(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject newStock = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (null != newStock) {
			boolean enableLocation = newStock.getBoolean("enablelocation");
			this.getView().setEnable(enableLocation, rowIndex, new String[] { "locationid" });
			if (enableLocation) {// 启用仓位时带出默认仓位
				DynamicObject defaultLocation = BusinessDataServiceHelper.loadSingle("ococic_location", "id",
						new QFilter[] {
								
								new QFilter("warehouseid", QCP.equals, newStock.getPkValue()),
								new QFilter("isdefault", QCP.equals, true),
								new QFilter("enable", QCP.equals, Enable.ENABLE.toString())
								
								});
				if (null != defaultLocation) {
					this.getModel().setValue("locationid",defaultLocation.getPkValue(), rowIndex);
				}
			}
		}
	}
	
	/**
	 * 设置结算币种
	 */
	protected void setCurrency() {
		DynamicObject inChannel = getInChannelObject();// 入库渠道
		if (inChannel != null) {
			DynamicObject currency = inChannel.getDynamicObject("currency");// 币种
			this.getModel().setValue("settlecurrencyid",currency.getPkValue());
			this.getView().setEnable(Boolean.FALSE, new String[] { "settlecurrencyid" });
		}else {
			this.getModel().setValue("settlecurrencyid",null);
		}
	}
	
	
	/**
	 * 仓库字段发生更改后，紧跟着就要更改仓位字段，将仓位字段置空
	 * 
	 */
	private void clearLocationId(int rowIndex) {
		// Called from the warehouse change before checkStockLocation, so a location from the
		// previous warehouse never survives.
		this.getModel().setValue("locationid",null, rowIndex);
	}
	
	/**
	 * 入库类型为默认的普通
	 */
	private void changeIntypeValue() {
		// Sets the stock-in type to "1" on every new bill.
		this.getModel().setValue("intype","1");
	}
	/**
	 * 单据类型更改，供货渠道赋值 调入单据设置供货渠道
	 */
	private void preSetSupplyChannelIdChange() {
		this.getModel().setValue("supplychannelid", null);
		if (getInChannelObject() == null) {
			return;
		}
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtypeid");
		if (null != billType) {
			String billTypeNumber = billType.getString("number");
			if ("ococic_in_sys009".equals(billTypeNumber)) {
				List<Long> ids = getSaleChannelsFromOcdbdChannelAuthorize();
				if (ids.size() == 0) {
					return;
				}
				DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel", "id",
						new QFilter[] { new QFilter("id", "in", ids), new QFilter("enable", QCP.equals, Enable.ENABLE.toString())});
				if (null != result && 0 < result.length) {
					this.getModel().setValue("supplychannelid", result[0].getLong("id"));
				}
			} 
		}
	}
	
	/**
	 * 根据渠道授权选择一个销售组织赋值
	 */
	private void setSaleOrg() {
		this.getModel().setValue("saleorg", null);
		if (getInChannelObject() == null) {
			return;
		}
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtypeid");
		if (null != billType) {
			String billTypeNumber = billType.getString("number");
			if (!"ococic_in_sys009".equals(billTypeNumber)) { // 根据渠道授权表设置销售组织，如果不是调选单据类型的话。
				List<Long> ids = getSaleOrgsFromOcdbdChannelAuthorize();
				if (ids.size() > 0) {
					this.getModel().setValue("saleorg", ids.get(0));
				}
			} 
		}
	}

	/**
	 * 分录数量发生更改，基本数量，辅助数量，序列号数量都要发生更改。 及时更改各个数据。
	 * 
	 * @param e
	 */
	private void afterQtyChange(PropertyChangedArgs e) {

		int rowIndex = getRowIndex(e);
		DynamicObject rowEntry = this.getModel().getEntryRowEntity("billentry", rowIndex);// 获取当前分录所处的行
		if (rowEntry == null) {
			return;
		}
		setALLQTYZERO(rowIndex);
		
		ChangeData[] changeDatas = e.getChangeSet();
		if (changeDatas != null && changeDatas.length > 0) {
			BigDecimal qty = (BigDecimal) changeDatas[0].getNewValue();
			// 先将基本数量和辅助数量按照比率计算出来
			DynamicObject material = rowEntry.getDynamicObject("materialid");
			long materielId = 0l;
			if (material != null && material.getPkValue() != null) {
				materielId = (Long) material.getPkValue();
			}

			long srcUnitId = 0l;
			DynamicObject unit = rowEntry.getDynamicObject("unitid");
			if(unit != null){
				srcUnitId = ((Long) unit.getPkValue()).longValue();
			}
			
			DynamicObject baseunit = rowEntry.getDynamicObject("baseunitid");//基本单位
			long baseUnitId = 0l;
			BigDecimal baseQty = BigDecimal.ZERO;
			if (null != baseunit) {
				baseUnitId = ((Long) baseunit.getPkValue()).longValue();
				baseQty = UnitConvertHelper.calculateDestQty(qty, materielId, srcUnitId, baseUnitId);
				if(MAX_QTY.compareTo(baseQty) < 0) {
					this.getView().showMessage(ResManager.loadKDString("数量超出精度限制，请确认", "StockInBillEdit_20", "occ-ococic-formplugin"));
					return;
				}
				this.setRowValue("baseqty", baseQty, rowIndex);
			}
			
			DynamicObject auxunit = rowEntry.getDynamicObject("assistunitid");//辅助单位
			if(null != auxunit) {
				long assistantUnitId = ((Long) auxunit.getPkValue()).longValue();
				BigDecimal assistantQty = UnitConvertHelper.calculateDestQty(qty, materielId, srcUnitId, assistantUnitId);
				if(MAX_QTY.compareTo(assistantQty) < 0) {
					this.getView().showMessage(ResManager.loadKDString("辅助数量超出精度限制，请确认", "StockInBillEdit_22", "occ-ococic-formplugin"));
					return;
				}
				this.setRowValue("assistqty", assistantQty, rowIndex);
			}
			
			//序列号单位不为空的话，序列号数量根据序列号单位重新计算
			DynamicObject serialUnit = rowEntry.getDynamicObject("serialunit");
			if(null != serialUnit) {
				long serialUnitId = ((Long)serialUnit.getPkValue()).longValue();
				// 基础数量到设备单位的数量转换
				BigDecimal serialQty = UnitConvertHelper.calculateDestQty(baseQty, materielId, baseUnitId, serialUnitId);
				// 数量超出范围不允许录入
				if( MAX_QTY.compareTo(serialQty) < 0) {
					this.getView().showMessage(ResManager.loadKDString("序列号数量超出精度限制，请确认", "StockInBillEdit_21", "occ-ococic-formplugin"));
					return;
				}
				setRowValue("serialqty", serialQty, rowIndex);
			}
			
		} else {
			return;
		}
		
	}

	/**
	 * 更改单位后重新计算相应的数量字段
	 * 
	 * @param e
	 */
	private void afterUnitChange(PropertyChangedArgs e) {
		int rowIndex = getRowIndex(e);
		DynamicObject rowEntry = this.getModel().getEntryRowEntity("billentry", rowIndex);// 获取当前分录所处的行
		if (rowEntry == null) {
			return;
		}
		setALLQTYZERO(rowIndex);
		ChangeData[] changeDatas = e.getChangeSet();
		if (changeDatas != null && changeDatas.length > 0) {
			long srcUnitId = 0L;
			DynamicObject unit = (DynamicObject) changeDatas[0].getNewValue();
			if(unit != null) {
				srcUnitId = ((Long) unit.getPkValue()).longValue();
			}
			
			BigDecimal qty = rowEntry.getBigDecimal("qty");// 数量
			DynamicObject material = rowEntry.getDynamicObject("materialid");
			long materielId = 0l;
			if (material != null && material.getPkValue() != null) {
				materielId = (Long) material.getPkValue();
			}

			DynamicObject baseunit = rowEntry.getDynamicObject("baseunitid");//基本单位
			long baseUnitId = 0l;
			BigDecimal baseQty = BigDecimal.ZERO;
			if (null != baseunit) {
				baseUnitId = ((Long) baseunit.getPkValue()).longValue();
				baseQty = UnitConvertHelper.calculateDestQty(qty, materielId, srcUnitId, baseUnitId);
				if(MAX_QTY.compareTo(baseQty) < 0) {
					this.getView().showMessage(ResManager.loadKDString("数量超出精度限制，请确认", "StockInBillEdit_20", "occ-ococic-formplugin"));
					return;
				}
				this.setRowValue("baseqty", baseQty, rowIndex);
			}
			
			DynamicObject auxunit = rowEntry.getDynamicObject("assistunitid");//辅助单位
			if(null != auxunit) {
				long assistantUnitId = ((Long) auxunit.getPkValue()).longValue();
				BigDecimal assistantQty = UnitConvertHelper.calculateDestQty(qty, materielId, srcUnitId, assistantUnitId);
				if(MAX_QTY.compareTo(assistantQty) < 0) {
					this.getView().showMessage(ResManager.loadKDString("辅助数量超出精度限制，请确认", "StockInBillEdit_22", "occ-ococic-formplugin"));
					return;
				}
				this.setRowValue("assistqty", assistantQty, rowIndex);
			}
			
			//序列号单位不为空的话，序列号数量根据序列号单位重新计算
			DynamicObject serialUnit = rowEntry.getDynamicObject("serialunit");
			if(null != serialUnit) {
				long serialUnitId = ((Long)serialUnit.getPkValue()).longValue();
				// 基础数量到设备单位的数量转换
				BigDecimal serialQty = UnitConvertHelper.calculateDestQty(baseQty, materielId, baseUnitId, serialUnitId);
				// 数量超出范围不允许录入
				if( MAX_QTY.compareTo(serialQty) < 0) {
					this.getView().showMessage(ResManager.loadKDString("序列号数量超出精度限制，请确认", "StockInBillEdit_21", "occ-ococic-formplugin"));
					return;
				}
				setRowValue("serialqty", serialQty, rowIndex);
			}
			
		} else {
			return;
		}
	}
	
	/**
	 * 入库明细行 序列号字段锁定管理
	 * @param ea
	 */
	private void ifDisableLockSerialNumberColumn(BeforeDoOperationEventArgs ea) {
		if(1 > getModel().getEntryRowCount("billentry")) {
			this.getView().showMessage(ResManager.loadKDString("请先添加商品信息。", "StockInBillEdit_23", "occ-ococic-formplugin"));
			return;
		}
		int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("billentry");// 当前分录行
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", entryCurrentRowIndex);// 获取当前分录所处的行
		DynamicObject item = entryRowEntity.getDynamicObject("itemid");
		if (null != item) {
			boolean enableserial = item.getBoolean("enableserial");
			if (!enableserial) {
				ea.setCancel(true);
				this.getView().showMessage(ResManager.loadKDString("商品未启用序列号管理，不允许录入序列号。", "StockInBillEdit_24", "occ-ococic-formplugin"));
			}
		}else {
			ea.setCancel(true);
			this.getView().showMessage(ResManager.loadKDString("请先选择商品。", "StockInBillEdit_10", "occ-ococic-formplugin"));
		}
	}
	
	/**
	 * True when the bill has no rows; newsubentry is refused then.
	 */
	private boolean isEmptyEntry() {
		return 1 > getModel().getEntryRowCount("billentry");
	}

	/**
	 * 当前分录商品启用序列号时，启用子分录增加行、删除行按钮。
	 */
	private void ifDisableLockSerialNum() {
		int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("billentry");// 当前分录行
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billentry", entryCurrentRowIndex);// 获取当前分录所处的行
		if (null != entryRowEntity) {
			DynamicObject item = entryRowEntity.getDynamicObject("itemid");
			if (null != item) {
				boolean enableserial = item.getBoolean("enableserial");
				if (enableserial) {
					this.getView().setEnable(true, new String[] { "sn_addrow" });
					this.getView().setEnable(true, new String[] { "sn_deleterow" });
				}
			}
		}
	}
	
	/**
	 * 渠道更改后，一键更改所有行的货权方及保管方
	 */
	private void changeAllRowOwnerAndSetter() {
		int entryRowCount = getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			setOwnerAndKeeper(i);
		}
	}
	
	/**
	 * 入库渠道更改后，一键更改所有行的默认仓库
	 */
	private void changeAllDefaultWareHouse() {
		int entryRowCount = getModel().getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
				setDefaultWareHouseID(i);
		}
	}
	
	/**
	 * The header total is recomputed after any bill row is deleted; deletions in the serial
	 * sub-grid do not reach this case.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		switch (entryName) {
		case "billentry":
			recalSumQty();
			break;
		default:
			break;
		}
	}

	/**
	 * Rejects the import when a row names a warehouse that uses locations but gives no location.
	 * The message is attached to that row, and afterImportData is not fired for it.
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		Map<String, Object> sourceDataMap = e.getSourceData();

		JSONArray billentries = (JSONArray) sourceDataMap.get("billentry");
		int size = billentries.size();
		Map<String, Long> stockMap = getStokMap(sourceDataMap);
		for (int i = 0; i < size; i++) {
			String stockNumber = (String) ((JSONObject) billentries.get(i)).getJSONObject("warehouse").get("number");
			if (stockMap.containsKey(stockNumber)) {
				JSONObject locationObject = ((JSONObject) billentries.get(i)).getJSONObject("locationid");
				if (locationObject == null) {
					e.setCancel(true);
					List<String> msgList = new ArrayList<>(1);
					msgList.add(ResManager.loadKDString("仓库启用仓位，仓位不存在，请修改.", "StockInBillEdit_25", "occ-ococic-formplugin"));
					e.setCancelMessages(i, 0, msgList);
					e.setFireAfterImportData(false);
				}
			}
		}

	}

	/**
	 * 获取导入数据中启用仓位的仓库map
	 * 
	 * @param data
	 */
	private Map<String, Long> getStokMap(Map<String, Object> data) {
		JSONArray billentries = (JSONArray) data.get("billentry");
		int size = billentries.size();
		HashSet<String> stockNumbers = new HashSet<>(10);// 导入的仓库编码
		for (int i = 0; i < size; i++) {
			String stockNumber = (String) ((JSONObject) billentries.get(i)).getJSONObject("warehouse").get("number");
			stockNumbers.add(stockNumber);
		}
		QFilter allstockFilter = new QFilter("number", "in", stockNumbers);
		DynamicObjectCollection stockCollection = QueryServiceHelper.query("ococic_warehouse", "id,number,enablelocation",// 渠道基础资料库存业务字段
				allstockFilter.toArray());
		Map<String, Long> stockMap = new HashMap<>(10);
		if (stockCollection != null && stockCollection.size() > 0) {
			for (int i = 0; i < stockCollection.size(); i++) {
				if (stockCollection.get(i).getBoolean("enablelocation"))
					stockMap.put(stockCollection.get(i).getString("number"), stockCollection.get(i).getLong("id"));
			}
		}
		return stockMap;
	}

	/**
	 * For each imported row whose warehouse uses locations, the first enabled default location is
	 * filled in, if one exists, before the header total is recomputed.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		DynamicObjectCollection entriesCol = getModel().getEntryEntity("billentry");// 分录数据
		for (int i = 0; i < entriesCol.size(); i++) {
			DynamicObject warehouse = getF7Value("warehouse", i);
			if (null != warehouse) {
				boolean enableLocation = warehouse.getBoolean("enablelocation");
				if (enableLocation) {
					QFilter qFilter = new QFilter("warehouseid", "=", warehouse.getPkValue());
					qFilter = qFilter.and("isdefault", "=", Boolean.TRUE);
					qFilter = qFilter.and("enable", "=", Enable.ENABLE.toString());
					List<Object> locationIdList = QueryServiceHelper.queryPrimaryKeys("ococic_location", qFilter.toArray(), "", 1);
					if (!CollectionUtils.isEmpty(locationIdList)) {
						this.setValue("locationid", locationIdList.get(0), i);
					}
				}
			}
		}
		recalSumQty();// 重新计算数量
	}

	/**
	 * 重新计算数量
	 */
	private void recalSumQty() {
		BigDecimal sumqty = BigDecimal.ZERO;
		DynamicObjectCollection entity = getModel().getEntryEntity("billentry");
		for (DynamicObject entry : entity) {
			BigDecimal qty = entry.getBigDecimal("qty");
			sumqty = sumqty.add(qty);
		}
		this.setValue("sumqty", sumqty);
	}

	/**
	 * Overwrites the header from the custom parameters, sets a fixed localized comment, and
	 * replaces all rows with one row built from the same parameters. Production and expiry dates
	 * are parsed from their string form, and references are loaded so the row shows full base-data
	 * objects before the grid is redrawn.
	 */
	private void updateBillValuesForStockIn(Map<String, Object> customParams) {
		getModel().setValue("inchannelid", customParams.get("inchannelid"));
		getModel().setValue("billtypeid", customParams.get("billtypeid"));
		getModel().setValue("org", customParams.get("org"));
		getModel().setValue("settlecurrencyid", customParams.get("settlecurrencyid"));
		getModel().setValue("saleorg", customParams.get("saleorg"));
		getModel().setValue("comment",ResManager.loadKDString("库存入库", "StockInBillEdit_26", "occ-ococic-formplugin"));
		getModel().setValue("sumqty", customParams.get("sumqty"));
		
		DynamicObjectCollection entries = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
		entries.clear();
		DynamicObject newEntry = entries.addNew();
		newEntry.set("itemid_id", customParams.get("itemid"));
		newEntry.set("materialid_id", customParams.get("materialid"));
		newEntry.set("unitid_id", customParams.get("unitid"));
		newEntry.set("auxptyid_id", customParams.get("auxptyid"));
		newEntry.set("lotnumber", customParams.get("lotnumber"));
		newEntry.set("lotnumberid_id", customParams.get("lotnumberid"));
		newEntry.set("projectid_id", customParams.get("projectid"));

		//时间
		if(customParams.get("producedate") != null){
			newEntry.set("producedate", DateUtil.getDateFormat(customParams.get("producedate").toString()));
		}
		if(customParams.get("expirydate") != null){
			newEntry.set("expirydate", DateUtil.getDateFormat(customParams.get("expirydate").toString()));
		}

		//单位与数量	
		newEntry.set("unitid_id", customParams.get("unitid"));
		//数量
		newEntry.set("qty", customParams.get("qty"));
		// 基础单位与基础数量
		newEntry.set("baseunitid_id", customParams.get("baseunitid"));
		newEntry.set("baseqty", customParams.get("baseqty"));
		// 辅助单位与辅助数量
		newEntry.set("assistunitid_id", customParams.get("assistunitid"));
		newEntry.set("assistqty", customParams.get("assistqty"));
		
		//仓库/仓位
		newEntry.set("warehouse_id", customParams.get("warehouse"));
		newEntry.set("locationid_id", customParams.get("locationid"));
		
		//库存状态与类型
		newEntry.set("stockstatus_id", customParams.get("stockstatus"));
		newEntry.set("stocktype_id", customParams.get("stocktype"));
		
		//货权方与保管方
		newEntry.set("ownertype", customParams.get("ownertype"));
		newEntry.set("ownerid_id", customParams.get("ownerid"));
		newEntry.set("keepertype", customParams.get("keepertype"));
		newEntry.set("keeperid_id", customParams.get("keeperid"));
		newEntry.set("serialunit_id", customParams.get("serialunit"));
		newEntry.set("serialqty", customParams.get("serialqty"));

		newEntry.set("unitid_id", customParams.get("unitid"));
		newEntry.set("qty", customParams.get("qty"));
		
		BusinessDataServiceHelper.loadRefence(entries.toArray(),entries.getDynamicObjectType());
		// 刷新视图加载数据
		this.getView().updateView("billentry");
	}
}
