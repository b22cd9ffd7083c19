/*
 * Runs the edit form of a channel outbound bill. It fills header defaults (out channel, sales org,
 * currency, out direction) and row defaults (owner, keeper, warehouse, location, material, units).
 * It keeps each row's outbound, base, auxiliary and serial quantities in step through unit
 * conversion and totals the outbound quantity into sumqty. Serial numbers arrive by single scan,
 * batch dialog or F7 pick; scanned numbers are looked up, grouped by a stock-attribute key, and
 * then either attached to matching rows or turned into new rows. F7 lists are narrowed by filters
 * built from the current header and row. A page-cache flag "ispush", set on new bills whose first
 * row came from a sales order, makes toolbar clicks run their operation directly, and bill status
 * decides which save and serial controls are usable.
 */
package kd.occ.ococic.formplugin.stockoutPlugins;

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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.SnStatusEnum;
import kd.occ.ocbase.common.helper.CSerialHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockParamVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockResultVO;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

/**
 * 渠道出库单-edit
 */
public class StockOutBillEdit extends OcbaseBasePlugin implements BeforeF7SelectListener {
	/**
	 * Upper bound tested against each computed base quantity in afterQtyChange and
	 * afterUnitChange: twelve integer digits and nine decimals. When a base quantity is larger, a
	 * message is shown and the remaining conversions for that row stop, so the row keeps its
	 * earlier base, auxiliary and serial quantities.
	 */
	private BigDecimal MAX_QTY = new BigDecimal("999999999999.999999999");

	/**
	 * Toolbar and serial-input control keys whose visibility and enablement follow bill status in
	 * afterLoadData and afterDoOperation; save, submit and snreinsert toggle the same set, so a
	 * key added here must be handled in each of those places.
	 */
	private final static String BAR_SAVE = "bar_save";
	private final static String BAR_AUDIT = "bar_audit";
	/**
	 * Serves both as a clickable control key in click() and as the close-callback action id, which
	 * is how closedCallBack knows the returned data is an array of serial numbers.
	 */
	private final static String SNBATCHINPUT = "snbatchinput";
	private final static String SNINPUT = "sninput";
	private final static String SN_ADDROW = "sn_addrow";
	private final static String SN_DELETEROW = "sn_deleterow";
	private final static String SNREINSERT = "snreinsert";

	/**
	 * When this form was opened from a list view, puts the custom parameter isfromb2bbillclose =
	 * true on that list's show parameter before closing, so the list can read that this bill form
	 * has been closed.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);

		/*
		 * 是否从b2b枭出库单界面关闭销售出库单的标志位
		 */
		IFormView formView = this.getView().getParentView();
		if (formView instanceof ListView) {
			ListView lstFormView = (ListView) this.getView().getParentView();
			// 自定义变量1是否从b2b枭出库单界面关闭销售出库单的标志位，false：否
			lstFormView.getFormShowParameter().setCustomParam("isfromb2bbillclose", true);
		}
	}

	/**
	 * Clicks on lotnumber, serialnumber and the batch-input button are routed to click(). This
	 * plugin is also the F7 listener for nine fields, whose events go to beforeF7Select; fields
	 * there without a case of their own fall to the default branch.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "lotnumber" });
		addClickListeners(new String[] { "serialnumber" });
		addClickListeners(new String[] { "snbatchinput" });
		addF7Listener(this, new String[] { "outchannelid", "orderchannelid", "stockid", "stockaddrid", "unitid",
				"serialid", "itemid", "materielid" ,"lotid"});

	}

	/**
	 * A submitted bill opens with save hidden and disabled and every serial input control, plus
	 * the serial subentry, locked. Only the snreinsert operation reopens them, in
	 * afterDoOperation.
	 */
	public void afterLoadData(EventObject e) {
		if (Status.SUBMITED.toString().equals((String) getModel().getValue("billstatus"))) {
			this.getView().setVisible(false, new String[] { BAR_SAVE });
			this.getView().setEnable(false,
					new String[] { BAR_SAVE, SNINPUT, SNBATCHINPUT, SN_ADDROW, SN_DELETEROW });
			this.getView().setEnable(false, new String[] { "chnloutbill_sn" });
		}

		super.afterLoadData(e);
	}

	/**
	 * Runs on every data bind: it marks pushed new bills, locks fields derived from the out
	 * channel, reapplies per-row enable states and sets whether the order channel is required.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// ispush is written only for new bills whose first row's source entity is
		// ocbsoc_saleorder; beforeItemClick then turns every toolbar click into a direct operation
		// call.
		if (this.isAddNew()) {
			DynamicObjectCollection entry = this.getModel().getEntryEntity("billentry");
			if (entry != null && !entry.isEmpty()
					&& "ocbsoc_saleorder".equals(entry.get(0).getString("srcbillentity"))) {
				this.getView().getPageCache().put("ispush", "true");
			}
		}

		// org and currencyid are filled from the out channel by setSaleOrgAndChannel and
		// setCurrencyByOutChannel, so the user cannot edit them.
		getView().setEnable(Boolean.FALSE, new String[] { "org" });
		getView().setEnable(Boolean.FALSE, new String[] { "currencyid" });
		// Enablement of the aux property and location columns is set per row and is derived from
		// each row's item and warehouse, so it is recomputed here for all existing rows.
		setRowLockProperties();

		// 第一条分录上是b2b的销售订单，渠道、单据类型和出库日期不能编辑
		DynamicObjectCollection billEntry = this.getModel().getEntryEntity("billentry");
		// Unlike the ispush check above, this applies to saved bills too: any bill whose first row
		// came from a sales order keeps its channels, bill type and out date locked.
		if (billEntry != null && !billEntry.isEmpty()
				&& "ocbsoc_saleorder".equals(billEntry.get(0).getString("srcbillentity"))) {
			this.getView().setEnable(false,
					new String[] { "outchannelid", "orderchannelid", "billtypeid", "outdate" });
		}

		// 单据类型id
		DynamicObject billtype = this.getModel().getDataEntity(true).getDynamicObject("billtypeid");
		long billtypeid = DynamicObjectUtils.getPkValue(billtype);
		// 标准销售出库
		if (billtypeid == 1028196345158206464L) {
			// 零售客户必录	
			this.setMustInput("orderchannelid", true);
		} else {
			this.setMustInput("orderchannelid", false);
		}
	}

	/**
	 * For pushed pages, any toolbar click sets hasRight, runs the clicked operation key through
	 * invokeOperation with the shared operate option, and cancels the click so the normal handling
	 * does not run the operation a second time; super is still called afterwards.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {

		// 若是从b2b销售订单界面推送数据，直接执行按钮对应的操作
		if (this.getView().getPageCache().get("ispush") != null) {
			this.getView().getPageCache().put("hasRight", "true");
			this.getView().invokeOperation(evt.getOperationKey(), CommonUtils.getOperateOption());
			evt.setCancel(true);
		}

		super.beforeItemClick(evt);
	}

	/**
	 * Walks every bill row; rows without an item are skipped and keep whatever enable state the
	 * view already has for their aux property and location cells.
	 */
	private void setRowLockProperties() {
		int entryRowCount = getModel().getEntryRowCount("billentry");

		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject entryRowEntity = getModel().getEntryRowEntity("billentry", i);

			DynamicObject item = entryRowEntity.getDynamicObject("itemid");

			if (null != item) {
				setAssistantProperty(i, item);
				setStockLocationLockStatus(i, entryRowEntity);
			}
		}
	}

	/**
	 * 根据仓库是否启用仓位设置仓位列的可编辑状态
	 */
	private void setStockLocationLockStatus(int i, DynamicObject entryRowEntity) {
		// A row without a warehouse is left untouched; otherwise the location cell is editable
		// exactly when the warehouse has enablelocation set.
		if (null != entryRowEntity) {
			Object stock = entryRowEntity.get("stockid");

			if (null != stock) {
				boolean enablelocation = ((DynamicObject) stock).getBoolean("enablelocation");
				getView().setEnable(enablelocation, i, new String[] { "stockaddrid" });
			}
		}
	}

	/**
	 * New bills are either prefilled from the stock-reduction custom parameters (when
	 * isfromchannelinvacc is present) or get a default out channel. outStockWay runs after both
	 * paths, so it reads the bill type those paths leave in place.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// PC库存调减
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (!CollectionUtils.isEmpty(customParams) && customParams.containsKey("isfromchannelinvacc")) {
			updateBillValuesForStockOut(customParams);
		} else {
			setDefaultOutChannel();
		}
		// 出库方向与单据类型有关，目的是决定出库方向的默认值
		outStockWay();

		// 若第一条分录上是b2b销售订单，不允许修改
		DynamicObjectCollection entry = this.getModel().getEntryEntity("billentry");
		if (entry != null && !entry.isEmpty()
				&& "ocbsoc_saleorder".equals(entry.get(0).getString("srcbillentity"))) {
			this.getView().getPageCache().put("hasRight", "true");
		}
	}

	/**
	 * Reads the bill type parameter ococic_outbill_parm for the bill's current type and copies its
	 * outdirection to the header; isOppositeDirection later treats "2" as reverse. With no
	 * parameter found, outdirection stays as it was.
	 */
	private void outStockWay() {
		// 单据类型id
		long billTypeId = this.getModel().getDataEntity().getLong("billtypeid.id");
		// 获取出库单的单据类型参数
		DynamicObject billTypeParam = (DynamicObject) SystemParamServiceHelper
				.getBillTypeParameter("ococic_channeloutbill", "ococic_outbill_parm", billTypeId);
		if (billTypeParam != null) {
			this.getModel().setValue("outdirection", billTypeParam.getString("outdirection"));
		}
	}

	/**
	 * Builds the lotid F7 filter for the current row: the lot must belong to the row's item, be
	 * enabled, match the row's aux property when set, and be among the lots that have positive
	 * baseqty for that item in the out channel's ococic_channelinvacc. Example: if the channel
	 * holds lot 11 with baseqty 5 and lot 12 with baseqty 0, only lot 11 is offered. With no
	 * current row or no item, the list is returned empty.
	 */
	private List<QFilter> getFilters4LotByItemId() {
		List<QFilter> filters = new ArrayList(10);
		DynamicObject rowObj = getCurrentRowInfo("billentry");
		if (null == rowObj) {
			return filters;
		}

		Object itemObj = rowObj.get("itemid");
		if (null == itemObj) {
			return filters;
		}

		Long itemId = (Long) ((DynamicObject) itemObj).getPkValue();

		filters.add(new QFilter("itemid", "=", itemId));
		filters.add(new QFilter("enable", "=", Enable.ENABLE.toString()));

		// 实现按照库存过滤
		DynamicObject outChannel = (DynamicObject) this.getModel().getValue("outchannelid");
		QFilter invFilter = new QFilter("channelid", "=", DynamicObjectUtils.getPkValue(outChannel));
		invFilter.and(new QFilter("itemid", "=", itemId));
		invFilter.and(new QFilter("baseqty", ">", BigDecimal.ZERO));

		// Only the lotid column is read, and repeated lot ids collapse in the HashSet below, so
		// the final id filter lists each lot once.
		DataSet lotSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ococic_channelinvacc", "lotid",
				invFilter.toArray(), "");

		HashSet<Long> lotIds = new HashSet<>();
		// The DataSet is closed in finally so its query resources are released even when reading a
		// row fails.
		try {
			while (lotSet.hasNext()) {
				Row row = lotSet.next();
				lotIds.add(row.getLong("lotid"));
			}
		} finally {
			lotSet.close();
		}
		filters.add(new QFilter("id", "in", lotIds));

		Object auxpty = rowObj.get("auxptyid");
		if (auxpty instanceof DynamicObject) {
			Long auxptyId = (Long) ((DynamicObject) auxpty).getPkValue();
			filters.add(new QFilter("auxptyid", "=", auxptyId));
		}

		return filters;
	}

	/**
	 * Builds the serialid F7 filter for the current row. The serial must belong to the item, be
	 * unlocked, have the status that fits the out direction, and match every attribute set on the
	 * row: out channel, lot, production and expiry dates, warehouse, location, stock status and
	 * type, owner and keeper with their types. Attributes left empty on the row add no condition;
	 * an empty list means there is no current row or item.
	 */
	private List<QFilter> getFilters4SNByItemId() {
		List<QFilter> filters = new ArrayList(16);
		DynamicObject rowObj = getCurrentRowInfo("billentry");
		if (null == rowObj) {
			return filters;
		}

		Object itemObj = rowObj.get("itemid");
		if (null == itemObj) {
			return filters;
		}

		Long itemId = (Long) ((DynamicObject) itemObj).getPkValue();
		filters.add(new QFilter("itemid", "=", itemId));
		QFilter auxptyFilter = null;

		DynamicObject auxpty = (DynamicObject) rowObj.get("auxptyid");
		if (null != auxpty) {
			Long auxptyId = auxpty.getLong("id");
			// An aux property object whose id is 0 or less adds no filter, so it is treated the
			// same as having no aux property.
			if (0L < auxptyId) {
				auxptyFilter = new QFilter("auxptyid", "=", auxptyId);
				filters.add(auxptyFilter);
			}
		}

		// The two direction checks are exclusive: forward bills take only in-stock serials,
		// reverse bills only those in return-out status, so exactly one status filter is added.
		if (!isOppositeDirection()) {
			QFilter snStatusInStock = new QFilter("snstatus", "=", SnStatusEnum.INSTOCK.getValue());
			filters.add(snStatusInStock);
		}

		// 反向出库只取退货出库状态的序列号
		if (isOppositeDirection()) {
			QFilter snStatusReturnOut = new QFilter("snstatus", "=", SnStatusEnum.RETURNOUTSTOCK.getValue());
			filters.add(snStatusReturnOut);
		}

		// lockstatus is compared with the char '0'; only serials in that lock state are offered.
		filters.add(new QFilter("lockstatus", "=", '0'));

		Object outChannelId = getF7PKValue("outchannelid");
		if (null != outChannelId) {
			filters.add(new QFilter("channelid", "=", outChannelId));
		}
		
		//批号
		int currentRowIndex = getCurrentRowIndex("billentry");
		Object lot = getValue("lotid", currentRowIndex);
		if (null != lot && lot instanceof DynamicObject) {
			QFilter lotIdFilter = new QFilter("lotid", "=", ((DynamicObject)lot).getPkValue());
			filters.add(lotIdFilter);
		}
		// 生产日期
		Object productionDate = this.getValue("productdate", currentRowIndex);
		if (null != productionDate) {
			filters.add(new QFilter("productdate", "=", productionDate));
		}
		// 失效日期
		Date validToDate = (Date) this.getValue("expiredate", currentRowIndex);
		// The row's expiredate is matched against the serial's effectivedate field, which is the
		// same pairing snAddEntry uses when it writes serial data back to a row.
		if (null != validToDate) {
			filters.add(new QFilter("effectivedate", "=", validToDate));
		}
		
		Object stockId = getEntryF7PKValue("billentry", "stockid", currentRowIndex);
		if (null != stockId) {
			filters.add(new QFilter("channelstockid", "=", stockId));
		}

		Object locationId = getEntryF7PKValue("billentry", "stockaddrid", currentRowIndex);
		if (null != locationId) {
			filters.add(new QFilter("channellocationid", "=", locationId));
		}

		Object stockStatus = getEntryF7PKValue("billentry", "stockstatusid", currentRowIndex);
		if (null != stockStatus) {
			filters.add(new QFilter("channelstockstatusid", "=", stockStatus));
		}

		Object stockType = getEntryF7PKValue("billentry", "stocktypeid", currentRowIndex);
		if (null != stockType) {
			filters.add(new QFilter("channelstocktypeid", "=", stockType));
		}

		Object ownerId = getEntryF7PKValue("billentry", "ownerid", currentRowIndex);
		if (null != ownerId) {
			filters.add(new QFilter("ownerid", "=", ownerId));
		}

		Object ownerType = getValue("ownertype", currentRowIndex);
		if (null != ownerType) {
			filters.add(new QFilter("ownertype", "=", ownerType));
		}

		Object keeperId = getEntryF7PKValue("billentry", "keeperid", currentRowIndex);
		if (null != keeperId) {
			filters.add(new QFilter("keeperid", "=", keeperId));
		}

		Object keeperType = getValue("keepertype", currentRowIndex);
		if (null != keeperType) {
			filters.add(new QFilter("keepertype", "=", keeperType));
		}

		return filters;
	}

	/**
	 * The two text fields open their id F7 controls with filters computed at click time, so the
	 * lists reflect the row as it is at that moment. Lot picking is single-select and serial
	 * picking multi-select. The batch button opens a modal input form whose result comes back
	 * through closedCallBack.
	 */
	public void click(EventObject e) {
		super.click(e);
		String key = ((Control) e.getSource()).getKey();
		BasedataEdit lotIdBaseEdit;
		BasedataEdit serialIdBaseEdit;
		switch (key) {
		case "lotnumber":
			lotIdBaseEdit = (BasedataEdit)this.getControl("lotid");
			lotIdBaseEdit.setQFilters(this.getFilters4LotByItemId());
			lotIdBaseEdit.setF7MultipleSelect(false);
			lotIdBaseEdit.click();
			
			break;
		case "serialnumber":
			serialIdBaseEdit = (BasedataEdit)this.getControl("serialid");
			serialIdBaseEdit.setQFilters(this.getFilters4SNByItemId());
			serialIdBaseEdit.setF7MultipleSelect(true);
			serialIdBaseEdit.click();
			
			break;

		case SNBATCHINPUT:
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

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		switch (actionId) {
		case SNBATCHINPUT:
			String[] snArray = (String[]) evt.getReturnData();
			if (snArray != null && snArray.length > 0) {
				// The array is copied into an ArrayList because checkSnExist removes entries in
				// place, and the fixed-size list from Arrays.asList would throw on remove.
				List<String> snList = new ArrayList<>(Arrays.asList(snArray));
				// checkSnExist strips serials already on the bill from snList and returns every
				// serial already on the bill; addSnToEntry looks up only the remaining ones and
				// also skips any returned record found in that list.
				List<String> existSnList = this.checkSnExist(snList);
				this.addSnToEntry(existSnList, snList);
			}
			break;
		default:
			break;
		}
		super.closedCallBack(evt);
	}

	/**
	 * Narrows or blocks F7 lists per field. Header channels are limited by channel rules, item and
	 * unit lists by the row's item and material, and warehouses and locations by the out channel
	 * and the chosen warehouse. Cancelling the event keeps the list from opening.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String propName = e.getProperty().getName();
		int currentRowIndex = e.getRow();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		switch (propName) {
		case "outchannelid":
			showParameter.getListFilterParameter().setQFilters(this.getOutChannelFilters());
			break;

		case "orderchannelid":
			// The order channel list is made of channels authorized for the out channel, so
			// without an out channel there is nothing to filter by and the F7 is cancelled.
			Object outchannel = this.getModel().getValue("outchannelid");
			if (null == outchannel) {
				this.getView()
						.showMessage(ResManager.loadKDString("请先选择出库渠道。", "StockOutBillEdit_0", "occ-ococic-formplugin"));
				e.setCancel(true);
				break;
			}
			showParameter.getListFilterParameter().setQFilters(getOrderChannelFilters());
			break;

		case "itemid":
			F7Utils.addF7Filter(e, getItemFilter());
			break;
		case "unitid":
			setUnitIdEntryF7Select(e, currentRowIndex);
			break;
		case "stockid":
			// Warehouses are limited to those owned by the out channel, with status C and enabled;
			// with no out channel the owner id compared is 0. Selection is single.
			Long channelId = this.getOutStockChannelPKValue();
			List<QFilter> filters = new ArrayList();
			QFilter qf1 = new QFilter("ownerchannelid", "=", channelId);
			QFilter status = new QFilter("status", "=", "C");
			QFilter enable = new QFilter("enable", "=", Boolean.TRUE);
			filters.add(qf1);
			filters.add(status);
			filters.add(enable);
			showParameter.getListFilterParameter().setQFilters(filters);
			showParameter.setMultiSelect(false);
			break;
		case "stockaddrid":
			if (null == this.getModel().getValue("stockid", currentRowIndex)) {
				e.setCancel(true);
				this.getView()
						.showMessage(ResManager.loadKDString("请选择仓库。", "StockOutBillEdit_1", "occ-ococic-formplugin"));
				break;
			} else {
				// The row's warehouse was checked as non-null above; setFilter replaces the list
				// filter with the single warehouse condition.
				long wid = getModel().getEntryRowEntity("billentry", currentRowIndex)
						.getDynamicObject("stockid").getLong("id");
				QFilter qf2 = new QFilter("warehouseid", "=", wid);
				showParameter.getListFilterParameter().setFilter(qf2);
				showParameter.setMultiSelect(false);
				break;
			}

		case "materielid":
			checkItemExistsWhenChooseMaterial(e);
			break;
		default:
			break;
		}
	}

	/**
	 * Only billentry rows get defaults here: owner and keeper from the out channel, the default
	 * warehouse with its default location, and any disabled stock status or type default cleared.
	 * The row index is taken from the first entry of the added rows.
	 */
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		int rowIndex = e.getRowDataEntities()[0].getRowIndex();
		switch (entryName) {
		case "billentry":
			setOwnerAndKeeper(rowIndex);
			setDefaultStock(rowIndex);
			checkStockStatusDefaultValueIsEnable(rowIndex);
			checkStockTypeDefaultValueIsEnable(rowIndex);
			break;

		default:
			break;
		}
	}

	/**
	 * A default stock type that is disabled is cleared with the final false argument, which writes
	 * it without firing a change event.
	 */
	private void checkStockTypeDefaultValueIsEnable(int i) {
		Object stockType = this.getValue("stocktypeid", i);
		if (stockType instanceof DynamicObject) {
			boolean enable = ((DynamicObject) stockType).getBoolean("enable");
			if (!enable) {
				this.setValue("stocktypeid", null, i, false);
			}
		}
	}

	/**
	 * Same rule as for stock type: a disabled default stock status is cleared without firing a
	 * change event.
	 */
	private void checkStockStatusDefaultValueIsEnable(int i) {
		Object stockStatus = this.getValue("stockstatusid", i);
		if (stockStatus instanceof DynamicObject) {
			boolean enable = ((DynamicObject) stockStatus).getBoolean("enable");
			if (!enable) {
				this.setValue("stockstatusid", null, i, false);
			}
		}
	}

	/**
	 * Nothing runs while the inherited triggerChangeEvent flag is false. Otherwise each field
	 * sends the change to its handler, and many handlers write other fields, which fire this
	 * method again.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		if (!triggerChangeEvent) {
			return;
		}
		String propName = e.getProperty().getName();
		switch (propName) {
		// Rows depend on the out channel for owner, keeper, warehouse and item filters, so all of
		// them are deleted. Org and currency are then refreshed and the order channel cleared
		// without an event, so the orderchannelid case does not delete rows a second time.
		case "outchannelid":
			getModel().deleteEntryData("billentry");
			setSaleOrgAndChannel(e);
			setCurrencyByOutChannel(e);
			setValue("orderchannelid", null, false);
			break;
		case "orderchannelid":
			// Rows are discarded when the order channel changes as well, because the item filter
			// depends on it.
			getModel().deleteEntryData("billentry");
			break;
		case "billtypeid":
			setOutDirectionByBillType(e);
			break;
		case "itemid":
			initEntryRowEntity(e);
			break;
		case "quantity":
			afterQtyChange(e);
			break;
		case "unitid":
			afterUnitChange(e);
			break;
		case "stockid":
			checkStockLocation(e);
			break;
		case "lotid":
			setLotNumberByLotId(e);
			break;
		case "lotnumber":
			// The index is read once here for reloadLotId; the trim and the date copy read it
			// again from the same event.
			int rowIndex = this.getRowIndex(e);
			// 批号可手填，所以要移除前后空格
			relLotNumberSpace(this.getRowIndex(e));
			// reloadLotId then clears lotid and looks it up again by item, trimmed lot number and
			// aux property. Setting lotid fires the lotid case, which writes the lot's number back.
			// setDate must run last so the dates come from the lot just resolved.
			reloadLotId(rowIndex);

			// 获取批号的日期到明细体
			setDate(this.getRowIndex(e));
			break;
		case "serialid":
			setSerialNumberBySerialId(e);
			break;
		case "serialnumber":
			// 序列号可手填，所以要移除前后空格
			relSnNumberSpace(this.getRowIndex(e));
			break;
		// One scanned serial goes through the same check-and-add path as batch input, and the
		// field is then emptied so the next scan starts blank.
		case SNINPUT:
			String snInput = (String) this.getModel().getValue("sninput");
			if (StringUtils.isNotNull(snInput)) {
				List<String> snList = new ArrayList<>();
				snList.add(snInput);
				List<String> existSnList = this.checkSnExist(snList);
				this.addSnToEntry(existSnList, snList);
			}
			this.getModel().setValue(SNINPUT, "");
		default:
			break;
		}
	}

	/**
	 * Looks up the scanned serials for the out channel in the status that fits the direction.
	 * Records found are grouped by a 14-part attribute key, and snMatchEntry attaches groups to
	 * rows with the same key. Groups left over become new rows, except on a submitted bill, where
	 * a tip is shown instead. The model is then refreshed and sumqty recomputed. If nothing is
	 * found, the tip lists the scanned numbers. An empty or null snList returns at once.
	 */
	private void addSnToEntry(List<String> existSnList, List<String> snList) {

		if (snList == null || snList.isEmpty()) {
			return;
		}

		// 序列号状态
		String snStatus = SnStatusEnum.INSTOCK.getValue();

		String outDirecition = (String) this.getModel().getValue("outdirection"); // 出库方向:1正向;2反向

		// Reverse bills ("2") look for serials in return-out status; any other value, including
		// none, looks for in-stock serials.
		if ("2".equals(outDirecition)) {
			snStatus = SnStatusEnum.RETURNOUTSTOCK.getValue();
		}

		// 渠道id
		long channelId = (long) this.getModel().getValue("outchannelid_id");

		// 查找序列号信息
		JSONObject result = CSerialHelper.getSerialDataByScanNumber(snList, channelId, snStatus);
		JSONArray data = result.getJSONArray("data");
		if (!data.isEmpty()) {
			Map<String, List<JSONObject>> snKeyMap = new HashMap<>();

			for (JSONObject json : data.toJavaList(JSONObject.class)) {
				String serialno = json.getString("serialno");

				if (existSnList.contains(serialno)) {
					continue;// 序列号已存在
				}

				// The key joins item, aux property, lot, warehouse, location, stock status, stock
				// type, owner, owner type, keeper, keeper type, project and the two dates
				// formatted to the day. It must match, part for part and in the same order, the
				// row key built in snMatchEntry; a change to one side only means no scanned group
				// ever matches a row.
				String key = String.join("_", json.getString("itemid"), json.getString("auxptyid"),
						json.getString("lotid"), json.getString("channelstockid"), json.getString("channellocationid"),
						json.getString("channelstockstatusid"), json.getString("channelstocktypeid"),
						json.getString("ownerid"), json.getString("ownertype"), json.getString("keeperid"),
						json.getString("keepertype"), json.getString("projectid"),
						formatDate(json.getDate("productdate")), formatDate(json.getDate("effectivedate")));
				// Serials with the same key collect in one list, so one row, existing or new,
				// receives all of them together.
				if (snKeyMap.containsKey(key) && snKeyMap.get(key) != null) {
					snKeyMap.get(key).add(json);
				} else {
					List<JSONObject> jsonList = new ArrayList<>();
					jsonList.add(json);
					snKeyMap.put(key, jsonList);
				}
			}

			// 按属性分组的序列号去匹配已有分录
			this.snMatchEntry(snKeyMap);

			// On a submitted bill, a group still in the map after matching means no row fits it,
			// and rows cannot be added. When snMatchEntry rejected the batch it cleared the map,
			// so no extra tip appears and snAddEntry adds nothing.
			if (Status.SUBMITED.toString().equals((String) this.getModel().getValue("billstatus"))
					&& snKeyMap.size() > 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("序列号未匹配到商品行", "StockOutBillEdit_17", "occ-ococic-formplugin"));
			} else {
				// 序列号追加分录
				this.snAddEntry(snKeyMap);
			}

			DynamicObjectCollection billEntryEntity = this.getModel()
					.getEntryEntity("billentry");

			// New rows were filled only with *_id values, so loadRefence loads the referenced
			// objects before the collection is written back to the model and its entry cache and
			// the view is refreshed.
			BusinessDataServiceHelper.loadRefence(billEntryEntity.toArray(), billEntryEntity.getDynamicObjectType());
			this.getModel().setValue("billentry", billEntryEntity); // 单据分录
			this.getModel().updateEntryCache(billEntryEntity); // 单据明细缓存
			this.getView().updateView();

			// 更新出库数量
			this.recalSumQty();
		} else {
			this.getView()
					.showTipNotification(String.format(
							ResManager.loadKDString("未找到序列号:%s", "StockOutBillEdit_14", "occ-ococic-formplugin"),
							Arrays.toString(snList.toArray())));
		}

	}

	/**
	 * Reduces a date to its day as yyyy-MM-dd, so two times on the same day give the same key
	 * part; null becomes an empty string, so a key still has all 14 parts when a date is missing.
	 */
	private String formatDate(Date date) {
		if (date != null) {
			// 定义日期格式
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// 将 java.util.Date 转换为 String
			return sdf.format(date);
		} else {
			return "";
		}
	}

	/**
	 * Creates one bill row per remaining group, copying attributes, lot number, material and units
	 * from the group's first record. Quantities are derived from the group size: serial count
	 * converted from serial unit to base unit, then base to stock unit and base to assist unit.
	 * Example: a group of 3 serials with a 1:1 serial-to-base conversion gives basequantity 3 and
	 * a quantity of 3 converted into the stock unit.
	 */
	private void snAddEntry(Map<String, List<JSONObject>> snKeyMap) {
		DynamicObjectCollection billEntryEntity = this.getModel()
				.getEntryEntity("billentry");
		if (!snKeyMap.isEmpty()) {
			// 出库渠道
			DynamicObject outChannel = (DynamicObject) this.getModel().getValue("outchannelid");
			// 唯一序列号
			String snmanager = DynamicObjectUtils.getString(outChannel, "snmanager");

			for (Map.Entry<String, List<JSONObject>> snMapEntry : snKeyMap.entrySet()) {
				// 相同属性key的sn列表
				List<JSONObject> jsonList = snMapEntry.getValue();
				// 新增分录
				DynamicObject billEntry = billEntryEntity.addNew();

				// 商品
				billEntry.set("itemid_id", jsonList.get(0).getLong("itemid"));
				// 辅助属性
				billEntry.set("auxptyid_id", jsonList.get(0).getLong("auxptyid"));
				// 批号
				billEntry.set("lotnumber", jsonList.get(0).getString("lotnum"));
				// 批号id
				billEntry.set("lotid_id", jsonList.get(0).getLong("lotid"));
				// 仓库
				billEntry.set("stockid_id", jsonList.get(0).getLong("channelstockid"));
				// 仓位
				billEntry.set("stockaddrid_id", jsonList.get(0).getLong("channellocationid"));
				// 库存状态
				billEntry.set("stockstatusid_id", jsonList.get(0).getLong("channelstockstatusid"));
				// 库存类型
				billEntry.set("stocktypeid_id", jsonList.get(0).getLong("channelstocktypeid"));
				// 货主id
				billEntry.set("ownerid_id", jsonList.get(0).getLong("ownerid"));
				// 货主类型
				billEntry.set("ownertype", jsonList.get(0).getString("ownertype"));
				// 保管者id
				billEntry.set("keeperid_id", jsonList.get(0).getLong("keeperid"));
				// 保管者类型
				billEntry.set("keepertype", jsonList.get(0).getString("keepertype"));
				// 项目id
				billEntry.set("projectid_id", jsonList.get(0).getLong("projectid"));
				// 生产日期
				billEntry.set("productdate", jsonList.get(0).getDate("productdate"));
				// 失效日期
				billEntry.set("expiredate", jsonList.get(0).getDate("effectivedate"));

				// 数量汇总

				long materialId = jsonList.get(0).getLong("material");
				billEntry.set("materielid_id", materialId); // 物料

				// SN数量
				BigDecimal snQty = new BigDecimal(jsonList.size());
				long snUnitId = jsonList.get(0).getLong("serialunit");
				long unitId = jsonList.get(0).getLong("stockunit");
				long baseUnitId = jsonList.get(0).getLong("baseunit");
				long assistUnitId = jsonList.get(0).getLong("assistunit");
				billEntry.set("snunit_id", snUnitId);// SN单位
				billEntry.set("unitid_id", unitId); // 出库单位
				billEntry.set("auxptyunitid_id", assistUnitId); // 辅助单位
				billEntry.set("baseunitid_id", baseUnitId); // 基本单位

				// 基本数量
				BigDecimal baseQty = UnitConvertHelper.calculateDestQty(snQty, materialId, snUnitId, baseUnitId);
				billEntry.set("basequantity", baseQty);

				// 出库数量
				BigDecimal qty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, unitId);
				billEntry.set("quantity", qty);

				// 辅助单位数量
				BigDecimal assistQty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, assistUnitId);
				billEntry.set("auxquantity", assistQty);

				DynamicObjectCollection snEntry = billEntry.getDynamicObjectCollection("chnloutbill_sn");
				// Only when snmanager is "A" does the row get snquantity and one serial line per
				// record; otherwise it gets the converted quantities without serial lines.
				if (snmanager.equals("A")) {
					billEntry.set("snquantity", snQty);
					for (JSONObject json : jsonList) {
						DynamicObject sn = snEntry.addNew();
						sn.set("serialnumber", json.getString("serialno")); // 序列号
						sn.set("serialid_id", json.getLong("serialid")); // 序列号id
					}
				}
			}
		}

	}

	/**
	 * Attaches each scanned group to the first bill row whose attribute key equals the group's key
	 * and removes that key from the map, so what is left is only the groups that still need new
	 * rows.
	 */
	private void snMatchEntry(Map<String, List<JSONObject>> snKeyMap) {
		DynamicObjectCollection billEntryEntity = this.getModel()
				.getEntryEntity("billentry");
		if(billEntryEntity != null && !billEntryEntity.isEmpty()) {
			// 商品属性key串
			Function<DynamicObject, String> snKey = billEntry -> String.join("_", billEntry.getString("itemid_id"), billEntry.getString("auxptyid_id"),
							billEntry.getString("lotid_id"), billEntry.getString("stockid_id"),
							billEntry.getString("stockaddrid_id"), billEntry.getString("stockstatusid_id"),
							billEntry.getString("stocktypeid_id"), billEntry.getString("ownerid_id"),
							billEntry.getString("ownertype"), billEntry.getString("keeperid_id"),
							billEntry.getString("keepertype"), billEntry.getString("projectid_id"),
							formatDate(billEntry.getDate("productdate")), formatDate(billEntry.getDate("expiredate")));
			boolean isSubmitted = Status.SUBMITED.toString().equals((String) this.getModel().getValue("billstatus"));
			// Every fixed-quantity row is checked before any row takes a serial, so a rejected
			// batch leaves all rows as they were. As below, a key joins only its first row.
			Set<String> unmatchedKeys = new HashSet<>(snKeyMap.keySet());
			int rowindex = 0;
			for (DynamicObject billEntry : billEntryEntity) {
				rowindex++;
				String key = snKey.apply(billEntry);
				// A row's quantity is fixed when the bill is submitted or the row has a source
				// bill number. Example: a fixed row with snquantity 5 and 3 serial lines rejects 3
				// more scanned serials because 3 + 3 = 6 > 5. The batch is then dropped and the
				// 1-based row number is shown.
				if (unmatchedKeys.remove(key) && (isSubmitted || StringUtils.isNotEmpty(billEntry.getString("srcbillnumber")))
						&& snKeyMap.get(key).size() + billEntry.getDynamicObjectCollection("chnloutbill_sn").size()
						> billEntry.getBigDecimal("snquantity").intValue()) {
					snKeyMap.clear();
					this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录，序列号数量已超商品数量！",
							"StockOutBillEdit_15", "occ-ococic-formplugin"), rowindex));
					return;
				}
			}
			for (DynamicObject billEntry : billEntryEntity) {
					String key = snKey.apply(billEntry);

					if (snKeyMap.containsKey(key)) {
						boolean isSubmit = Status.SUBMITED.toString()
								.equals((String) this.getModel().getValue("billstatus"));

						// 是否引单数据
						boolean isHasSrcBill = StringUtils.isNotEmpty(billEntry.getString("srcbillnumber"));

						// 序列号数量
						BigDecimal snQty = billEntry.getBigDecimal("snquantity");
						// 序列号明细分录
						DynamicObjectCollection snEntry = billEntry.getDynamicObjectCollection("chnloutbill_sn");

						// Draft rows without a source bill grow with the scan: snquantity
						// increases by the group size, then base, outbound and assist quantities
						// are recomputed from it. Example: snquantity 2 plus 3 scanned serials
						// gives 5. Fixed rows only receive the serial lines.
						if (!isSubmit && !isHasSrcBill) {
							snQty = snQty.add(new BigDecimal(snKeyMap.get(key).size()));// 序列号数量需求量之和
							// 序列号数量
							billEntry.set("snquantity", snQty);

							// 数量汇总

							long snUnitId = billEntry.getLong("snunit_id");
							long unitId = billEntry.getLong("unitid_id");
							long baseUnitId = billEntry.getLong("baseunitid_id");
							long assistUnitId = billEntry.getLong("auxptyunitid_id");
							long materialId = billEntry.getLong("materielid_id");

							// 基本数量
							BigDecimal baseQty = UnitConvertHelper.calculateDestQty(snQty, materialId, snUnitId,
									baseUnitId);
							billEntry.set("basequantity", baseQty);

							// 出库数量
							BigDecimal qty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId,
									unitId);
							billEntry.set("quantity", qty);

							// 辅助单位数量
							BigDecimal assistQty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId,
									assistUnitId);
							billEntry.set("auxquantity", assistQty);
						}

						for (JSONObject json : snKeyMap.get(key)) {
							DynamicObject sn = snEntry.addNew();
							sn.set("serialnumber", json.getString("serialno")); // 序列号
							sn.set("serialid_id", json.getLong("serialid")); // 序列号id
						}

						// Removing the key stops a later row with the same key from taking the
						// same serials again, and tells addSnToEntry that this group is already
						// placed.
						snKeyMap.remove(key);
					}
				}
		}
	}

	/**
	 * Collects the serial number of every serial line on every row, blanks included, and returns
	 * that list. Numbers already on the bill are removed from snList in place. Example: bill holds
	 * A and B, scan is [B, C]; snList becomes [C] and [A, B] is returned. remove drops only the
	 * first occurrence, so a number scanned twice keeps one copy, which addSnToEntry then skips by
	 * the returned list.
	 */
	private List<String> checkSnExist(List<String> snList) {
		List<String> existSnList = new ArrayList<>();
		DynamicObjectCollection billEntryEntity = this.getModel()
				.getEntryEntity("billentry");
		if(billEntryEntity != null && !billEntryEntity.isEmpty()) {
			for (DynamicObject billEntry : billEntryEntity) {
				// 序列号子分录
				DynamicObjectCollection subEntryList = billEntry.getDynamicObjectCollection("chnloutbill_sn");

				if (subEntryList != null && !subEntryList.isEmpty()) {
					for (DynamicObject subEntry : subEntryList) {
						// 子分录序列号
						String snnum = subEntry.getString("serialnumber");
						existSnList.add(snnum);
						if (StringUtils.isNotNull(snnum)) {
							if (snList.contains(snnum)) {
								snList.remove(snnum);
							}
						}
					}
				}
			}
		}
		return existSnList;
	}

	/**
	 * Copies the production and expiry dates from the first line of the lot's ococic_lotdate entry
	 * to the row. A lot without date lines clears both dates, and a row without a lot is left
	 * untouched.
	 */
	private void setDate(int row) {
		DynamicObject lotObj = (DynamicObject) this.getValue("lotid", row);
		if (lotObj != null) {
			long lotId = (long) lotObj.getPkValue();

			DynamicObject lot = BusinessDataServiceHelper.loadSingle("ococic_lot", "productdate,expiredate",
					new QFilter[] { new QFilter("id", "=", lotId) });
			// 获取单据体
			DynamicObjectCollection lotDate = (DynamicObjectCollection) lot.get("ococic_lotdate");
			if (lotDate.size() > 0) {
				this.setValue("productdate", lotDate.get(0).get("productdate"), row);
				this.setValue("expiredate", lotDate.get(0).get("expiredate"), row);
			} else {
				this.setValue("productdate", null, row);
				this.setValue("expiredate", null, row);
			}
		}
	}

	/**
	 * Clears lotid, then looks up the lot by the row's item, its lot number and, when set, its aux
	 * property, and takes the first match. No match leaves lotid empty. A row without an item
	 * returns right after the clear.
	 */
	private void reloadLotId(int row) {
		getView().getModel().setItemValueByID("lotid", null, row);
		DynamicObject item = (DynamicObject) getModel().getEntryRowEntity("billentry", row).get("itemid");
		if (item == null)
			return;
		long itemId = item.getLong("id");
		String number = (String) getModel().getEntryRowEntity("billentry", row).get("lotnumber");
		if (number != null) {
			QFilter itemidFilter = new QFilter("itemid", "=", itemId);
			QFilter numberFilter = new QFilter("number", "=", number);
			QFilter auxptyFilter = null;

			DynamicObject auxpty = (DynamicObject) getView().getModel().getEntryRowEntity("billentry", row)
					.get("auxptyid");
			if (null != auxpty) {
				Long auxptyId = (Long) auxpty.getPkValue();
				auxptyFilter = new QFilter("auxptyid", "=", auxptyId);
			}

			DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id",
					new QFilter[] { itemidFilter, numberFilter, auxptyFilter });
			if ((null != result) && (result.length > 0)) {
				Long lotId = result[0].getLong("id");
				getView().getModel().setValue("lotid", lotId, row);
			} else {
				getView().getModel().setValue("lotid", null, row);
			}
		}
	}

	private void relLotNumberSpace(int row) {
		DynamicObject entryRow = getModel().getEntryRowEntity("billentry", row);
		String lotNumber = entryRow.getString("lotnumber");

		if (lotNumber != null) {
			lotNumber = lotNumber.replaceAll("\u3000", " ").trim();
			// 暂不触发更新事件（第二次调用会死循环）
			setValue("lotnumber", lotNumber, row, false);
		}
	}

	/**
	 * Applies the same trimming to a serial line's number at the changed subentry row; unlike the
	 * lot number, the write here fires a change event.
	 */
	private void relSnNumberSpace(int row) {
		DynamicObject snRow = getModel().getEntryRowEntity("chnloutbill_sn", row);
		String fieldValue = snRow.getString("serialnumber");

		if (fieldValue != null) {
			fieldValue = fieldValue.replaceAll("\u3000", " ").trim();
			setValue("serialnumber", fieldValue, row);
		}
	}

	/**
	 * Clears the serial number first and fills it from the chosen serial's number, so clearing the
	 * serial also blanks the number.
	 */
	private void setSerialNumberBySerialId(PropertyChangedArgs e) {
		int i = e.getChangeSet()[0].getRowIndex();
		this.getModel().setValue("serialnumber", "", i);
		DynamicObject serial = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (null != serial) {
			setValue("serialnumber", serial.get("number"), i);
		}
	}

	/**
	 * Material can only be picked once the row has an item, because the item decides the material.
	 */
	private void checkItemExistsWhenChooseMaterial(BeforeF7SelectEvent e) {
		int rowIndex = e.getRow();
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("billentry", rowIndex);
		if (null == entryRowEntity.getDynamicObject("itemid")) {
			e.setCancel(true);
			getView().showMessage(ResManager.loadKDString("请先选择商品。", "StockOutBillEdit_4", "occ-ococic-formplugin"));
		}
	}

	/**
	 * Guards operations: confirm delivery needs an audited bill, a new row needs an out channel, a
	 * new serial line needs a row and a serial-enabled item, save and submit need at least one
	 * row, and audit needs status "B". Cancelling stops the operation before it runs.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
		super.beforeDoOperation(eventArgs);
		String opKey = ((AbstractOperate) eventArgs.getSource()).getOperateKey();

		switch (opKey) {
		case "confirmdelivery":
			String status = (String) this.getModel().getValue("billstatus");
			if (!Status.AUDITED.toString().equals(status)) {
				this.getView().showMessage(
						ResManager.loadKDString("审核状态才能确认出库", "StockOutBillEdit_5", "occ-ococic-formplugin"));
				eventArgs.setCancel(true);
			}
			break;
		case "newentry":
			if (getOutStockChannelPKValue() == 0) {
				eventArgs.setCancel(true);
				getView()
						.showMessage(ResManager.loadKDString("请先选择出库渠道。", "StockOutBillEdit_0", "occ-ococic-formplugin"));
			}
			break;
		// ifDisableLockSerialNumberColumn runs even when the empty-entry check has already
		// cancelled; it shows its own message for the same case.
		case "newsubentry":
			if (isEmptyEntry()) {
				eventArgs.setCancel(true);
				getView().showMessage(ResManager.loadKDString("请先添加分录。", "StockOutBillEdit_6", "occ-ococic-formplugin"));
			}
			ifDisableLockSerialNumberColumn(eventArgs);
			break;
		case "save":
		case "submit":
			if (isEmptyEntry()) {
				eventArgs.setCancel(true);
				getView().showMessage(ResManager.loadKDString("至少要有一条分录。", "StockOutBillEdit_7", "occ-ococic-formplugin"));
			}
			break;
		case "audit":
			String billStatus = (String) this.getModel().getValue("billstatus");
			if (!"B".equals(billStatus)) {
				eventArgs.setCancel(true);
				getView().showMessage(
						ResManager.loadKDString("只允许对提交状态的单据进行审核。", "StockOutBillEdit_8", "occ-ococic-formplugin"));
			}

			break;
		default:
			break;
		}
	}

	/**
	 * After operations: queryavailableqty fills available stock for every row, snreinsert reopens
	 * serial editing and disables audit, submit locks serial input, and save re-enables audit and
	 * locks things again when the bill is submitted. The intended order is submit, snreinsert,
	 * edit serials, save, then audit.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		switch (key) {
		case "queryavailableqty":
			int rowCount = getModel().getEntryRowCount("billentry");
			int[] selectRows = new int[rowCount];
			for (int i = 0; i < rowCount; i++) {
				selectRows[i] = i;
			}
			showAvailableChannelStock(selectRows);
			getView().showSuccessNotification(
					ResManager.loadKDString("显示可用库存完成。", "StockOutBillEdit_16", "occ-ococic-formplugin"));
			break;
		case "snreinsert":
			this.getView().setVisible(true, new String[] { BAR_SAVE });
			this.getView().setEnable(true, new String[] { BAR_SAVE, SNINPUT, SNBATCHINPUT, SN_ADDROW, SN_DELETEROW });
			this.getView().setEnable(true, new String[] { "chnloutbill_sn" });
			this.getView().setEnable(false, new String[] { BAR_AUDIT });
			break;
		case "submit":
			this.getView().setEnable(false, new String[] { SNINPUT, SNBATCHINPUT, SN_ADDROW, SN_DELETEROW });
			this.getView().setEnable(false, new String[] { "chnloutbill_sn" });
			break;
		case "save":
			this.getView().setEnable(true, new String[] { BAR_AUDIT });
			if (Status.SUBMITED.toString().equals((String) getModel().getValue("billstatus"))) {
				this.getView().setVisible(false, new String[] { BAR_SAVE });
				this.getView()
						.setEnable(false, new String[] { BAR_SAVE, SNINPUT, SNBATCHINPUT, SN_ADDROW, SN_DELETEROW });
				this.getView().setEnable(false, new String[] { "chnloutbill_sn" });
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @Description 获取可用库存查询参数
	 * @param rowIndex 分录行索引
	 */
	private AvailableChannelStockParamVO getAvailableChannelStockParamVO(int rowIndex) {
		// Reads the out channel and 17 row values into one query object; the same fields must be
		// read again in showAvailableChannelStock's second pass so that both passes produce the
		// same lookup key.
		DynamicObject entryDynObj = getModel().getEntryRowEntity("billentry", rowIndex);
		long channelId = DynamicObjectUtils.getPkValue(super.getF7Value("outchannelid"));
		long itemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
		long materialId = DynamicObjectUtils.getPkValue(entryDynObj, "materielid");
		long auxPtyId = DynamicObjectUtils.getPkValue(entryDynObj, "auxptyid");
		long baseUnitId = DynamicObjectUtils.getPkValue(entryDynObj, "baseunitid");
		long unitId = DynamicObjectUtils.getPkValue(entryDynObj, "unitid");
		long stockId = DynamicObjectUtils.getPkValue(entryDynObj, "stockid");
		long stockAddrId = DynamicObjectUtils.getPkValue(entryDynObj, "stockaddrid");
		long stockStatusId = DynamicObjectUtils.getPkValue(entryDynObj, "stockstatusid");
		long stockTypeId = DynamicObjectUtils.getPkValue(entryDynObj, "stocktypeid");
		String ownerType = DynamicObjectUtils.getString(entryDynObj, "ownertype");
		long ownerId = DynamicObjectUtils.getPkValue(entryDynObj, "ownerid");
		String keeperType = DynamicObjectUtils.getString(entryDynObj, "keepertype");
		long keeperId = DynamicObjectUtils.getPkValue(entryDynObj, "keeperid");
		Date productDate = DynamicObjectUtils.getDate(entryDynObj, "productdate");
		Date expireDate = DynamicObjectUtils.getDate(entryDynObj, "expiredate");
		String lotNum = DynamicObjectUtils.getString(entryDynObj, "lotnumber");
		long projectId = DynamicObjectUtils.getPkValue(entryDynObj, "projectid");
		return new AvailableChannelStockParamVO(channelId, itemId, materialId, auxPtyId, baseUnitId, unitId, stockId,
				stockAddrId, stockStatusId, stockTypeId, ownerType, ownerId, keeperType, keeperId, productDate,
				expireDate, lotNum, projectId);
	}

	/**
	 * @Description 显示商品可用库存
	 * @param selectRows 行索引列表
	 */
	private void showAvailableChannelStock(int[] selectRows) {
		// Builds one parameter object per row and sends all of them in a single query. Each row's
		// parameters are then rebuilt to get its key, and a row whose key is missing from the
		// result gets 0. Values are written as plain strings without trailing zeros: 12.500
		// becomes "12.5", 1E+2 becomes "100".
		int size = selectRows.length;
		int rowIndex;
		List<AvailableChannelStockParamVO> availableParamList = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			rowIndex = selectRows[i];
			AvailableChannelStockParamVO paramVO = getAvailableChannelStockParamVO(rowIndex);
			availableParamList.add(paramVO);
		}
		Map<String, AvailableChannelStockResultVO> availableStockMap = SaleOrderMatchInventoryHelper
				.newQueryAvailableChannelStock(availableParamList);

		for (int i = 0; i < size; i++) {
			rowIndex = selectRows[i];
			AvailableChannelStockParamVO paramVO = getAvailableChannelStockParamVO(rowIndex);

			BigDecimal availableQty = BigDecimal.ZERO;
			if (availableStockMap.containsKey(paramVO.getCustomerNewKey())) {
				availableQty = availableStockMap.get(paramVO.getCustomerNewKey()).getAvailableQty();
			}
			setValue("availableqty", availableQty.stripTrailingZeros().toPlainString(), rowIndex);
		}
	}

	/**
	 * True when the bill has no rows.
	 */
	private boolean isEmptyEntry() {
		return 1 > getModel().getEntryRowCount("billentry");
	}

	/**
	 * Only the bill type numbered ococic_out_sys004 changes anything here: it disables the serial
	 * subentry at the change's row index.
	 */
	private void setOutDirectionByBillType(PropertyChangedArgs e) {
		DynamicObject billType = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (null != billType) {
			String billTypeNumber = billType.getString("number");
			if (billTypeNumber.equals("ococic_out_sys004")) { // 该单据类型禁用序列号录入
				int rowIndex = e.getChangeSet()[0].getRowIndex();
				getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "chnloutbill_sn" });
			}
		}
	}

	/**
	 * Order channels are the orderchannel values of enabled ocdbd_channel_authorize records whose
	 * salechannel is the out channel; records without an order channel are skipped. Returns null
	 * after a message when no out channel is set.
	 */
	private List<QFilter> getOrderChannelFilters() {
		// 出库渠道
		DynamicObject outChannel = (DynamicObject) this.getModel().getValue("outchannelid");
		if (null == outChannel) {
			this.getView()
					.showMessage(ResManager.loadKDString("请先选择出库渠道。", "StockOutBillEdit_0", "occ-ococic-formplugin"));
			return null;
		}
		Long outChannelId = (Long) outChannel.getPkValue();

		List<QFilter> qFilters = new ArrayList<QFilter>();
		DynamicObject[] relations = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "orderchannel",
				new QFilter[] {
						new QFilter("salechannel", "=", outChannelId).and(new QFilter("enable", "=", Boolean.TRUE)) });
		List<Long> ids = new ArrayList<Long>(16);
		for (DynamicObject relation : relations) {
			DynamicObject customer = relation.getDynamicObject("orderchannel");
			if (null != customer) {
				ids.add((Long) customer.getPkValue());
			}
		}
		QFilter qFilter1 = new QFilter("id", "in", ids);
		qFilters.add(qFilter1);
		return qFilters;
	}

	/**
	 * The out channel must be outside the inner organization, at status C, enabled, of a channel
	 * type outside the organization, carry channel function 003, be within the user's authorized
	 * channels and have invcontrolmode A. setDefaultOutChannel uses the same list, so the default
	 * and the F7 list agree.
	 */
	private List<QFilter> getOutChannelFilters() {
		List<QFilter> qFilters = new ArrayList<QFilter>();
		QFilter qFilter1 = new QFilter("isinnerorg", "=", Boolean.FALSE);
		QFilter qFilter2 = new QFilter("status", "=", "C");
		QFilter qFilter3 = new QFilter("enable", "=", Boolean.TRUE);
		QFilter qFilter4 = new QFilter("channeltype.isinsideorg", "=", Boolean.FALSE);
		QFilter qFilter5 = new QFilter("channelfunctions.fbasedataid.number", "=", "003");
		qFilters.add(qFilter1);
		qFilters.add(qFilter2);
		qFilters.add(qFilter3);
		qFilters.add(qFilter4);
		qFilters.add(qFilter5);
		qFilters.add(CUserHelper.getAuthorizedChannelFilter());
		// 经销模式:0:非经销模式;A:经销模式;
		qFilters.add(new QFilter("invcontrolmode", "=", "A"));

		return qFilters;
	}

	/**
	 * Loads channels with the out-channel filters and takes the first one. Org and currency are
	 * also set directly from it; with no match, nothing on the header changes.
	 */
	private void setDefaultOutChannel() {
		List<QFilter> outChannelFilters = getOutChannelFilters();
		int size = outChannelFilters.size();
		QFilter[] qFilters = new QFilter[size];
		for (int i = 0; i < size; i++) {
			qFilters[i] = outChannelFilters.get(i);
		}
		DynamicObject[] outChannels = BusinessDataServiceHelper.load("ocdbd_channel", "id", qFilters);
		if (null != outChannels && outChannels.length > 0) {
			getModel().setValue("outchannelid", outChannels[0].getPkValue());
			setCurrencyByOutChannel();
			this.setSaleOrgAndChannel();
		}
	}

	/**
	 * With an order channel, items come from the sale-channel control for sales org, out channel
	 * and order channel; a null result becomes an empty list. Without one, the out channel's own
	 * sellable items are used. Both branches exclude combined goods by item type.
	 */
	private List<QFilter> getItemFilter() {
		List<QFilter> itemFilter = null;
		// B2B业务
		long saleOrgId = (Long) getModel().getValue("saleorg_id");
		long outChannelId = (Long) getModel().getValue("outchannelid_id");
		long orderChannelId = (Long) getModel().getValue("orderchannelid_id");

		if (orderChannelId > 0) {

			itemFilter = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, outChannelId, orderChannelId);
			if (itemFilter == null) {
				return new ArrayList<QFilter>(0);
			}
			// 去除套装商品
			itemFilter.add(new QFilter("itemtypeid", "!=",
					Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
		} else {

			itemFilter = new ArrayList<>();
			// 出库渠道的可售商品
			QFilter myItemFilter = ItemNSaleControlUtil.getMyItemFilter(outChannelId, false);
			itemFilter.add(myItemFilter);
			// 去除套装商品
			itemFilter.add(new QFilter("itemtypeid", "!=",
					Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
		}

		return itemFilter;
	}

	/**
	 * Units are listed only for rows with an item. The allowed ids come from
	 * QueryUtil.getAssistMUListResult for the row's material and base unit, with 0 passed for
	 * whichever is missing.
	 */
	private void setUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {
		if (!verifyItem(rowIndex)) {
			e.setCancel(true);
			return;
		}
		Object materialId = getEntryF7PKValue("billentry", "materielid", rowIndex);
		Object baseUnitId = getEntryF7PKValue("billentry", "baseunitid", rowIndex);
		List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(
				materialId == null ? Long.valueOf(0L) : Long.valueOf(materialId.toString()),
				baseUnitId == null ? Long.valueOf(0L) : Long.valueOf(baseUnitId.toString()), "1");

		QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
		F7Utils.addF7Filter(e, fixconFilter);
	}

	/**
	 * Shows a tip and returns false when the row has no item.
	 */
	private boolean verifyItem(int rowIndex) {
		Object itemId = getEntryF7PKValue("billentry", "itemid", rowIndex);
		if (itemId == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择商品。", "StockOutBillEdit_4", "occ-ococic-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * The lot number is written with events on, so the lotnumber case then trims it, resolves
	 * lotid from it again and copies the lot's dates. A cleared lot leaves the number as it was.
	 */
	private void setLotNumberByLotId(PropertyChangedArgs e) {
		int i = e.getChangeSet()[0].getRowIndex();
		DynamicObject lot = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (null != lot) {
			setValue("lotnumber", lot.get("number"), i);
		}
	}

	/**
	 * Passes the changed row and its new warehouse, possibly null, to setStockLocationByStock.
	 */
	private void checkStockLocation(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject newStock = (DynamicObject) e.getChangeSet()[0].getNewValue();
		this.setStockLocationByStock(rowIndex, newStock);
	}

	/**
	 * 仓位的设置是根据仓库的仓位启用与否进行必录等设置，所以可以通过单据仓库的启用仓位按钮进行统一设置
	 */
	private void setStockLocationByStock(int rowIndex, DynamicObject newStock) {
		// The old location is cleared first so it never stays on a row with a different warehouse.
		// With a new warehouse, the location cell is enabled by its enablelocation flag, and when
		// that flag is set, the first enabled default location of the warehouse is filled in.
		getModel().setValue("stockaddrid", null, rowIndex);

		if (null != newStock) {
			boolean enablelocation = newStock.getBoolean("enablelocation");
			getView().setEnable(enablelocation, rowIndex, new String[] { "stockaddrid" });

			if (enablelocation) {
				DynamicObject[] locations = BusinessDataServiceHelper.load("ococic_location", "id",
						new QFilter[] { new QFilter("warehouseid", "=", newStock.getPkValue()),
								new QFilter("isdefault", "=", Boolean.TRUE),
								new QFilter("enable", "=", Enable.ENABLE.toString()) });
				if (null != locations && locations.length > 0)
					getModel().setValue("stockaddrid", locations[0], rowIndex);
			}
		}
	}

	/*
	 * 如果商品未启用序列号，则不允许录入序列号
	 */
	private void ifDisableLockSerialNumberColumn(BeforeDoOperationEventArgs eventArgs) {
		// Checks the current bill row: with no rows only a message is shown, and with no item or
		// an item without enableserial the new serial line is cancelled.
		if (1 > getModel().getEntryRowCount("billentry")) {
			getView()
					.showMessage(ResManager.loadKDString("请先添加商品信息。", "StockOutBillEdit_9", "occ-ococic-formplugin"));
			return;
		}
		int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("billentry");

		DynamicObject entryRowEntity = getModel().getEntryRowEntity("billentry", entryCurrentRowIndex);
		DynamicObject item = entryRowEntity.getDynamicObject("itemid");
		if (null != item) {
			boolean enableserial = item.getBoolean("enableserial");
			if (!enableserial) {
				eventArgs.setCancel(true);
				getView().showMessage(
						ResManager.loadKDString("商品未启用序列号管理，不允许录入序列号。", "StockOutBillEdit_10", "occ-ococic-formplugin"));
			}
		} else {
			eventArgs.setCancel(true);
			getView().showMessage(ResManager.loadKDString("请先选择商品。", "StockOutBillEdit_4", "occ-ococic-formplugin"));
		}
	}

	/**
	 * A cleared item resets the row. A new item sets owner and keeper and the warehouse, resets
	 * the row's values, sets the warehouse again, and then fills lot, material, units,
	 * aux-property state and serial unit. Material and base unit must be in place before
	 * setSerialNumberUnitAndQty, which reads them from the row. Serial lines of the previous item
	 * are deleted last.
	 */
	private void initEntryRowEntity(PropertyChangedArgs e) {
		Object newValue = e.getChangeSet()[0].getNewValue();
		int i = e.getChangeSet()[0].getRowIndex();
		if (null == newValue) {
			setDefaultValues(i);
			return;
		}
		setOwnerAndKeeper(i);
		setDefaultStock(i);
		DynamicObject newItem = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (null != newItem) {
			setDefaultValues(i);
			// setDefaultValues leaves warehouse, owner and keeper alone, so this second warehouse
			// call again sets the default warehouse and its location on the reset row.
			setDefaultStock(i);
			initLotNumberColumn(i, newItem);
			initMaterialColumn(i, newItem);
			initItemUnit(i, newItem);
			setAssistantProperty(i, newItem);
			setSerialNumberUnitAndQty(i, newItem);

			clearAllSubEntryRows(i);
		}
	}

	/**
	 * Deletes every serial line, indexes 0 to count - 1, so no serials of a previous item remain
	 * under the row.
	 */
	private void clearAllSubEntryRows(int i) {
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("billentry", i);
		DynamicObjectCollection subEntries = entryRowEntity.getDynamicObjectCollection("chnloutbill_sn");
		if (!CollectionUtils.isEmpty(subEntries)) {
			int rowCount = subEntries.getRowCount();
			if (rowCount > 0) {
				int[] rows = new int[rowCount];
				for (int j = 0; j < rowCount; j++) {
					rows[j] = j;
				}
				getModel().deleteEntryRows("chnloutbill_sn", rows);
			}
		}
	}

	/**
	 * Lot number is editable only for items with enablelot, and both lot fields start empty for
	 * the new item.
	 */
	private void initLotNumberColumn(int i, DynamicObject item) {
		boolean enablelot = item.getBoolean("enablelot");
		getView().setEnable(enablelot, i, new String[] { "lotnumber" });
		setRowValue("lotid", 0, i);
		setRowValue("lotnumber", null, i);
	}

	/**
	 * Empties aux property, material, units, quantities, serial unit and quantity, lot and dates;
	 * warehouse, location, owner and keeper are kept. snunit and snquantity are written twice,
	 * ending empty and 0.
	 */
	private void setDefaultValues(int i) {
		getModel().setValue("auxptyid", null, i);
		getModel().setValue("materielid", null, i);
		getModel().setValue("unitid", null, i);
		getModel().setValue("baseunitid", null, i);
		getModel().setValue("auxptyunitid", null, i);
		getModel().setValue("quantity", 0, i);
		getModel().setValue("basequantity", 0, i);
		getModel().setValue("auxquantity", 0, i);
		getModel().setValue("snquantity", 0, i);
		getModel().setValue("snunit", null, i);
		getModel().setValue("lotid", null, i);
		getModel().setValue("lotnumber", "", i);
		getModel().setValue("productdate", null, i);
		getModel().setValue("expiredate", null, i);
		getModel().setValue("snunit", null, i);
		getModel().setValue("snquantity", 0, i);

	}

	/*
	 * 如果商品启用序列号并且商品的序列号单位不为空,则自动填写序列号单位，并按基本数量换算序列号数量
	 */
	private void setSerialNumberUnitAndQty(int i, DynamicObject item) {
		// Acts only on serial-managed items. With a serial unit, snquantity is the row's
		// basequantity converted from base unit to serial unit, and right after a reset
		// basequantity is 0, so snquantity starts at 0. Without a serial unit both fields are
		// cleared and locked.
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("billentry", i);
		if (item.getBoolean("enableserial")) {
			DynamicObject serialUnit = (DynamicObject) item.get("serialunit");
			if (null != serialUnit) {
				getModel().setValue("snunit", serialUnit.getPkValue(), i);
				Long serialUnitId = (Long) serialUnit.getPkValue();
				DynamicObject material = entryRowEntity.getDynamicObject("materielid");
				Long materialId = 0L;
				if (null != material) {
					materialId = (Long) material.getPkValue();
				}
				BigDecimal baseQty = entryRowEntity.getBigDecimal("basequantity");
				if (null == baseQty) {
					baseQty = BigDecimal.ZERO;
				}
				DynamicObject baseUnit = entryRowEntity.getDynamicObject("baseunitid");
				Long baseUnitId = 0L;
				if (null != baseUnit) {
					baseUnitId = (Long) baseUnit.getPkValue();
				}

				BigDecimal serialQty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId,
						serialUnitId);

				setRowValue("snquantity", serialQty, i);
			} else {
				getModel().setValue("snunit", null, i);
				getModel().setValue("snquantity", 0, i);

				setUnEnable(i, new String[] { "snunit", "snquantity" });
			}
		}
	}

	/*
	 * 根据物料是否启用辅助属性设置辅助属性列的可编辑状态
	 */
	private void setAssistantProperty(int i, DynamicObject item) {
		// Loads the item's material and makes the aux property cell editable only when isuseauxpty
		// is set; an item without a material id keeps the cell locked.
		if (null != item) {
			long materialId = item.getLong("material.id");
			boolean useAuxPty = false;
			if (materialId > 0L) {

				DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_material", "isuseauxpty",
						new QFilter[] { new QFilter("id", "=", materialId) });

				useAuxPty = material.getBoolean("isuseauxpty");
			}
			if (!useAuxPty)
				getView().setEnable(Boolean.FALSE, i, new String[] { "auxptyid" });
			else
				getView().setEnable(Boolean.TRUE, i, new String[] { "auxptyid" });
		}
	}

	/**
	 * An item without a stock unit sets no units at all.
	 */
	private void initItemUnit(int rowIndex, DynamicObject currentItem) {
		if (null != currentItem) {
			DynamicObject stockUnit = currentItem.getDynamicObject("stockunit");

			setItemUnits(currentItem, rowIndex, stockUnit);
		}
	}

	/**
	 * The stock unit becomes the outbound unit. The base and assist units are copied and locked
	 * when the item has them; otherwise they stay as they were and editable.
	 */
	private void setItemUnits(DynamicObject currentItem, int rowIndex, DynamicObject stockUnit) {
		if ((null != stockUnit) && (null != currentItem)) {
			DynamicObject baseunit4Item = currentItem.getDynamicObject("baseunit");
			DynamicObject assistantunit4Item = currentItem.getDynamicObject("assistunit");

			getModel().setValue("unitid", stockUnit, rowIndex);

			if (null == baseunit4Item) {
				getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "baseunitid" });
			} else {
				getModel().setValue("baseunitid", baseunit4Item, rowIndex);
				getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "baseunitid" });
			}

			if (null == assistantunit4Item) {
				getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "auxptyunitid" });
			} else {
				getModel().setValue("auxptyunitid", assistantunit4Item, rowIndex);
				getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "auxptyunitid" });
			}
		}
	}

	/**
	 * The item's material is filled and locked; an item without a material clears the field and
	 * leaves it editable.
	 */
	private void initMaterialColumn(int i, DynamicObject currentItem) {
		if (null != currentItem) {
			DynamicObject material4Item = currentItem.getDynamicObject("material");

			if (null == material4Item) {
				getModel().setValue("materielid", null, i);
				getView().setEnable(Boolean.TRUE, i, new String[] { "materielid" });
			} else {
				getModel().setValue("materielid", material4Item, i);
				getView().setEnable(Boolean.FALSE, i, new String[] { "materielid" });
			}
		}
	}

	/**
	 * Derives the row's other quantities from the new outbound quantity: quantity is converted
	 * from the outbound unit to basequantity, then basequantity is converted to auxiliary and
	 * serial units. Example: 2 boxes with 1 box = 12 pieces as base gives basequantity 24. sendqty
	 * is copied before the base-unit check; a missing unit, a missing base unit or an overflow
	 * stops the update before sumqty is recomputed.
	 */
	private void afterQtyChange(PropertyChangedArgs e) {
		int rowIndex = this.getRowIndex(e);
		DynamicObject currentRowInfo = getModel().getEntryRowEntity("billentry", rowIndex);

		ChangeData[] changeDatas = e.getChangeSet();
		if ((changeDatas == null) || (changeDatas.length <= 0)) {
			return;
		}
		BigDecimal qty = (BigDecimal) changeDatas[0].getNewValue();

		DynamicObject materielObj = currentRowInfo.getDynamicObject("materielid");
		Long materielId = 0L;
		if (null != materielObj) {
			materielId = (Long) materielObj.getPkValue();
		}

		DynamicObject srcUnit = currentRowInfo.getDynamicObject("unitid");
		if (null == srcUnit) {
			return;
		}
		Long srcUnitId = (Long) srcUnit.getPkValue();

		DynamicObject baseUnit = currentRowInfo.getDynamicObject("baseunitid");

		setRowValue("sendqty", qty, rowIndex);

		if (null == baseUnit) {
			getView().showMessage(
					ResManager.loadKDString("基本单位为空，请检查商品是否正确。", "StockOutBillEdit_11", "occ-ococic-formplugin"));
			return;
		}

		Long baseUnitId = (Long) baseUnit.getPkValue();
		BigDecimal baseQty = BigDecimal.ZERO;
		if (null != baseUnit) {
			baseQty = UnitConvertHelper.calculateDestQty(qty, materielId, srcUnitId, baseUnitId);
			// 超出最大进度
			if (this.MAX_QTY.compareTo(baseQty) < 0) {
				getView().showMessage(
						ResManager.loadKDString("数量超出精度限制，请确认数量", "StockOutBillEdit_12", "occ-ococic-formplugin"));
				return;
			}

			setRowValue("basequantity", baseQty, rowIndex);
		}

		DynamicObject auxunitIdObj = currentRowInfo.getDynamicObject("auxptyunitid");
		if (null != auxunitIdObj) {
			Long assistantUnitId = (Long) auxunitIdObj.getPkValue();
			BigDecimal assistantQty = UnitConvertHelper.calculateDestQty(baseQty, materielId, baseUnitId,
					assistantUnitId);
			// 超出最大进度
			if (this.MAX_QTY.compareTo(baseQty) < 0) {
				getView().showMessage(
						ResManager.loadKDString("数量超出精度限制，请确认数量", "StockOutBillEdit_12", "occ-ococic-formplugin"));
				return;
			}

			setRowValue("auxquantity", assistantQty, rowIndex);
		}

		DynamicObject serialUnit = currentRowInfo.getDynamicObject("snunit");
		if (null != serialUnit) {
			Long serialUnitId = (Long) serialUnit.getPkValue();
			BigDecimal serialQty = UnitConvertHelper.calculateDestQty(baseQty, materielId, baseUnitId, serialUnitId);
			// 超出最大进度
			if (this.MAX_QTY.compareTo(baseQty) < 0) {
				getView().showMessage(
						ResManager.loadKDString("数量超出精度限制，请确认数量", "StockOutBillEdit_12", "occ-ococic-formplugin"));
				return;
			}

			setRowValue("snquantity", serialQty, rowIndex);
		}
		recalSumQty();
	}

	/*
	 * 当出库数量的单位改变时，计算基本数量、辅助单位数量与序列号数量
	 */
	private void afterUnitChange(PropertyChangedArgs e) {

		// Same conversion as afterQtyChange, but the number stays and its unit changes: the
		// current quantity is read as being in the new unit. Example: quantity 2 switched from
		// piece to box, with 12 pieces per box, gives basequantity 24. A cleared unit converts
		// from unit id 0.
		int rowIndex = this.getRowIndex(e);

		DynamicObject currentRowInfo = getModel().getEntryRowEntity("billentry", rowIndex);

		ChangeData[] changeDatas = e.getChangeSet();
		if ((changeDatas == null) || (changeDatas.length <= 0)) {
			return;
		}

		long srcUnitId = 0L;
		DynamicObject unit = (DynamicObject) changeDatas[0].getNewValue();
		if (unit != null) {
			srcUnitId = (Long) unit.getPkValue();
		}

		BigDecimal qty = currentRowInfo.getBigDecimal("quantity");

		setRowValue("sendqty", qty, rowIndex);

		// 物料id
		DynamicObject materielObj = currentRowInfo.getDynamicObject("materielid");
		Long materielId = 0L;
		if (null != materielObj) {
			materielId = (Long) materielObj.getPkValue();
		}

		long baseUnitId = 0L;
		DynamicObject baseUnit = currentRowInfo.getDynamicObject("baseunitid");
		if (null != baseUnit) {
			baseUnitId = (Long) baseUnit.getPkValue();
		}

		BigDecimal baseQty = BigDecimal.ZERO;

		if (null != baseUnit) {

			baseQty = UnitConvertHelper.calculateDestQty(qty, materielId, srcUnitId, baseUnitId);

			// 超出最大进度
			if (this.MAX_QTY.compareTo(baseQty) < 0) {
				getView().showMessage(
						ResManager.loadKDString("数量超出精度限制，请确认数量", "StockOutBillEdit_12", "occ-ococic-formplugin"));
				return;
			}

			setRowValue("basequantity", baseQty, rowIndex);
		}

		DynamicObject auxunitIdObj = currentRowInfo.getDynamicObject("auxptyunitid");
		if (null != auxunitIdObj) {
			// 辅助单位id
			Long assistantUnitId = (Long) auxunitIdObj.getPkValue();

			// 辅助数量
			BigDecimal assistantQty = UnitConvertHelper.calculateDestQty(baseQty, materielId, baseUnitId,
					assistantUnitId);

			// 超出最大进度
			if (this.MAX_QTY.compareTo(baseQty) < 0) {
				getView().showMessage(
						ResManager.loadKDString("数量超出精度限制，请确认数量", "StockOutBillEdit_12", "occ-ococic-formplugin"));
				return;
			}

			setRowValue("auxquantity", assistantQty, rowIndex);
		}

		DynamicObject serialUnit = currentRowInfo.getDynamicObject("snunit");
		if (null != serialUnit) {
			// 序列号单位id
			Long serialUnitId = (Long) serialUnit.getPkValue();

			// 序列号数量
			BigDecimal serialQty = UnitConvertHelper.calculateDestQty(baseQty, materielId, baseUnitId, serialUnitId);

			// 超出最大进度
			if (this.MAX_QTY.compareTo(baseQty) < 0) {
				getView().showMessage(
						ResManager.loadKDString("数量超出精度限制，请确认数量", "StockOutBillEdit_12", "occ-ococic-formplugin"));
				return;
			}

			setRowValue("snquantity", serialQty, rowIndex);
		}
		recalSumQty();
	}

	/**
	 * Returns the out channel object or null; owner, keeper and warehouse defaults all depend on
	 * it.
	 */
	private Object getOutChannel() {
		return getModel().getValue("outchannelid");
	}

	/*
	 * 单据的货主类型和保管者类型与出库渠道保持一致
	 */
	private void setOwnerAndKeeper(int rowIndex) {
		// Owner and keeper both become the out channel, with their types set to the entity name of
		// the channel's data type, and all four cells are locked. Without an out channel nothing
		// is set.
		Object outChannel = getOutChannel();
		if (null != outChannel) {
			IDataEntityType type = ((DynamicObject) outChannel).getDataEntityType();

			getModel().setValue("ownertype", type.getName(), rowIndex);
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "ownertype" });

			getModel().setValue("ownerid", outChannel, rowIndex);
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "ownerid" });

			getModel().setValue("keepertype", type.getName(), rowIndex);
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "keepertype" });

			getModel().setValue("keeperid", outChannel, rowIndex);
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "keeperid" });
		}
	}

	/**
	 * 设置默认仓库
	 * 
	 * @Description
	 */
	private void setDefaultStock(int rowIndx) {
		// The default warehouse is the first one owned by the out channel that is at status C and
		// enabled, and marked as a return warehouse for reverse bills or as a delivery warehouse
		// otherwise. Its default location then follows through setStockLocationByStock; with no
		// match the row keeps its warehouse.
		Object outChannel = getOutChannel();
		if (null == outChannel) {
			return;
		}
		QFilter ownerchannelid = new QFilter("ownerchannelid", "=", ((DynamicObject) outChannel).getPkValue());

		QFilter isdelivery = new QFilter("isdelivery", "=", Boolean.TRUE);

		// 若是反向出库单据，仓库用退货仓而不用发货仓
		QFilter isreturn = new QFilter("isreturn", "=", Boolean.TRUE);

		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", Boolean.TRUE);

		List<QFilter> filters = new ArrayList<>();
		filters.add(ownerchannelid);
		filters.add(status);
		filters.add(enable);
		// 若是反向出库，选择退货仓
		if (isOppositeDirection()) {
			filters.add(isreturn);
		} else {
			filters.add(isdelivery);
		}

		DynamicObject[] stocks = BusinessDataServiceHelper.load("ococic_warehouse", "id, enablelocation",
				filters.toArray(new QFilter[0]));

		if ((null != stocks) && (stocks.length > 0)) {
			getModel().setValue("stockid", stocks[0], rowIndx);
			// 赋值默认仓库后，若启用仓位再赋值默认仓位
			setStockLocationByStock(rowIndx, stocks[0]);
		}
	}

	/*
	 * 根据出库渠道获取销售组织
	 */
	private void setSaleOrgAndChannel(PropertyChangedArgs e) {
		// Takes the new out channel from the change set, possibly null, and passes it on so that
		// org is cleared when the channel is removed.
		DynamicObject outChannel = (DynamicObject) e.getChangeSet()[0].getNewValue();
		setSaleOrgAndChannel(outChannel);
	}

	/**
	 * Used when the out channel was set without a change event, as in setDefaultOutChannel; it
	 * reads the header value instead.
	 */
	protected void setSaleOrgAndChannel() {
		Object outChannel = getModel().getValue("outchannelid");
		if (null != outChannel) {
			setSaleOrgAndChannel((DynamicObject) outChannel);
		} else {
			getModel().setValue("org", null);
		}
	}

	/**
	 * 设置销售组织字段
	 * 
	 * @param outChannel
	 */
	private void setSaleOrgAndChannel(DynamicObject outChannel) {
		// org is reloaded from bos_org by the channel's sales org id. A channel without a sales
		// org, or a sales org not found, leaves org null.
		DynamicObject saleOrg = null;
		if (null == outChannel) {
			getModel().setValue("org", null);
		}
		if (null != outChannel) {
			DynamicObject channelSaleOrg = outChannel.getDynamicObject("saleorg");
			if (null != channelSaleOrg) {
				DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id",
						new QFilter[] { new QFilter("bos_org.id", "=", channelSaleOrg.getPkValue()) });

				if ((null != orgs) && (orgs.length > 0)) {
					saleOrg = orgs[0];
				}
			}
			getModel().setValue("org", saleOrg);
		}
	}

	/**
	 * Takes the new out channel from the change set and passes it on.
	 */
	private void setCurrencyByOutChannel(PropertyChangedArgs e) {
		DynamicObject outChannel = (DynamicObject) e.getChangeSet()[0].getNewValue();
		setCurrencyByOutChannel(outChannel);
	}

	protected void setCurrencyByOutChannel() {
		Object value = getModel().getValue("outchannelid");
		if (null != value) {
			setCurrencyByOutChannel((DynamicObject) value);
		}
	}

	/**
	 * Currency is only ever set, never cleared: a channel without a currency, or no channel,
	 * leaves the previous currencyid in place.
	 */
	private void setCurrencyByOutChannel(DynamicObject outChannel) {
		if (null != outChannel) {
			DynamicObject currency = outChannel.getDynamicObject("currency");
			if (null != currency) {
				getModel().setValue("currencyid", currency.getPkValue());
			}
		}
	}

	/**
	 * Only the value "2" counts as reverse; null or any other value is treated as forward.
	 */
	private boolean isOppositeDirection() {
		String outDirection = (String) getModel().getValue("outdirection");
		if (outDirection != null && "2".equals(outDirection)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 when no out channel is set, which the newentry guard and the warehouse F7 filter
	 * rely on.
	 */
	private long getOutStockChannelPKValue() {
		Object channelId = getF7PKValue("outchannelid");
		return null == channelId ? 0L : ((Long) channelId).longValue();
	}

	/**
	 * Deleting bill rows changes the total, so sumqty is recomputed from the remaining rows.
	 */
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		switch (entryName) {
		case "billentry":
			recalSumQty();
		default:
			break;
		}
	}

	/**
	 * After import, each row whose warehouse uses locations gets that warehouse's first enabled
	 * default location, replacing any imported location; rows without a warehouse, or whose
	 * warehouse has no default, keep theirs. sumqty is then recomputed.
	 */
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		DynamicObjectCollection entriesCol = getModel().getEntryEntity("billentry");
		for (int i = 0; i < entriesCol.size(); i++) {
			DynamicObject warehouse = getF7Value("stockid", i);
			if (null != warehouse) {
				boolean enableLocation = warehouse.getBoolean("enablelocation");
				if (enableLocation) {
					QFilter qFilter = new QFilter("warehouseid", "=", warehouse.getPkValue());
					qFilter = qFilter.and("isdefault", "=", Boolean.TRUE);
					qFilter = qFilter.and("enable", "=", Enable.ENABLE.toString());
					List<Object> locationIdList = QueryServiceHelper.queryPrimaryKeys("ococic_location",
							qFilter.toArray(), "", 1);
					if (!CollectionUtils.isEmpty(locationIdList)) {
						setValue("stockaddrid", locationIdList.get(0), i);
					}
				}
			}
		}
		recalSumQty();
	}

	/**
	 * Sums the quantity of every bill row into sumqty. Example: rows of 3 and 2.5 give 5.5; with
	 * no rows sumqty is 0.
	 */
	private void recalSumQty() {
		BigDecimal sumqty = BigDecimal.ZERO;
		DynamicObjectCollection entity = getModel().getEntryEntity("billentry");
		for (DynamicObject entry : entity) {
			BigDecimal qty = entry.getBigDecimal("quantity");

			sumqty = sumqty.add(qty);
		}
		setValue("sumqty", sumqty);
	}

	/**
	 * PC库存调减单传值：根据传入的参数直接填充单据界面
	 * 
	 * @param customParams
	 */
	private void updateBillValuesForStockOut(Map<String, Object> customParams) {
		// 出库渠道
		getModel().setValue("outchannelid", customParams.get("outchannelid"));
		// 单据类型
		getModel().setValue("billtypeid", customParams.get("billtypeid"));
		// 销售组织
		getModel().setValue("org", customParams.get("org"));
		// 币别
		getModel().setValue("currencyid", customParams.get("currencyid"));

		// 出库数量
		getModel().setValue("sumqty", customParams.get("sumqty"));
		// 备注
		getModel().setValue("remark",
				ResManager.loadKDString("库存调减", "StockOutBillEdit_13", "occ-ococic-formplugin"));

		// The single row is added straight to the data entity and filled only from the custom
		// parameters, with *_id values and dates parsed from their string form. loadRefence then
		// loads the referenced objects so the row shows full item, unit and warehouse data.
		DynamicObjectCollection entry = this.getView().getModel()
				.getDataEntity(true).getDynamicObjectCollection("billentry");
		// 添加一行数据
		DynamicObject newEntry = entry.addNew();
		newEntry.set("itemid_id", customParams.get("itemid"));
		newEntry.set("materielid_id", customParams.get("materielid"));
		newEntry.set("unitid_id", customParams.get("unitid"));
		newEntry.set("auxptyid_id", customParams.get("auxptyid"));
		newEntry.set("lotnumber", customParams.get("lotnumber"));
		newEntry.set("lotid_id", customParams.get("lotid"));
		newEntry.set("projectid_id", customParams.get("projectid"));
		if(customParams.get("productdate") != null) {
			newEntry.set("productdate", DateUtil.getDateFormat(customParams.get("productdate").toString()));
		}
		if(customParams.get("expiredate") != null) {
			newEntry.set("expiredate", DateUtil.getDateFormat(customParams.get("expiredate").toString()));
		}
		newEntry.set("unitid_id", customParams.get("unitid"));
		newEntry.set("quantity", customParams.get("quantity"));
		newEntry.set("baseunitid_id", customParams.get("baseunitid"));
		newEntry.set("basequantity", customParams.get("basequantity"));
		newEntry.set("auxptyunitid_id", customParams.get("auxptyunitid"));
		newEntry.set("auxquantity", customParams.get("auxquantity"));

		newEntry.set("stockid_id", customParams.get("stockid"));
		newEntry.set("stockaddrid_id", customParams.get("stockaddrid"));
		newEntry.set("stockstatusid_id", customParams.get("stockstatusid"));
		newEntry.set("stocktypeid_id", customParams.get("stocktypeid"));
		newEntry.set("ownertype", customParams.get("ownertype"));
		newEntry.set("ownerid_id", customParams.get("ownerid"));
		newEntry.set("keepertype", customParams.get("keepertype"));
		newEntry.set("keeperid_id", customParams.get("keeperid"));
		newEntry.set("snunit_id", customParams.get("snunit"));
		newEntry.set("snquantity", customParams.get("snquantity"));
		
		BusinessDataServiceHelper.loadRefence(entry.toArray(), entry.getDynamicObjectType());
	}
}
