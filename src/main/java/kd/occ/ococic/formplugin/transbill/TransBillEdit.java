/*
 * Runs the edit form of a bill that moves stock from an out channel and warehouse to an in channel
 * and warehouse. Header changes cascade into row defaults, prices, exchange rate and quantities
 * through propertyChanged, which every setValue feeds unless the triggerChangeEvent flag is false.
 * Goods come from a picker, either as copied JSON rows or as a draw from sales orders through a
 * conversion rule. After each pick, receipt rows are rebuilt from the source orders' discounts and
 * rollback amounts are recomputed. Serial numbers, scanned one at a time or in a batch, are
 * grouped by stock dimensions and then merged into matching rows or added as new rows. A
 * page-cache flag set before a draw makes afterCreateNewData restore the channels and recompute
 * the drawn quantities.
 */
package kd.occ.ococic.formplugin.transbill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.billalgorithm.TransBillAlgorithmForForm;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.OcocicLotConst;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.helper.CSerialHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.helper.LspWapper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;
import kd.occ.ococic.business.transbill.TransBillSelectItemReturnData;
import kd.occ.ococic.business.transbill.TransBillSelectItemReturnDataEntry;
import kd.occ.ococic.enums.SnStatusEnum;

/**
 * 单据类型:移仓单
 * 移仓单编辑表单插件
 *
 */
public class TransBillEdit extends OcbaseBillPlugin implements BeforeF7SelectListener {
    /**
     * Built lazily by getAlgorithm and then kept for the plugin's lifetime; it wraps the model as
     * it was at creation, and every quantity recalculation in this class shares it.
     */
    private TransBillAlgorithmForForm billAlgo = null;

    /**
     * Every call site goes through this accessor rather than the field, so the algorithm exists
     * before its first use without being built in the constructor.
     */
    private TransBillAlgorithmForForm getAlgorithm() {
        if (billAlgo == null) {
            billAlgo = new TransBillAlgorithmForForm(this.getModel());
        }
        return billAlgo;
    }

    /**
     * 选择商品（非进销）
     */
    private static final String SELECTTRANSGOODS = "selecttransgoods";
    /**
     * 选择商品（进销存）
     */
    private static final String SELECTTRANSITEM = "selecttransitem";
    /**
     * 是否从单据转换跳转过来
     */
    protected static final String ISFROMBOTP = "isfrombotp";
    /**
     * 序列号批量录入
     */
    private static final String SNBATCHINPUT = "snbatchinput";
    /**
     * 单独录入序列号
     */
    private static final String SNINPUT = "sninput";

    /**
     * Registers the listed fields so that beforeF7Select can narrow their lookups, and registers
     * the clickable controls so that click can route them by key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加基础资料的监听
        addF7Listener(this, new String[]{"outchannelid", "outwarehouseid_h", "inchannelid", "inwarehouseid_h",
                "itemid", "unit", "outwarehouseid", "inwarehouseid", "outlocationid", "inlocationid",
                "serialid", "deliveryaddressid"});
        addClickListeners(new String[]{SNBATCHINPUT});
        addClickListeners(new String[]{"lotnumber"});
        addClickListeners(new String[]{"serialnumber"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Imported bills skip this defaulting, so imported values are not overwritten;
        // afterImportData only refreshes the quantity total.
        if (!this.isFromImport()) {
            setBillTransBillType();
            // Mirrors the bill type into billtypedata; a later change to billtypedata is copied
            // back into billtypeid by propertyChanged.
            this.setValue("billtypedata", this.getF7Value("billtypeid"));
            // 结算组织
            long saleOrgId = (long) getModel().getValue("saleorgid_id");
            setSettleOrg(saleOrgId);
            // 单据日期
            this.setValue("exratedate", DateUtil.getNowDate());
            // 从单据转换跳转过来
            if (this.getView().getPageCache().get(ISFROMBOTP) != null) {
                // 获取调入渠道
                long inChannelId = Long.parseLong(this.getView().getPageCache().get("inchannelid"));
                // 获取调出渠道
                long outChannelId = Long.parseLong(this.getView().getPageCache().get("outchannelid"));
                // Restores the channels that were current before the drawn bill replaced the
                // model; each setValue here also passes through the propertyChanged cascade.
                this.setValue("inchannelid", inChannelId);
                this.setValue("outchannelid", outChannelId);
                // Each drawn row's approved quantities are recomputed from its approved base
                // quantity, row by row in index order.
                DynamicObjectCollection itemList = getModel().getEntryEntity("itementry");
                if (itemList != null && itemList.size() > 0) {
                    for (int i = 0; i < itemList.size(); i++) {
                        this.getAlgorithm().calQtysByItemApproveBaseQty(i);
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 绑定数据后单据类型字段默认值不会自动设置，手工设置
        this.setValue("billtypedata", this.getF7Value("billtypeid"), false);
        getModel().getDataEntity().getDataEntityState().setBizChanged(false);
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        // The source control's key selects the action; keys not handled here fall through to the
        // empty default.
        Control control = (Control) e.getSource();
        String key = control.getKey();
        switch (key) {
            case "lotnumber":
                // 点击商品批号，显示列表信息
                int rowIndex = this.getCurrentRowIndex("itementry");

                // isNullItemId shows a tip when the row has no item, so the user sees why nothing
                // opened.
                if (isNullItemId(rowIndex)) {
                    return;
                }

                // The lot list's close callback is "lotnumber", and closedCallBack handles it by
                // filling the current row from the selected lot date row.
                showLotInfoF7(rowIndex);
                break;
            case "serialnumber":
                // 点击序列号
                int parentRowIndex = this.getCurrentRowIndex("itementry");

                if (isNullItemId(parentRowIndex)) {
                    return;
                }

                // The serial F7 is opened from code, so its filters are replaced first with the
                // row-based list from getSNFilterByItemId; beforeF7Select still adds its own
                // serialid filters when the lookup opens.
                BasedataEdit snIdBaseEdit = this.getControl("serialid");
                int subRowIndex = this.getCurrentRowIndex("itementry");
                snIdBaseEdit.setQFilters(this.getSNFilterByItemId(subRowIndex));
                snIdBaseEdit.click();
                break;
            case SNBATCHINPUT:
                // Modal dialog; its String array of serial numbers comes back in closedCallBack
                // under SNBATCHINPUT.
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("ococic_batchinputserial");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, SNBATCHINPUT));
                this.getView().showForm(parameter);
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the select-goods key opens a dialog here, before the operation itself runs; every
        // key still reaches the superclass afterwards.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case SELECTTRANSGOODS:
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("ococic_selecttransgoods");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, SELECTTRANSGOODS));
                this.getView().showForm(parameter);
                break;
            default:
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The item picker is shown only when the operation result reports success, and it opens in
        // EDIT status.
        String key = args.getOperateKey();
        switch (key) {
            case SELECTTRANSITEM:
                if (args.getOperationResult().isSuccess()) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("ococic_selecttransitem");
                    parameter.setStatus(OperationStatus.EDIT);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCloseCallBack(new CloseCallBack(this, SELECTTRANSITEM));
                    this.getView().showForm(parameter);
                }
                break;
            default:
        }
        super.afterDoOperation(args);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "itementry":
                // A deleted row's source discounts must no longer appear in the receipt rows, so
                // they are rebuilt, with the rows' rollback amounts, before the total is recalculated.
                this.resetRecEntry();
                for (DynamicObject item : getModel().getEntryEntity("itementry")) {
                    // Rows are addressed by seq - 1, so this relies on seq matching each row's
                    // position in the entry.
                    this.setRollBackAmountInfo(item.getInt("seq") - 1);
                }
                // Recomputed last, so the total reflects only the rows that remain.
                this.recalSumQty();
                break;
            default:
        }
        super.afterDeleteRow(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case SNBATCHINPUT:
                // The batch dialog returns a String array. It is copied into an ArrayList because
                // Arrays.asList is fixed-size and checkSnExist removes entries from the list.
                String[] snArray = (String[]) evt.getReturnData();
                if (snArray != null && snArray.length > 0) {
                    List<String> snList = new ArrayList<>(Arrays.asList(snArray));
                    // Serials already on the bill are dropped first, so addSnToEntry looks up and
                    // attaches only the remainder.
                    this.checkSnExist(snList);
                    this.addSnToEntry(snList);
                }
                break;
            case "lotnumber":
                Object returnData = evt.getReturnData();
                if (returnData == null) {
                    return;
                }
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                // Only the first selected row is read: its entry key is the lot date row and its
                // primary key is the lot, and both become query filters in setLotInfoByLot.
                Object entryPk = rowInfo.getEntryPrimaryKeyValues()[0];
                Object pk = rowInfo.getPrimaryKeyValues()[0];
                // The row index is read when the list closes, so the lot goes to whichever item
                // row is current at that moment.
                int rowIndex = this.getCurrentRowIndex("itementry");
                setLotInfoByLot(Long.parseLong(pk.toString()), Long.parseLong(entryPk.toString()), null, rowIndex);
                break;
            case SELECTTRANSGOODS:
                // The goods picker can return either a typed result, which is drawn through
                // conversion, or a JSONArray of ready row data, which is copied field by field.
                if (evt.getReturnData() instanceof TransBillSelectItemReturnData) {
                    selectItemReturnDataToPage4SaleOrder(evt);
                } else {
                    selectItemReturnDataToPage(evt);
                }
                break;
            case SELECTTRANSITEM:
                // Only a typed result is handled here; any other return value leaves the bill
                // unchanged.
                if (evt.getReturnData() instanceof TransBillSelectItemReturnData) {
                    selectItemReturnDataToPage4SaleOrder(evt);
                }
                break;
            default:
        }
    }

    private void selectItemReturnDataToPage4SaleOrder(ClosedCallBackEvent evt) {
        // Each returned entry becomes one selected row that addresses a sales order header, its
        // itementry row and its deliverysubentity row, all with long keys.
        TransBillSelectItemReturnData selectReturnItemReturnData = (TransBillSelectItemReturnData) evt.getReturnData();
        String sourceEntityNumber = "ocbsoc_saleorder";
        String targetEntityNumber = "ococic_transbill";
        // Conversion rule id passed as-is into DrawArgs together with the source and target entity
        // numbers.
        String ruleId = "1809351124923683840";
        List<ListSelectedRow> selectedRows = new ArrayList<>(selectReturnItemReturnData.getEntries().size());
        ListSelectedRow listSelectedRow;
        for (TransBillSelectItemReturnDataEntry selectReturnItemReturnDataEntry : selectReturnItemReturnData.getEntries()) {
            listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(selectReturnItemReturnDataEntry.getPrimaryKeyValue());
            listSelectedRow.setPkLongType(true);
            listSelectedRow.setEntryEntityKey("itementry");
            listSelectedRow.setEntryPrimaryKeyValue(selectReturnItemReturnDataEntry.getEntryPrimaryKeyValue());
            listSelectedRow.setEntryPkLongType(true);
            listSelectedRow.setSubEntryEntityKey("deliverysubentity");
            listSelectedRow.setSubEntryPrimaryKeyValue(selectReturnItemReturnDataEntry.getSubEntryPrimaryKeyValue());
            listSelectedRow.setSubEntryPkLongType(true);
            selectedRows.add(listSelectedRow);
        }
        // Drawing into this page's id makes the conversion target the bill that is currently open.
        String targetPageId = this.getView().getPageId();
        DrawArgs args = new DrawArgs(sourceEntityNumber, targetEntityNumber, ruleId, selectedRows, targetPageId);

        // These three entries are named in the draw arguments for clearing, so item rows, receipt
        // rows and serial rows from the current bill are not kept beside the drawn data.
        List<String> clearEntrys = new ArrayList<>(3);
        clearEntrys.add("itementry");
        clearEntrys.add("recentryentity");
        clearEntrys.add("subentryentity");

        args.setClearEntrys(clearEntrys);

        // 提交选单请求
        ConvertOperationResult drawResult = ConvertServiceHelper.draw(args);
        // On failure, the conversion message is shown and the current model stays as it was.
        if (drawResult.isSuccess()) {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
            List<DynamicObject> targetBillObjs;

            // The provider loads referenced base data for the converted objects, so basedata
            // fields are filled before the bill is placed into the model.
            targetBillObjs = drawResult.loadTargetDataObjects(new IRefrencedataProvider() {

                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                    BusinessDataReader.loadRefence(objs, dType);
                }

            }, targetMainType);
            // Only the first converted bill is used, since the draw targets a single page.
            DynamicObject targetBill = targetBillObjs.get(0);

            // Cached before the model is replaced, using the channel ids that are current at this
            // moment; afterCreateNewData reads these entries to restore both channels.
            this.getView().getPageCache().put(ISFROMBOTP, "1");
            this.getView().getPageCache().put("inchannelid", getModel().getValue("inchannelid_id").toString());
            this.getView().getPageCache().put("outchannelid", getModel().getValue("outchannelid_id").toString());

            this.getView().getModel().createNewData(targetBill);
            this.getView().updateView();

            // Prices are fetched per drawn row, again using seq - 1 as the row index.
            DynamicObjectCollection itemEntry = getModel().getEntryEntity("itementry");
            for (DynamicObject item : itemEntry) {
                int rowIndex = item.getInt("seq") - 1;
                fetchTaxPrice(rowIndex);
            }
        } else {
            this.getView().showErrorNotification(drawResult.getMessage());
        }

        // Runs whether or not the draw succeeded, so the receipt rows and rollback amounts always
        // match the item rows now in the model.
        resetRecEntry();

        DynamicObjectCollection itemEntry = getModel().getEntryEntity("itementry");
        for (DynamicObject item : itemEntry) {
            int rowIndex = item.getInt("seq") - 1;
            setRollBackAmountInfo(rowIndex);
        }
    }

    private void getPageSelectItem(TransBillSelectItemReturnData selectReturnItemReturnData) {
        // Does nothing when the bill has no item rows.
        DynamicObjectCollection itemEntry = getModel().getEntryEntity("itementry");
        if (itemEntry == null || itemEntry.isEmpty()) {
            return;
        }

        // The list is the picker's own, and it is extended in place.
        List<TransBillSelectItemReturnDataEntry> returnDataEntries = selectReturnItemReturnData.getEntries();

        for (DynamicObject item : itemEntry) {
            long primaryKeyValue = item.getLong("srcbillid");
            long entryPrimaryKeyValue = item.getLong("srcbillentryid");
            long subEntryPrimaryKeyValue = item.getLong("srcdeliveryid");
            // Rows that lack any of the three source ids, or that the anyMatch test reports as
            // already listed, are skipped; each remaining row adds one entry carrying its order,
            // order row and delivery row ids.
            boolean isExist = returnDataEntries.stream().anyMatch(r -> r.getEntryPrimaryKeyValue() == primaryKeyValue
                    && r.getEntryPrimaryKeyValue() == entryPrimaryKeyValue
                    && r.getSubEntryPrimaryKeyValue() == subEntryPrimaryKeyValue);
            if (primaryKeyValue == 0 || entryPrimaryKeyValue == 0 || subEntryPrimaryKeyValue == 0 || isExist) {
                continue;
            }
            TransBillSelectItemReturnDataEntry dataEntry = new TransBillSelectItemReturnDataEntry();
            dataEntry.setPrimaryKeyValue(primaryKeyValue);
            dataEntry.setEntryPrimaryKeyValue(entryPrimaryKeyValue);
            dataEntry.setSubEntryPrimaryKeyValue(subEntryPrimaryKeyValue);
            returnDataEntries.add(dataEntry);
        }
    }

    private void selectItemReturnDataToPage(ClosedCallBackEvent evt) {
        // An empty or null array adds no rows and leaves the receipt rows untouched.
        JSONArray returnDataArray = (JSONArray) evt.getReturnData();
        if (returnDataArray == null || returnDataArray.isEmpty()) {
            return;
        }

        // The returned indexes follow the order of the JSON array, so newRows[i] pairs with
        // element i. afterAddRow has already filled owners, keepers and warehouses on these rows.
        int[] newRows = getModel().batchCreateNewEntryRow("itementry", returnDataArray.size());

        for (int i = 0; i < returnDataArray.size(); i++) {
            JSONObject jsonData = returnDataArray.getJSONObject(i);
            int index = newRows[i];
            // The flag is turned off while source fields are copied, so propertyChanged skips its
            // cascade; for example, setting itemid would otherwise clear the row's lot and
            // serials, and setting lotnumber would start a new lot lookup.
            triggerChangeEvent = false;
            this.setValue("srcbillentity", jsonData.getString("srcbillentity"), index);
            this.setValue("srcbillid", jsonData.getLong("srcbillid"), index);
            this.setValue("srcbillnumber", jsonData.getString("srcbillnumber"), index);
            this.setValue("srcbillentryid", jsonData.getLong("srcbillentryid"), index);
            this.setValue("srcbillentryseq", jsonData.getInteger("srcbillentryseq"), index);
            this.setValue("itemid", jsonData.getLong("itemid"), index);
            this.setValue("unit", jsonData.getLong("unit"), index);
            this.setValue("srcqty", jsonData.getBigDecimal("srcqty"), index);
            this.setValue("srcprice", jsonData.getBigDecimal("srcprice"), index);
            this.setValue("srctaxprice", jsonData.getBigDecimal("srctaxprice"), index);
            this.setValue("taxrate", jsonData.getBigDecimal("taxrate"), index);
            this.setValue("taxrateid", jsonData.getLong("taxrateid"), index);
            this.setValue("srcpricediscount", jsonData.getBigDecimal("srcpricediscount"), index);
            this.setValue("srcunitdiscount", jsonData.getBigDecimal("srcunitdiscount"), index);
            this.setValue("srcpmtdiscount", jsonData.getBigDecimal("srcpmtdiscount"), index);
            this.setValue("srcrecdiscount", jsonData.getBigDecimal("srcrecdiscount"), index);
            this.setValue("srcdiscountamount", jsonData.getBigDecimal("srcdiscountamount"), index);
            this.setValue("scmlotid", jsonData.getLong("scmlotid"), index);
            this.setValue("lotid", jsonData.getLong("lotid"), index);
            this.setValue("lotnumber", jsonData.getString("lotnumber"), index);
            this.setValue("productdate", jsonData.getDate("productdate"), index);
            this.setValue("expiredate", jsonData.getDate("expiredate"), index);

            // The flag is turned back on before pricing, so the price fields that fetchTaxPrice
            // writes do pass through propertyChanged.
            triggerChangeEvent = true;

            fetchTaxPrice(index);
        }

        // Runs once after all rows are added, so every copied source row's discounts appear in the
        // receipt rows.
        resetRecEntry();
    }

    private void resetRecEntry() {
        // Clearing comes first, so every early return below leaves the receipt entry empty.
        getModel().deleteEntryData("recentryentity");

        DynamicObjectCollection itemEntry = getModel().getEntryEntity("itementry");
        if (itemEntry == null || itemEntry.isEmpty()) {
            return;
        }
        // Both lists keep duplicates. List.remove(Object) drops only the first 0L, so ids [0, 5,
        // 0] become [5, 0], and a bill with a single hand-entered row returns early.
        List<Long> srcBillIds = itemEntry.stream().map(r -> r.getLong("srcbillid")).collect(Collectors.toList());
        List<Long> srcBillEntryIds = itemEntry.stream().map(r -> r.getLong("srcbillentryid")).collect(Collectors.toList());
        srcBillIds.remove(0L);
        srcBillEntryIds.remove(0L);

        if (srcBillIds.isEmpty() || srcBillEntryIds.isEmpty()) {
            return;
        }

        // Flattened query that returns one row per sales order receipt row, with fields addressed
        // as "recentryentity.x".
        QFilter filter = new QFilter("id", "in", srcBillIds);
        String selectFields = String.join(",", "id"
                , "recentryentity.id"
                , "recentryentity.cashpoolid"
                , "recentryentity.cashpoolsrcid"
                , "recentryentity.cashpoolsrcentryid"
                , "recentryentity.cashpoolsrcentity"
                , "recentryentity.cashpoolsrcnumber"
                , "recentryentity.receiptoffsetid"
                , "recentryentity.accounttypeid"
        );
        DynamicObjectCollection recEntryEntity = QueryServiceHelper.query("ocbsoc_saleorder", selectFields, filter.toArray());
        if (recEntryEntity == null || recEntryEntity.isEmpty()) {
            return;
        }

        // Limits the discount rows to those whose itementryid is a source entry id on this bill,
        // so discounts of source order lines that were not picked are left out.
        filter = new QFilter("id", "in", srcBillIds);
        filter.and("recdiscountentry.itementryid", "in", srcBillEntryIds);
        selectFields = String.join(",", "id"
                , "recdiscountentry.id"
                , "recdiscountentry.itementryid"
                , "recdiscountentry.recentryid"
                , "recdiscountentry.recdiscountamount"
                , "recdiscountentry.unitrecdiscount"
        );
        DynamicObjectCollection recDiscountEntryEntity = QueryServiceHelper.query("ocbsoc_saleorder", selectFields, filter.toArray());
        if (recDiscountEntryEntity == null || recDiscountEntryEntity.isEmpty()) {
            return;
        }

        // Keyed by receipt row id; when a key repeats, the first row wins.
        Map<Long, DynamicObject> recEntryMap = recEntryEntity.stream().collect(Collectors.toMap(k -> k.getLong("recentryentity.id"), Function.identity(), (r1, r2) -> r1));
        // One new receipt row is created per discount row, not per receipt row. A receipt row that
        // discounts two picked lines therefore yields two rows, each tagged with its own
        // recsrcbillentryid.
        int[] rowIndexs = getModel().batchCreateNewEntryRow("recentryentity", recDiscountEntryEntity.size());
        for (int i = 0; i < recDiscountEntryEntity.size(); i++) {
            DynamicObject recDiscountEntry = recDiscountEntryEntity.get(i);
            DynamicObject recEntry = recEntryMap.get(recDiscountEntry.getLong("recdiscountentry.recentryid"));

            int rowIndex = rowIndexs[i];
            // The cash pool, offset and account fields come from the parent receipt row, which is
            // found through the discount row's recentryid.
            setValue("cashpoolid", recEntry.getLong("recentryentity.cashpoolid"), rowIndex);
            setValue("cashpoolsrcentity", recEntry.getString("recentryentity.cashpoolsrcentity"), rowIndex);
            setValue("cashpoolsrcid", recEntry.getLong("recentryentity.cashpoolsrcid"), rowIndex);
            setValue("cashpoolsrcnumber", recEntry.getString("recentryentity.cashpoolsrcnumber"), rowIndex);
            setValue("cashpoolsrcentryid", recEntry.getLong("recentryentity.cashpoolsrcentryid"), rowIndex);
            setValue("receiptoffsetid", recEntry.getLong("recentryentity.receiptoffsetid"), rowIndex);
            setValue("accounttypeid", recEntry.getLong("recentryentity.accounttypeid"), rowIndex);

            // The amounts and the source line id come from the discount row; setRollBackAmountInfo
            // later matches recsrcbillentryid against an item row's srcbillentryid.
            setValue("recdiscountamount", recDiscountEntry.getBigDecimal("recdiscountentry.recdiscountamount"), rowIndex);
            setValue("unitrecdiscount", recDiscountEntry.getBigDecimal("recdiscountentry.unitrecdiscount"), rowIndex);
            setValue("recsrcbillentryid", recDiscountEntry.getLong("recdiscountentry.itementryid"), rowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // False while selectItemReturnDataToPage copies source fields, so bulk writes skip this
        // whole cascade, including the pricing and algorithm calls at the end.
        if (!triggerChangeEvent) {
            return;
        }
        // 取出当前变化字段的key
        String key = e.getProperty().getName();
        // 取出当前变化字段的行号值
        int rowIndex = getRowIndex(e);
        // 取出字段变化前的值
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (key) {
            case "saleorgid":
                // A new sales org gives a new settlement company, and the exchange rate is
                // refreshed after it.
                setSettleOrg((long) getModel().getValue("saleorgid_id"));
                break;
            case "settlecurrencyid":
                // 设置汇率表
                setExRateTable();
                break;
            case "sumtaxamount":
                this.setValue("ordertaxamount", getModel().getValue("sumtaxamount"));
                break;
            case "billtypedata":
                // Copied into billtypeid, whose own change then reloads the type-driven settings
                // through setBillTransBillType.
                if (key.equals("billtypedata")) {
                    // 给单据类型字段设置值
                    this.setValue("billtypeid", getF7Value("billtypedata"));
                }
                break;
            case "billtypeid":
                // 设置移仓单类型
                setBillTransBillType();
                break;
            case "transbilldriver":
                // 设置移仓单渠道
                setTransBillChannel();
                break;
            case "transbillchannelid":
                // 默认送货地址
                long transbillchannelId = (long) getModel().getValue("transbillchannelid_id");
                DynamicObject deliveryAddress = ChannelHelper.getDefaultDeliveryAddressByChannelId(transbillchannelId);
                getModel().setValue("deliveryaddressid", deliveryAddress != null ? deliveryAddress.get("id") : null);
                break;
            case "itemid":
                // 商品变化时，清空商品明细中的序列号
                this.getModel().deleteEntryData("subentryentity");
                this.setValue("lotnumber", null, rowIndex);
                this.setValue("lotid", null, rowIndex);
                break;
            case "auxptyid":
                // 辅助属性变化时，清空商品批号
                this.setValue("lotnumber", null, rowIndex);
                this.setValue("lotid", null, rowIndex);
                break;
            case "lotnumber":
                // 商品批号字段变化时，清空商品批号信息
                this.setValue("lotid", null, rowIndex);
                this.setValue("productdate", null, rowIndex);
                this.setValue("expiredate", null, rowIndex);
                // Resolves the typed number: exactly one lot date row fills the lot fields,
                // several open the lot list, and none clears the number.
                setLotInfoByLot(0, 0, this.getStringValue("lotnumber", rowIndex), rowIndex);
                break;
            case "approveqty":
                // 商品数量变化，计算基本数量、辅助数量、小计
            case "unit":
                // approveqty and unit share this branch: the algorithm recomputes the dependent
                // quantities, then the row's rollback and credit amounts and the bill total
                // follow.
                getAlgorithm().calQtysByItemApproveQty(rowIndex);
                this.setRollBackAmountInfo(rowIndex);//退款回退信息
                this.recalSumQty();//重新计算数量合计
                break;
            case "approveassistqty":
                // 商品辅助数量，计算基本数量、数量、小计
                getAlgorithm().calQtysByItemAssistApproveQty(rowIndex);
                this.recalSumQty();//重新计算数量合计
                break;
            case "outchannelid":
                // 选择调出渠道时，设置货主、保管者、结算币别、默认调出仓库、销售组织
                DynamicObject channelDynObj = this.getF7Value("outchannelid");
                DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
                int size = entryColl.size();
                for (int i = 0; i < size; i++) {
                    this.setValue("outownerid", channelDynObj, i);
                    this.setValue("outkeeperid", channelDynObj, i);
                    // Every row's out warehouse is cleared, so a warehouse owned by the previous
                    // channel is not kept.
                    this.setValue("outwarehouseid", null, i);
                }
                // 默认结算币别
                long settleCurrencyId = 0;
                // 销售组织
                long saleOrgId = 0;
                long stockId = 0;
                long outChannelId = 0;
                if (channelDynObj != null) {
                    outChannelId = channelDynObj.getLong("id");
                    settleCurrencyId = channelDynObj.getLong("currency_id");
                    saleOrgId = channelDynObj.getLong("saleorg_id");
                    // Default stock as resolved by ChannelHelper with these flags; a result of 0
                    // leaves the header out warehouse empty.
                    stockId = ChannelHelper.getChannelDefaultDeliveryStockId(outChannelId, false, true, false);
                }
                // Setting the currency reprices every row through fetchTaxPrice, and setting
                // saleorgid re-derives the settlement org and exchange rate.
                this.setValue("settlecurrencyid", settleCurrencyId);
                this.setValue("outwarehouseid_h", stockId == 0 ? null : stockId);
                this.setValue("saleorgid", saleOrgId);
                // The bill's channel may depend on the out channel when the driver is "A" or
                // unset.
                setTransBillChannel();
                break;
            case "inchannelid":
                // 获取默认收货仓
                long inStockId = 0;
                // 调入渠道为空，则调入仓库也置为空
                // 获取调入渠道对象
                DynamicObject inChannelDynObj = this.getF7Value("inchannelid");
                if (inChannelDynObj != null) {
                    long inChannelId = inChannelDynObj.getLong("id");
                    inStockId = ChannelHelper.getChannelDefaultDeliveryStockId(inChannelId, true, false, false);
                }
                // A cleared channel, or one without a default stock, leaves the header in
                // warehouse empty.
                this.setValue("inwarehouseid_h", inStockId == 0 ? null : inStockId);
                // 设置调入货主为渠道
                DynamicObjectCollection entryColl1 = getModel().getEntryEntity("itementry");
                int size1 = entryColl1.size();
                for (int i = 0; i < size1; i++) {
                    this.setValue("inownerid", inChannelDynObj, i);
                    this.setValue("inkeeperid", inChannelDynObj, i);
                    // Unlike a header warehouse change, which fills only empty rows, this
                    // overwrites every row's in warehouse, owner and keeper.
                    this.setValue("inwarehouseid", inStockId == 0 ? null : inStockId, i);
                }
                setTransBillChannel();
                break;
            case "outwarehouseid_h":
            case "inwarehouseid_h":
                // Fills only the rows that have no warehouse yet, through setEntryWarehouseId.
                batchSetEntryWarehouseId();
                break;
            case "outwarehouseid":
                // 调出仓库变化时，清空调出仓位
                this.setValue("outlocationid", null, rowIndex);
                break;
            case "inwarehouseid":
                // 调入仓库变化时，清空调入仓位
                this.setValue("inlocationid", null, rowIndex);
                break;
            case "serialid":
                // 序列号变化时，填写序列号编码
                Object serialNumber = null;
                // Copies the chosen serial's number text; a cleared serial clears the text.
                DynamicObject serialDynObj = this.getF7Value("serialid", rowIndex);
                if (serialDynObj != null) {
                    serialNumber = serialDynObj.getString("number");
                }
                this.setValue("serialnumber", serialNumber, rowIndex);
                break;
            case "materialid":
                // 商品扩展表变化时，填写默认税率
                DynamicObject materialDynObj = this.getF7Value("materialid", rowIndex);
                Object taxrateId = null;
                if (materialDynObj != null) {
                    // Writing taxrateid triggers the taxrateid branch, which then copies the rate
                    // value.
                    taxrateId = DynamicObjectUtils.getPkValue(materialDynObj, "taxrate");
                }
                this.setValue("taxrateid", taxrateId, rowIndex);
                break;
            case "taxrateid":
                // 税率变化时，基于默认税率设置默认税率值
                DynamicObject taxrateDynObj = this.getF7Value("taxrateid", rowIndex);
                BigDecimal taxrate = BigDecimal.ZERO;
                if (taxrateDynObj != null) {
                    // A cleared tax rate stores 0 rather than null.
                    taxrate = taxrateDynObj.getBigDecimal("taxrate");
                }
                // 表体税率值设置为表体所选税率的税率值
                this.setValue("taxrate", taxrate, rowIndex);
                break;
            case "discounttype":
                //折扣方式变化时
            case "discount":
                //折扣率/单位折扣变化时
                changeDiscountType(key, oldValue, rowIndex);
                break;
            case SNINPUT:
                String snInput = (String) getModel().getValue(SNINPUT);

                // An empty value adds nothing, so clearing the field afterwards never adds a
                // serial.
                if (StringUtils.isNotNull(snInput)) {
                    List<String> snList = new ArrayList<>();
                    snList.add(snInput);
                    checkSnExist(snList);
                    addSnToEntry(snList);
                }
                // Blanked after every use, so the next scan starts from an empty field.
                getModel().setValue(SNINPUT, "");

                break;
            default:
                break;
        }

        // Runs for every key, including keys without a case above: fetchTaxPrice filters by key
        // itself, and the algorithm then recalculates whatever depends on the changed field.
        fetchTaxPrice(key, rowIndex);
        getAlgorithm().calByChange(key, rowIndex);
    }

    protected void fetchTaxPrice(String key, int rowIndex) {
        // A change of customer (in channel) or currency affects every row's price, while quantity,
        // unit and gift changes reprice only their own row.
        switch (key) {
            case "inchannelid":
            case "settlecurrencyid":
                DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
                int entryCount = itemEntryColl.size();
                for (int index = 0; index < entryCount; index++) {
                    this.fetchTaxPrice(index);
                }
                break;
            case "approveqty":
            case "unit":
            case "ispresent":
                fetchTaxPrice(rowIndex);
                break;
            default:
                break;
        }
    }

    private void fetchTaxPrice(int rowIndex) {
        // An index with no row returns without fetching a price.
        DynamicObject itemEntryDynObj = this.getModel().getEntryRowEntity("itementry", rowIndex);
        if (itemEntryDynObj == null) {
            return;
        }

        // 组织渠道价格计算参数
        PriceFetchParam params = new PriceFetchParam();
        // The casts expect Long ids on the header fields; the in channel is sent as the customer.
        params.setSaleorgId((long) getModel().getValue("saleorgid_id"));
        params.setCustomerId((long) getModel().getValue("inchannelid_id"));
        // Policy price id and item assist attribute are always sent as 0, and the price date is
        // today rather than the bill date.
        params.setPolicyPriceId(0L);
        params.setCurrencyId((long) getModel().getValue("settlecurrencyid_id"));
        params.setOrderDate(DateUtil.getNowDate());
        params.setQty(DynamicObjectUtils.getBigDecimal(itemEntryDynObj, "approveqty"));
        params.setItemId(DynamicObjectUtils.getDynamicObjectLPkValue(itemEntryDynObj, "itemid"));
        params.setUnitId(DynamicObjectUtils.getDynamicObjectLPkValue(itemEntryDynObj, "unit"));
        params.setItemAssistattrId(0L);
        params.setMaterialAssistattrId(DynamicObjectUtils.getDynamicObjectLPkValue(itemEntryDynObj, "auxptyid"));
        params.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_ORG);

        // The result's tax price, discount type and discount are then written to the row.
        PriceFetchResult result = PriceServiceUtil.getItemPrice(params);
        setTaxPriceByPriceFetchResult(result, rowIndex);
    }

    private void setTaxPriceByPriceFetchResult(PriceFetchResult result, int rowIndex) {
        // 折扣方式为折扣率时，按折扣率计算折扣额
        BigDecimal discountAmount = result.getDiscount();
        if (DiscountTypeEnum.DISRATE.getValue().equals(result.getDiscountType())) {
            // When the policy price is zero, the item price is the base. Example: item price 50,
            // discount 12.5 → 12.5 / 100 at scale 3 = 0.125, and 50 × 0.125 = 6.25, stored as
            // 6.2500000000.
            if (result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
                // 折扣方式为折扣率时，折扣额 = 商品含税单价 * 折扣率
                discountAmount = result.getItemPrice().multiply(result.getDiscount().divide(BigDecimalConstants.ONEHUNDRED, result.getDiscount().scale() + 2, RoundingMode.HALF_UP)).setScale(10, RoundingMode.HALF_UP);
            } else {
                discountAmount = result.getPolicyPrice().multiply(result.getDiscount().divide(BigDecimalConstants.ONEHUNDRED, result.getDiscount().scale() + 2, RoundingMode.HALF_UP)).setScale(10, RoundingMode.HALF_UP);
            }
        }

        boolean isPresent = this.getBooleanValue("ispresent", rowIndex);
        // A non-zero policy price wins over the item price; gift rows get a tax price of 0 either
        // way.
        BigDecimal policyPrice = result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0 ? result.getItemPrice() : result.getPolicyPrice();
        this.setValue("taxprice", isPresent ? BigDecimal.ZERO : policyPrice, rowIndex, true);
        this.setValue("discounttype", result.getDiscountType(), rowIndex);

        // Gift rows keep the returned discount rate but get a discount amount of 0.
        discountAmount = isPresent ? BigDecimal.ZERO : discountAmount;

        this.setValue("discount", result.getDiscount(), rowIndex);
        this.setValue("discountamount", discountAmount, rowIndex);
    }

    /**
     * 计算明细行的回退金额、信用价税合计、信用税额，并更新收款明细的回退金额
     *
     * @param rowIndex 明细行索引
     */
    private void setRollBackAmountInfo(int rowIndex) {
        // The approved quantity is read before the base quantity; the first is used for the row
        // amounts and the second for the receipt rows.
        BigDecimal qty = (BigDecimal) this.getModel().getValue("approveqty", rowIndex);
        BigDecimal baseQty = (BigDecimal) this.getModel().getValue("approvebaseqty", rowIndex);
        BigDecimal srcQty = (BigDecimal) this.getModel().getValue("srcqty", rowIndex);
        BigDecimal srcRecDiscount = (BigDecimal) this.getModel().getValue("srcrecdiscount", rowIndex);
        BigDecimal rollbackAmount = BigDecimal.ZERO;
        // Rollback is the per-unit receipt discount times the quantity. Example: srcqty 10,
        // srcrecdiscount 30, qty 4 → 30 / 10 = 3.0000000000, times 4 = 12. It stays 0 when either
        // source value is zero.
        if (!(BigDecimal.ZERO.compareTo(srcQty) == 0) && !(BigDecimal.ZERO.compareTo(srcRecDiscount) == 0)) {
            rollbackAmount = qty.multiply(srcRecDiscount.divide(srcQty, 10, RoundingMode.HALF_UP));
        }
        this.getModel().setValue("transrollbackamount", rollbackAmount, rowIndex);

        BigDecimal srcTaxPrice = (BigDecimal) this.getModel().getValue("srctaxprice", rowIndex);
        BigDecimal srcUnitDiscount = (BigDecimal) this.getModel().getValue("srcunitdiscount", rowIndex);
        BigDecimal credittaxamount = BigDecimal.ZERO;

        // Credit tax amount = qty × (srctaxprice − srcunitdiscount). Example: 4 × (113 − 3) = 440.
        // It is 0 when either source value is null.
        if (srcTaxPrice != null && srcUnitDiscount != null) {
            credittaxamount = qty.multiply(srcTaxPrice.subtract(srcUnitDiscount));
        }

        this.getModel().setValue("credittaxamount", credittaxamount, rowIndex);

        BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
        BigDecimal credittax = BigDecimal.ZERO;

        // The rate is a percentage. At 13%: 440 / 1.13 = 389.3805309735, times 0.13 gives a credit
        // tax of 50.619469026555 and a credit amount of 389.380530973445. A zero or empty rate
        // leaves the tax at 0, and the amount then equals the tax amount.
        if (taxRate != null && taxRate.compareTo(BigDecimal.ZERO) > 0) {
            taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED);
            credittax = credittaxamount.divide(taxRate.add(BigDecimal.ONE), 10, RoundingMode.HALF_UP).multiply(taxRate);
        }
        this.getModel().setValue("credittax", credittax, rowIndex);
        this.getModel().setValue("creditamount", credittaxamount.subtract(credittax), rowIndex);
        DynamicObjectCollection itemEntryList = getModel().getEntryEntity("itementry");
        // The header return total is summed again over all rows on every call, so it already
        // includes the value just written to this row.
        if (itemEntryList != null && !itemEntryList.isEmpty()) {
            BigDecimal returnTaxAmount = BigDecimal.ZERO;
            for (DynamicObject itemEntry : itemEntryList) {
                returnTaxAmount = returnTaxAmount.add(itemEntry.getBigDecimal("credittaxamount"));
            }
            this.getModel().setValue("returntaxamount", returnTaxAmount);
        }

        //根据当前明细行的源单分录ID，查找移仓单收款明细，设置退款回退信息
        long srcBillEntryId = (long) this.getModel().getValue("srcbillentryid", rowIndex);

        if (srcBillEntryId == 0) {
            return;
        }

        DynamicObjectCollection recEntryEntity = getModel().getEntryEntity("recentryentity");
        if (recEntryEntity == null || recEntryEntity.isEmpty()) {
            return;
        }
        // The counter gives each receipt row's index, which getValue and setValue need, because
        // the loop walks the row objects.
        AtomicInteger index = new AtomicInteger();
        for (DynamicObject recEntry : recEntryEntity) {
            int recRowIndex = index.getAndIncrement();
            if (recEntry.getLong("recsrcbillentryid") == srcBillEntryId) {
                BigDecimal unitRecDiscount = (BigDecimal) this.getModel().getValue("unitrecdiscount", recRowIndex);
                // Receipt rollback = unit receipt discount × approved base quantity. Example: 2.5
                // × 8 = 20. Unlike the row rollback above, it uses the base quantity.
                this.getModel().setValue("recrollbackamount", unitRecDiscount.multiply(baseQty), recRowIndex);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        /** 取出当前变化的字段key */
        String key = e.getProperty().getName();
        // 添加表头基础资料过滤
        switch (key) {
            case "outchannelid":
                // 拥有该类型数据权限的所有渠道的集合
                F7Utils.addF7Filter(e, getCommonOwnerFitler());
                break;
            case "inchannelid":
                // 调出渠道为空时，不可选择调入渠道
                if (isNullOutChannel()) {
                    e.setCancel(true);
                    return;
                }
                // 1.选取本渠道或本渠道的下级渠道。
                long outchannelid = DynamicObjectUtils.getPkValue(this.getF7Value("outchannelid"));
                // 2.移仓单的业务类型 == ‘0’ 是内部移仓，只能选调出渠道；<>‘0’是外部移仓，不可选调出渠道
                Object transBillType = this.getValue("transbilltype");
                // For type "0", the only selectable in channel is the out channel itself. For any
                // other type, the choice is the authorized channels plus the bill's channel and
                // all their descendants, minus the out channel.
                if ("0".equals(transBillType)) {
                    QFilter qFilter = new QFilter("id", "=", outchannelid);
                    F7Utils.addF7Filter(e, qFilter);
                } else {
                    // 拥有当前渠道数据权限的所有渠道集合;
                    Set<Long> channelIdSet = getSubChannelIds();
                    // 剔除调出渠道
                    channelIdSet.remove(outchannelid);
                    QFilter qFilter = new QFilter("id", "in", channelIdSet);
                    F7Utils.addF7Filter(e, qFilter);
                }
                break;
            case "serialid": {
                // Narrows serials to the current row's item and lot and to the header out channel
                // and warehouse, and to serials that are in stock; the lot filter is added only
                // when the row has one.
                DynamicObject itemEntry = getCurrentRowInfo("itementry");
                if (itemEntry != null) {
                    List<QFilter> filters = new ArrayList<>();

                    filters.add(new QFilter("itemid", "=", itemEntry.getLong("itemid_id")));
                    filters.add(new QFilter("channelid", "=", getModel().getValue("outchannelid_id")));
                    filters.add(new QFilter("channelstockid", "=", getModel().getValue("outwarehouseid_h_id")));
                    filters.add(new QFilter("snstatus", "=", SnStatusEnum.INSTOCK.getValue()));
                    long lotId = itemEntry.getLong("lotid_id");

                    if (lotId != 0) {
                        filters.add(new QFilter("lotid", "=", lotId));
                    }

                    F7Utils.addF7Filter(e, filters);
                }
                break;
            }
            case "deliveryaddressid":
                // Addresses are limited to those whose orderchannel is the bill's channel.
                long transChannelId = (long) getModel().getValue("transbillchannelid_id");
                F7Utils.addF7Filter(e, new QFilter("orderchannel", "=", transChannelId));
                break;
            default:
                break;
        }
        setEntryF7Select(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Only item rows get defaults; both header channels may be null, which leaves those row
        // fields empty.
        if ("itementry".equals(entryName)) {
            DynamicObject outChannelDynObj = this.getF7Value("outchannelid");
            DynamicObject inChannelDynObj = this.getF7Value("inchannelid");
            // 设置行默认
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                this.setValue("outownerid", outChannelDynObj, rowIndex);
                this.setValue("outkeeperid", outChannelDynObj, rowIndex);
                this.setValue("inownerid", inChannelDynObj, rowIndex);
                this.setValue("inkeeperid", inChannelDynObj, rowIndex);
                // Row warehouses are copied from the header only where the row has none.
                setEntryWarehouseId(rowIndex);
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // afterCreateNewData skips defaulting for imports, so only the quantity total is refreshed
        // here.
        this.recalSumQty();
    }

    /**
     * 单据体商品基础资料过滤
     *
     * @param e
     */
    private void setEntryF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // The event row is used for row-scoped lookups such as units and locations.
        int rowIndex = e.getRow();
        switch (key) {
            case "itemid":
                // Items can be chosen only after the out channel is set, because the sale-control
                // filter needs it.
                if (isNullOutChannel()) {
                    e.setCancel(true);
                    return;
                }
                List<QFilter> allQFilterList = getItemFilter();
                F7Utils.addF7Filter(e, allQFilterList);
                break;
            case "unit":
                setUnitIdF7Select(e, rowIndex);
                break;
            case "outwarehouseid_h":
            case "outwarehouseid":
                if (isNullOutChannel()) {
                    e.setCancel(true);
                    return;
                }
                // Warehouses are limited to those owned by the matching channel, for both the
                // header and the row field.
                F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=",
                        DynamicObjectUtils.getPkValue(this.getF7Value("outchannelid"))));
                break;
            case "inwarehouseid_h":
            case "inwarehouseid":
                // 获取调入渠道
                if (isNullInChannel()) {
                    e.setCancel(true);
                    return;
                }
                F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=",
                        DynamicObjectUtils.getPkValue(this.getF7Value("inchannelid"))));
                break;
            case "outlocationid":
                // 点击调出仓位时，检查调出仓库是否为空
                if (isNullOutWarehouse(rowIndex)) {
                    e.setCancel(true);
                    return;
                }
                // Locations are limited to the warehouse already chosen on the same row.
                F7Utils.addF7Filter(e, new QFilter("warehouseid", "=",
                        DynamicObjectUtils.getPkValue(this.getF7Value("outwarehouseid", rowIndex))));
                break;
            case "inlocationid":
                // 点击调入仓位时，检查调入仓库是否为空
                if (isNullInWarehouse(rowIndex)) {
                    e.setCancel(true);
                    return;
                }
                F7Utils.addF7Filter(e, new QFilter("warehouseid", "=",
                        DynamicObjectUtils.getPkValue(this.getF7Value("inwarehouseid", rowIndex))));
                break;
            default:
        }
    }

    /**
     * 单位基础资料过滤
     *
     * @param e
     * @param rowIndex
     */
    private void setUnitIdF7Select(BeforeF7SelectEvent e, int rowIndex) {
        // A unit cannot be chosen before an item, because the unit list depends on the item's
        // material.
        if (isNullItemId(rowIndex)) {
            e.setCancel(true);
            return;
        }
        // 基于物料及基本单位过滤计量单位
        Object materialId = this.getF7PKValue("materialid", rowIndex);
        Object baseUnitId = this.getF7PKValue("baseunit", rowIndex);
        // Returns the units tied to this material and base unit, with "1" passed as-is; the lookup
        // then keeps only those ids.
        List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(
                materialId != null ? Long.valueOf(materialId.toString()) : Long.valueOf(0),
                baseUnitId != null ? Long.valueOf(baseUnitId.toString()) : Long.valueOf(0), "1");
        QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
        F7Utils.addF7Filter(e, fixconFilter);
    }

    /**
     * 商品F7-公用过滤
     *
     * @return
     */
    private List<QFilter> getItemFilter() {
        // 0L is passed unchanged as the middle argument.
        long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
        long channelId = DynamicObjectUtils.getPkValue(this.getF7Value("outchannelid"));
        List<QFilter> allQFilters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, 0L, channelId);
        if (allQFilters == null) {
            // 控制失败，指定全不可选
            allQFilters = new ArrayList<>(1);
            // No record has id 0, so this filter leaves the item lookup empty.
            allQFilters.add(new QFilter("id", "=", 0));
        }
        return allQFilters;
    }

    /**
     * 判断调出渠道是否为空
     *
     * @return
     */
    public boolean isNullOutChannel() {
        // Public and not a pure check: when the channel is empty it also shows a tip to the user.
        DynamicObject dynObj = this.getF7Value("outchannelid");
        if (dynObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择调出渠道。", "TransBillEdit_0", "occ-ococic-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 判断调入渠道是否为空
     *
     * @return
     */
    private boolean isNullInChannel() {
        // Same pattern for the in channel: a true result has already shown its tip.
        DynamicObject dynObj = this.getF7Value("inchannelid");
        if (dynObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择调入渠道。", "TransBillEdit_1", "occ-ococic-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 判断调出仓库是否为空
     *
     * @param rowIndex
     * @return
     */
    private boolean isNullOutWarehouse(int rowIndex) {
        // Reads the row's own out warehouse, not the header one.
        DynamicObject dynObj = this.getF7Value("outwarehouseid", rowIndex);
        if (dynObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择调出仓库。", "TransBillEdit_2", "occ-ococic-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 判断调入仓库是否为空
     *
     * @param rowIndex
     * @return
     */
    private boolean isNullInWarehouse(int rowIndex) {
        // Reads the row's own in warehouse, not the header one.
        DynamicObject dynObj = this.getF7Value("inwarehouseid", rowIndex);
        if (dynObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择调入仓库。", "TransBillEdit_3", "occ-ococic-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 判断商品编码是否为空
     *
     * @param rowIndex
     * @return
     */
    private boolean isNullItemId(int rowIndex) {
        // Used as a guard before lots, serials and units; a true result has already told the user
        // what is missing.
        DynamicObject dynObj = this.getF7Value("itemid", rowIndex);
        if (dynObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商品编码。", "TransBillEdit_4", "occ-ococic-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 获取过滤条件
     *
     * @return
     */
    private List<QFilter> getSNFilterByItemId(int rowIndex) {
        // With no item on the row, the list stays empty. Otherwise it always holds the item,
        // in-stock status and lock filters, and other conditions are added only for values that
        // are set.
        List<QFilter> filterList = new ArrayList<>(20);

        DynamicObject itemDynObj = this.getF7Value("itemid", rowIndex);
        long itemId = DynamicObjectUtils.getPkValue(itemDynObj);
        if (itemId == 0) {
            return filterList;
        }
        // 商品控制
        filterList.add(new QFilter("itemid", "=", itemId));
        long auxptyId = DynamicObjectUtils.getPkValue(this.getF7Value("auxptyid", rowIndex));
        // 辅助属性控制
        if (auxptyId > 0) {
            filterList.add(new QFilter("auxptyid", "=", auxptyId));
        }
        // 序列号状态及锁定状态控制
        filterList.add(new QFilter("snstatus", "=", SnStatusEnum.INSTOCK.getValue()));
        // The lock status must equal the char '0'.
        filterList.add(new QFilter("lockstatus", "=", '0'));
        // 调出渠道控制
        Object outChannelId = this.getF7PKValue("outchannelid");
        if (null != outChannelId) {
            filterList.add(new QFilter("channelid", "=", outChannelId));
        }
        // 批号控制
        long lotId = DynamicObjectUtils.getPkValue(this.getF7Value("lotid", rowIndex));
        if (lotId > 0) {
            filterList.add(new QFilter("lotid", "=", lotId));
        }
        // 生产日期
        Date productDate = (Date) this.getValue("productdate", rowIndex);
        if (null != productDate) {
            filterList.add(new QFilter("productdate", "=", DateUtil.formatDate(productDate)));
        }
        // 到期日期
        Date expireDate = (Date) this.getValue("expiredate", rowIndex);
        if (null != expireDate) {
            filterList.add(new QFilter("effectivedate", "=", DateUtil.formatDate(expireDate)));
        }
        // 仓库控制
        long wareHouseId = DynamicObjectUtils.getPkValue(this.getF7Value("outwarehouseid", rowIndex));
        if (wareHouseId > 0) {
            filterList.add(new QFilter("channelstockid", "=", wareHouseId));
        }
        // 仓位控制
        long locationId = DynamicObjectUtils.getPkValue(this.getF7Value("outlocationid", rowIndex));
        if (locationId > 0) {
            filterList.add(new QFilter("channellocationid", "=", locationId));
        }
        // 库存状态控制
        long stockStatusId = DynamicObjectUtils.getPkValue(this.getF7Value("outstockstatusid", rowIndex));
        if (stockStatusId > 0) {
            filterList.add(new QFilter("channelstockstatusid", "=", stockStatusId));
        }
        // 库存类型控制
        long stockTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("outstocktypeid", rowIndex));
        if (stockTypeId > 0) {
            filterList.add(new QFilter("channelstocktypeid", "=", stockTypeId));
        }
        // 货主类型控制
        String ownerType = this.getStringValue("outownertype", rowIndex);
        if (StringUtils.isNotEmpty(ownerType)) {
            filterList.add(new QFilter("ownertype", "=", ownerType));
        }
        // 货主控制
        long ownerId = DynamicObjectUtils.getPkValue(this.getF7Value("outownerid", rowIndex));
        if (ownerId > 0) {
            filterList.add(new QFilter("ownerid", "=", ownerId));
        }
        // 保管者类型
        String keeperType = this.getStringValue("outkeepertype", rowIndex);
        if (StringUtils.isNotEmpty(keeperType)) {
            filterList.add(new QFilter("keepertype", "=", keeperType));
        }
        // 保管者控制
        long keeperId = DynamicObjectUtils.getPkValue(this.getF7Value("outkeeperid", rowIndex));
        if (keeperId > 0) {
            filterList.add(new QFilter("keeperid", "=", keeperId));
        }
        return filterList;
    }

    /**
     * 商品批号列表F7
     *
     * @param rowIndex 当前行索引
     */
    private void showLotInfoF7(int rowIndex) {
        // The list shows the lot number and its dates; each row of the result is a date row of a
        // lot.
        List<String> showFields = new ArrayList<>(10);

        showFields.add("number");

        showFields.add("productdate");

        showFields.add("expiredate");

        // Opened with false and style 2; the close handler reads only the first selected row.
        ListShowParameter listShowParam = ShowFormHelper.createShowListForm("ococic_lot", false, 2);

        listShowParam.setCustomParam("entity", "ococic_lot");

        listShowParam.setCustomParam("entry", "ococic_lotdate");

        listShowParam.setCustomParam("isEntryMain", Boolean.TRUE);

        listShowParam.setCustomParam("showFields", showFields);

        // The wrapper removes the list's plugins and registers one script plugin in their place.
        LspWapper lspWapper = new LspWapper(listShowParam);

        lspWapper.clearPlugins();

        lspWapper.registerScript("kingdee.occ.occba.mainpage.dynamicformlistscriptplugin");

        // Rows are not merged, so each date row of a lot stays a separate choice.
        lspWapper.setMergeRow(false);

        listShowParam.setAppId("ococic");

        ListFilterParameter listFilter = new ListFilterParameter();

        listFilter.setQFilters(this.getLotFilterByItemId(rowIndex));

        listShowParam.setListFilterParameter(listFilter);

        listShowParam.setCaption(ResManager.loadKDString("商品批号", "TransBillEdit_5", "occ-ococic-formplugin", new Object[0]));

        // The "lotnumber" callback id routes the choice to setLotInfoByLot in closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "lotnumber");

        listShowParam.setCloseCallBack(closeCallBack);

        this.getView().showForm(listShowParam);

    }

    /**
     * 商品批号过滤条件
     *
     * @param rowIndex 当前行索引
     * @return 过滤条件信息
     */
    private List<QFilter> getLotFilterByItemId(int rowIndex) {

        List<QFilter> filters = new ArrayList<>(3);

        DynamicObject itemDynObj = this.getF7Value("itemid", rowIndex);

        long itemId = DynamicObjectUtils.getPkValue(itemDynObj);

        // Returns no filters when the row has no item; the click path checks the item before the
        // list opens.
        if (itemId == 0) {

            return filters;

        }
        // 限定商品-商品综合
        filters.add(new QFilter("itemid", "=", itemId));
        // 限定商品批号启用
        filters.add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        // 选择商品辅助属性控制
        long auxptyId = DynamicObjectUtils.getPkValue(this.getF7Value("auxptyid", rowIndex));

        if (auxptyId > 0) {
            // 限定商品辅助属性
            filters.add(new QFilter("auxptyid", "=", auxptyId));

        }

        return filters;

    }

    /**
     * 根据商品批号设置行上批号信息
     *
     * @param lotId      批号
     * @param lotEntryId 批号明细
     * @param lotNumber  批号编码
     * @param rowIndex   当前行索引
     */
    private void setLotInfoByLot(long lotId, long lotEntryId, String lotNumber, int rowIndex) {
        // Each argument adds a filter only when it is set, so any mix of id, date-row id and
        // number may be used.
        List<QFilter> filterList = new ArrayList<>(3);

        if (lotId > 0) {
            filterList.add(new QFilter("id", "=", lotId));
        }
        if (lotEntryId > 0) {
            filterList.add(new QFilter(String.join(".", "ococic_lotdate", "id"), "=", lotEntryId));
        }
        if (StringUtils.isNotEmpty(lotNumber)) {
            filterList.add(new QFilter("number", "=", lotNumber));
        }

        DynamicObjectCollection lotDynObjColl = null;

        // With no filters, no query runs and the number is cleared below.
        if (!CommonUtils.isNull(filterList)) {
            lotDynObjColl = QueryServiceHelper.query("ococic_lot",
                    String.join(",", "number", "id", "auxptyid",
                            OcocicLotConst.EF_lotdate_productdate,
                            OcocicLotConst.EF_lotdate_expiredate),
                    filterList.toArray(new QFilter[filterList.size()]));
        }

        if (CommonUtils.isNull(lotDynObjColl)) {
            this.setValue("lotnumber", null, rowIndex);
        } else if (lotDynObjColl != null && lotDynObjColl.size() == 1) {
            DynamicObject lotDynObj = lotDynObjColl.get(0);

            // 取出批号的辅助属性，当前行的辅助属性为空时直接更新上
            long auxptyId = lotDynObj.getLong("auxptyid");
            // The lot's auxiliary attribute is written only when the row has none and the lot has
            // one.
            if (this.getF7PKValue("auxptyid", rowIndex) == null && auxptyId > 0) {
                this.setValue("auxptyid", auxptyId, rowIndex);
            }
            this.setValue("lotid", lotDynObj.getLong("id"), rowIndex, false);
            this.setValue("lotnumber", lotDynObj.getString("number"), rowIndex, false);
            this.setValue("productdate", lotDynObj.getDate(OcocicLotConst.EF_lotdate_productdate), rowIndex, false);
            this.setValue("expiredate", lotDynObj.getDate(OcocicLotConst.EF_lotdate_expiredate), rowIndex, false);
        } else if (lotDynObjColl != null && lotDynObjColl.size() > 1) {
            if (isNullItemId(rowIndex)) {
                return;
            }

            showLotInfoF7(rowIndex);
        }
    }

    private void changeDiscountType(String fieldName, Object oldValue, int rowIndex) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The default scale of 4 applies to rates; for unit discounts it is replaced by the
        // currency precision when a currency is set.
        int discountRateScale = 4;
        String discountType = (String) model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal) model.getValue("discount", rowIndex);
        //初始化折扣率，根据折扣方式分别限制不能大于100%和含税单价
        discountRate = discountRate != null ? discountRate : BigDecimal.ZERO;
        if (null != discountRate && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            // Rounded half up; for example 12.34567 becomes 12.3457.
            discountRate = discountRate.setScale(discountRateScale, RoundingMode.HALF_UP);
            // The rounded rate is written before the range check, so it stays rounded even when
            // the changed field is then put back.
            model.setValue("discount", discountRate, rowIndex);
            // Rates above 100 are rejected, for example 120; exactly 100 is accepted.
            if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
                this.setValue(fieldName, oldValue, rowIndex, false);
                this.getView().showTipNotification(ResManager.loadKDString("折扣方式为折扣率时，单位折扣（率）不能大于100%。", "TransBillEdit_6", "occ-ococic-formplugin", new Object[0]));
                return;
            }
            view.setEnable(Boolean.TRUE, rowIndex, new String[]{"discount"});
        } else if (null != discountRate && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            DynamicObject settleCurrencyDynObj = getF7Value("settlecurrencyid");
            if (settleCurrencyDynObj != null) {
                // Example: an amount precision of 2 turns 3.456 into 3.46.
                discountRateScale = settleCurrencyDynObj.getInt("amtprecision");
            }

            discountRate = discountRate.setScale(discountRateScale, RoundingMode.HALF_UP);
            // The rounded discount is stored and the field enabled only when it does not exceed
            // the row's price.
            if (isVerifyDiscount(discountRate, fieldName, oldValue, rowIndex)) {
                model.setValue("discount", discountRate, rowIndex);
                view.setEnable(Boolean.TRUE, rowIndex, new String[]{"discount"});
            }
        } else {
            // Any other type, or no type, disables the discount field and clears both the discount
            // and its amount.
            model.setValue("discount", null, rowIndex);
            view.setEnable(Boolean.FALSE, rowIndex, new String[]{"discount"});
            model.setValue("discountamount", null, rowIndex);
        }
    }

    private boolean isVerifyDiscount(BigDecimal discountRate, String fieldName, Object oldValue, int rowIndex) {
        // The header istax flag selects the comparison: the tax-inclusive price when set, the
        // plain price otherwise.
        boolean isTax = this.getBooleanValue("istax");
        BigDecimal priceAndTax;
        BigDecimal price;
        if (isTax) {
            priceAndTax = BigDecimalUtil.toBigDecimal(this.getModel().getValue("taxprice", rowIndex));
            // A discount equal to the price is allowed. Example: tax price 20 and discount 25 →
            // the changed field is put back and false is returned.
            if (discountRate.compareTo(priceAndTax) > 0) {
                this.setValue(fieldName, oldValue, rowIndex, false);
                this.getView().showTipNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣（率）不能大于含税单价。", "TransBillEdit_7", "occ-ococic-formplugin", new Object[0]));
                return false;
            }
        } else {
            price = BigDecimalUtil.toBigDecimal(this.getModel().getValue("price", rowIndex));
            if (discountRate.compareTo(price) > 0) {
                this.setValue(fieldName, oldValue, rowIndex, false);
                this.getView().showTipNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣（率）不能大于单价。", "TransBillEdit_8", "occ-ococic-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private void batchSetEntryWarehouseId() {
        // Every row gets setEntryWarehouseId, which fills only the missing warehouses.
        DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
        int size = entryColl.size();
        for (int i = 0; i < size; i++) {
            setEntryWarehouseId(i);
        }
    }

    /**
     * 将表头仓库ID,更新到表体上,表体上仓库为空才进行更新
     *
     * @param rowIndex
     */
    private void setEntryWarehouseId(int rowIndex) {
        Object outWarehouseId = this.getF7PKValue("outwarehouseid_h");
        Object inWarehouseId = this.getF7PKValue("inwarehouseid_h");
        // Rows that already have a warehouse keep it; an empty header warehouse leaves empty rows
        // unchanged.
        if (this.getF7PKValue("outwarehouseid", rowIndex) == null) {
            this.setValue("outwarehouseid", outWarehouseId, rowIndex);
        }
        if (this.getF7PKValue("inwarehouseid", rowIndex) == null) {
            this.setValue("inwarehouseid", inWarehouseId, rowIndex);
        }
    }

    /**
     * 根据单据类型参数设置移仓单业务类型，移仓单模式，数据源
     */
    private void setBillTransBillType() {
        DynamicObject billType = this.getF7Value("billtypeid");
        if (null != billType) {
            // The parameters are keyed by this form's entity name and the chosen bill type id.
            String formId = this.getModel().getDataEntity().getDataEntityType().getName();
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants(formId,
                    billType.getLong("id"));
            if (billTypeParam != null) {
                String businesstype = billTypeParam.getString("transbilltype");
                // Each parameter is written only when present, so a missing value keeps the
                // current field.
                if (businesstype != null) {
                    this.setValue("transbilltype", businesstype);
                    // 不是内部移仓时，清空调入渠道
                    if (!"0".equals(businesstype)) {
                        this.setValue("inchannelid",null);
                    }
                }
                String transmode = billTypeParam.getString("transmode");
                if (transmode != null) {
                    this.setValue("transmode", transmode);
                }
                DynamicObject datasources = billTypeParam.getDynamicObject("datasources");
                if (datasources != null) {
                    this.setValue("datasources", datasources);
                }

                //设置移仓单渠道=调出渠道/调入渠道
                String transbillDriver = billTypeParam.getString("transbilldriver");
                if(StringUtils.isNotNull(transbillDriver)){
                    // Writing the driver fires propertyChanged, which recomputes the bill's
                    // channel.
                    this.setValue("transbilldriver",transbillDriver);
                }
            }
        }
    }

    /**
     * 检查序列号是否已存在
     *
     * @param snList 序列号
     */
    private void checkSnExist(List<String> snList) {
        DynamicObjectCollection billEntryEntity = getModel().getEntryEntity("itementry");
        // Checks the serials across every item row, not only the current one.
        if (billEntryEntity == null || billEntryEntity.isEmpty()) {
            return;
        }
        for (DynamicObject billEntry : billEntryEntity) {
            DynamicObjectCollection subEntryList = billEntry.getDynamicObjectCollection("subentryentity");
            if (subEntryList == null || subEntryList.isEmpty()) {
                continue;
            }

            for (DynamicObject subEntry : subEntryList) {
                String snnum = subEntry.getString("serialnumber");
                // Removes only the first copy of a number, so a batch of [A, A, B] with A already
                // on the bill becomes [A, B].
                if (StringUtils.isNotNull(snnum) && snList.contains(snnum)) {
                    snList.remove(snnum);
                }
            }
        }
    }

    /**
     * SN码插入分录
     *
     * @param snList
     */
    private void addSnToEntry(List<String> snList) {
        if (snList == null || snList.isEmpty()) {
            return;
        }

        // Only in-stock serials of the header out channel are returned.
        String snStatus = SnStatusEnum.INSTOCK.getValue();
        long channelId = (long) getModel().getValue("outchannelid_id");
        JSONObject result = CSerialHelper.getSerialDataByScanNumber(snList, channelId, snStatus);
        JSONArray data = result.getJSONArray("data");

        // The tip lists every requested number, but it appears only when none were found; partial
        // matches go on silently.
        if (data.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("未找到序列号:%s", "TransBillEdit_9", "occ-ococic-formplugin", new Object[0]), Arrays.toString(snList.toArray())));
            return;
        }
        Map<String, List<JSONObject>> snKeyMap = new HashMap<>();
        for (JSONObject json : data.toJavaList(JSONObject.class)) {
            // The parts and their order must match the row key in snMatchEntry; otherwise scanned
            // serials never join existing rows and always produce new rows.
            String key = String.join("_"
                    , json.getString("itemid")
                    , json.getString("auxptyid")
                    , json.getString("lotid")
                    , json.getString("channelstockid")
                    , json.getString("channellocationid")
                    , json.getString("channelstockstatusid")
                    , json.getString("channelstocktypeid")
                    , json.getString("ownerid")
                    , json.getString("ownertype")
                    , json.getString("keeperid")
                    , json.getString("keepertype")
                    , json.getString("projectid")
                    , formatDate(json.getDate("productdate")) //yyyy-MM-dd
                    , formatDate(json.getDate("effectivedate")) //yyyy-MM-dd
            );
            // Serials with the same key share one list, kept in response order; each list becomes
            // one row.
            if (snKeyMap.containsKey(key) && snKeyMap.get(key) != null) {
                snKeyMap.get(key).add(json);
            } else {
                List<JSONObject> jsonList = new ArrayList<>();
                jsonList.add(json);
                snKeyMap.put(key, jsonList);
            }
        }
        // 分录与序列号对比，若有相同则填充
        snMatchEntry(snKeyMap);
        // 分录没有&校验通过，则新增分录
        snAddEntry(snKeyMap);

        DynamicObjectCollection billEntryEntity = getModel().getEntryEntity("itementry");
        // Loads the referenced base data of every row before the entry is written back, the view
        // refreshed and the total recomputed.
        BusinessDataServiceHelper.loadRefence(billEntryEntity.toArray(), billEntryEntity.getDynamicObjectType());
        getModel().setValue("itementry", billEntryEntity);
        getModel().updateEntryCache(billEntryEntity);
        getView().updateView();
        recalSumQty();
    }

    /**
     * 重新计算数量总计
     */
    private void recalSumQty() {
        BigDecimal sumqty = BigDecimal.ZERO;
        // Adds up the approved quantity of every row; an empty entry gives 0.
        DynamicObjectCollection entity = this.getModel().getEntryEntity("itementry");
        for (DynamicObject entry : entity) {
            BigDecimal qty = entry.getBigDecimal("approveqty");
            sumqty = sumqty.add(qty);
        }
        this.setValue("sumqty", sumqty);
    }

    private String formatDate(Date date) {
        // A missing date becomes an empty string, so rows and serials that both lack a date still
        // produce equal keys.
        if (date != null) {
            return new SimpleDateFormat("yyyy-MM-dd").format(date);
        } else {
            return "";
        }
    }

    /**
     * 序列号插入新分录
     *
     * @param snKeyMap
     */
    private void snAddEntry(Map<String, List<JSONObject>> snKeyMap) {
        DynamicObjectCollection billEntryEntity = getModel().getEntryEntity("itementry");
        // The map may already have been emptied by snMatchEntry.
        if (snKeyMap.isEmpty()) {
            // 若没有则返回
            return;
        }
        for (Map.Entry<String, List<JSONObject>> snMapEntry : snKeyMap.entrySet()) {
            List<JSONObject> jsonList = snMapEntry.getValue();
            // Rows are added straight to the collection, and each gets all of its fields from the
            // first serial of its group, since all serials in a group share the same key values.
            DynamicObject billEntry = billEntryEntity.addNew();
            // 商品信息
            billEntry.set("itemid_id", jsonList.get(0).getLong("itemid"));
            billEntry.set("auxptyid_id", jsonList.get(0).getLong("auxptyid"));
            billEntry.set("lotnumber", jsonList.get(0).getString("lotnum"));
            billEntry.set("lotid_id", jsonList.get(0).getLong("lotid"));
            // 调出信息
            billEntry.set("outwarehouseid_id", jsonList.get(0).getLong("channelstockid"));
            billEntry.set("outlocationid_id", jsonList.get(0).getLong("channellocationid"));
            billEntry.set("outstockstatusid_id", jsonList.get(0).getLong("channelstockstatusid"));
            billEntry.set("outstocktypeid_id", jsonList.get(0).getLong("channelstocktypeid"));
            billEntry.set("outownerid_id", jsonList.get(0).getLong("ownerid"));
            billEntry.set("outownertype", jsonList.get(0).getString("ownertype"));
            billEntry.set("outkeeperid_id", jsonList.get(0).getLong("keeperid"));
            billEntry.set("outkeepertype", jsonList.get(0).getString("keepertype"));
            billEntry.set("outprojectid_id", jsonList.get(0).getLong("projectid"));
            // 生产日期、到期日期
            billEntry.set("productdate", jsonList.get(0).getDate("productdate"));
            billEntry.set("expiredate", jsonList.get(0).getDate("effectivedate"));
            // 调入
            billEntry.set("inwarehouseid", this.getModel().getValue("inwarehouseid_h"));
            billEntry.set("instockstatus_id", 1042689155454212096L);
            billEntry.set("instocktype_id", 1042808009622820864L);
            billEntry.set("inownerid", this.getModel().getValue("inchannelid"));
            billEntry.set("inownertype", "ocdbd_channel");
            billEntry.set("inkeeperid", this.getModel().getValue("inchannelid"));
            billEntry.set("inkeepertype", "ocdbd_channel");
            // 物料
            long materialId = jsonList.get(0).getLong("material");
            billEntry.set("materialid_id", materialId);
            // 序列号数量
            BigDecimal snQty = new BigDecimal(jsonList.size());
            billEntry.set("serialqty", snQty);
            // 单位/换算+数量换算
            long snUnitId = jsonList.get(0).getLong("serialunit");
            long unitId = jsonList.get(0).getLong("stockunit");
            long baseUnitId = jsonList.get(0).getLong("baseunit");
            long assistUnitId = jsonList.get(0).getLong("assistunit");

            billEntry.set("serialunitid_id", snUnitId);
            billEntry.set("unit_id", unitId);
            billEntry.set("assistunitid_id", assistUnitId);
            billEntry.set("baseunit_id", baseUnitId);

            // The serial quantity is converted to base units, and the stock and assist quantities
            // are then derived from the base quantity, not from the serial quantity.
            BigDecimal baseQty = UnitConvertHelper
                    .calculateDestQty(snQty, materialId, snUnitId, baseUnitId);
            billEntry.set("approvebaseqty", baseQty);

            BigDecimal qty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, unitId);
            billEntry.set("approveqty", qty);

            BigDecimal assistQty = UnitConvertHelper
                    .calculateDestQty(baseQty, materialId, baseUnitId, assistUnitId);
            billEntry.set("approveassistqty", assistQty);

            // 序列码填充
            DynamicObjectCollection snEntry = billEntry.getDynamicObjectCollection("subentryentity");
            for (JSONObject json : jsonList) {
                DynamicObject sn = snEntry.addNew();
                sn.set("serialnumber", json.getString("serialno"));
                sn.set("serialid_id", json.getLong("serialid"));
            }
        }
    }

    /**
     * sn插入匹配分录
     *
     * @param snKeyMap
     */
    private void snMatchEntry(Map<String, List<JSONObject>> snKeyMap) {
        DynamicObjectCollection billEntryEntity = getModel().getEntryEntity("itementry");
        if (billEntryEntity == null || billEntryEntity.isEmpty()) {
            return;
        }
        // Builds the row key from the same fields as addSnToEntry's serial key, read from the
        // row's out-side fields; the row's expiredate stands in for effectivedate.
        Function<DynamicObject, String> snKey = billEntry -> String.join("_"
                    , billEntry.getString("itemid_id")
                    , billEntry.getString("auxptyid_id")
                    , billEntry.getString("lotid_id")
                    , billEntry.getString("outwarehouseid_id")
                    , billEntry.getString("outlocationid_id")
                    , billEntry.getString("outstockstatusid_id")
                    , billEntry.getString("outstocktypeid_id")
                    , billEntry.getString("outownerid_id")
                    , billEntry.getString("outownertype")
                    , billEntry.getString("outkeeperid_id")
                    , billEntry.getString("outkeepertype")
                    , billEntry.getString("outprojectid_id")
                    , this.formatDate(billEntry.getDate("productdate"))
                    , this.formatDate(billEntry.getDate("expiredate"))
            );
        // Every row copied from a source order is checked before any row takes a serial, so a
        // rejected batch leaves all rows as they were. As below, a key joins only its first row.
        Set<String> unmatchedKeys = new HashSet<>(snKeyMap.keySet());
        // One-based, for the row number shown in the tip.
        int rowindex = 0;
        for (DynamicObject billEntry : billEntryEntity) {
            rowindex++;
            String key = snKey.apply(billEntry);
            // Example: serialqty 5, 3 serials already on the row and 3 new ones → 6 > 5, so the
            // batch is rejected and that row's number is shown.
            if (unmatchedKeys.remove(key) && !StringUtils.isEmpty(billEntry.getString("srcbillnumber"))
                    && snKeyMap.get(key).size() + billEntry.getDynamicObjectCollection("subentryentity").size()
                    > billEntry.getBigDecimal("serialqty").intValue()) {
                snKeyMap.clear();
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("第%s行分录，序列号数量已超商品数量！", "TransBillEdit_10", "occ-ococic-formplugin", new Object[0]), rowindex));
                return;
            }
        }
        // A key is removed after its first matching row, so later rows with the same key are
        // skipped and snAddEntry creates no row for it.
        for (DynamicObject billEntry : billEntryEntity) {
            String key = snKey.apply(billEntry);
            // Rows copied from a source order keep their quantity; their serial count was checked
            // above. Rows entered by hand instead grow serialqty by the number
            // of serials and have their quantities recomputed.
            if (snKeyMap.containsKey(key)) {
                String srcbillnumber = billEntry.getString("srcbillnumber");
                BigDecimal snQty = billEntry.getBigDecimal("serialqty");
                DynamicObjectCollection snEntry = billEntry.getDynamicObjectCollection("subentryentity");
                // 若是匹配到商品明细中的分录，则序列号与行匹配
                if (StringUtils.isEmpty(srcbillnumber)) {
                    // Example: a hand-entered row with serialqty 2 that gets 3 new serials → 5,
                    // and its base, stock and assist quantities are then converted again from 5.
                    snQty = snQty.add(new BigDecimal(snKeyMap.get(key).size()));
                    billEntry.set("serialqty", snQty);

                    long snUnitId = billEntry.getLong("serialunitid_id");
                    long unitId = billEntry.getLong("unit_id");
                    long baseUnitId = billEntry.getLong("baseunit_id");
                    long assistUnitId = billEntry.getLong("assistunitid_id");
                    long materialId = billEntry.getLong("materialid_id");

                    BigDecimal baseQty = UnitConvertHelper
                            .calculateDestQty(snQty, materialId, snUnitId, baseUnitId);
                    billEntry.set("approvebaseqty", baseQty);

                    BigDecimal qty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, unitId);
                    billEntry.set("approveqty", qty);

                    BigDecimal assistQty = UnitConvertHelper
                            .calculateDestQty(baseQty, materialId, baseUnitId, assistUnitId);
                    billEntry.set("approveassistqty", assistQty);
                }

                for (JSONObject json : snKeyMap.get(key)) {
                    DynamicObject sn = snEntry.addNew();
                    sn.set("serialnumber", json.getString("serialno"));
                    sn.set("serialid_id", json.getLong("serialid"));
                }
                snKeyMap.remove(key);
            }
        }
    }

    private void setSettleOrg(long saleOrgId) {
        // With a sales org of 0, or when no company is found, the settlement org is cleared; the
        // exchange rate is refreshed in either case.
        Object settleorgId = null;
        if (saleOrgId != 0) {
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgId, Boolean.FALSE, Boolean.TRUE);
            if (!CollectionUtils.isEmpty(map)) {
                settleorgId = map.get("id");
            }
        }
        this.setValue("settleorgid", settleorgId);
        setExRateTable();
    }

    private Set<Long> getSubChannelIds() {
        // The user's authorized channels plus the bill's channel; one 0 is removed, which is the
        // bill channel's id when it is empty.
        List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
        long transChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("transbillchannelid"));
        channelIdList.add(transChannelId);
        channelIdList.remove(0L);
        Set<Long> channelIdSet = new HashSet<>(channelIdList);
        // The same set is passed as both the starting level and the running total, so the result
        // includes the starting channels.
        return this.searchSubChannelId(channelIdSet, channelIdSet);
    }

    private Set<Long> searchSubChannelId(Set<Long> channelIdSet, Set<Long> totalChanelIds) {
        // An empty level ends the search and returns the total collected so far.
        if (channelIdSet != null && !channelIdSet.isEmpty()) {
            QFilter qFilter = new QFilter("parent", "in", channelIdSet);
            qFilter.and("parent", ">", 0L);
            // Fetches the keys of all direct children of the current level; -1 is passed as the
            // limit.
            List<Object> subChannelIdList = QueryServiceHelper.queryPrimaryKeys("ocdbd_channel", qFilter.toArray(),
                    null, -1);
            if (subChannelIdList == null || subChannelIdList.isEmpty()) {
                return totalChanelIds;
            }

            // 只保留尚未收集的下级渠道，继续向下查找
            Set<Long> subChannelIds = subChannelIdList.stream().map(r -> (Long) r)
                    .filter(r -> !totalChanelIds.contains(r)).collect(Collectors.toSet());
            totalChanelIds.addAll(subChannelIds);

            return searchSubChannelId(subChannelIds, totalChanelIds);
        } else {
            return totalChanelIds;
        }
    }

    /**
     * 设置汇率表
     */
    private void setExRateTable() {
        // 结算组织
        DynamicObject settleOrgDynObj = this.getF7Value("settleorgid");
        // Without an accounting book, both ids stay 0 and are stored as null, and the rate is
        // computed from those zeros.
        long exratetableId = 0L;
        long basecurrrencyId = 0L;
        DynamicObject accountingSysDynObj = SaleOrderBusinessHelper
                .getAccountingSysbase(DynamicObjectUtils.getPkValue(settleOrgDynObj));
        if (accountingSysDynObj != null) {
            // 核算账簿的汇率表ID
            exratetableId = accountingSysDynObj.getLong("exratetable");
            basecurrrencyId = accountingSysDynObj.getLong("basecurrrency");
        }
        // 结算币别
        long settleCurId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        // Rate from the settlement currency to the book's base currency, taken from the book's
        // rate table on the bill's business date.
        BigDecimal exchangeRate = SaleOrderBusinessHelper.getExchangeRate(settleCurId, basecurrrencyId, exratetableId,
                (Date) this.getModel().getValue("bizdate"));

        this.setValue("exchangeratetable", exratetableId > 0 ? exratetableId : null);
        this.setValue("exchangerate", exchangeRate);
        this.setValue("basecurrencyid", basecurrrencyId > 0 ? basecurrrencyId : null);

        // Run after the base currency is written, so the edit lock is based on the new value.
        exChangeRateEnable();
    }

    /**
     * 汇率控制
     */
    private void exChangeRateEnable() {
        Object baseCurId = this.getF7PKValue("basecurrencyid");
        Object settleCurId = this.getF7PKValue("settlecurrencyid");
        // Example: settlement and base currency both the same → not editable; no settlement
        // currency → editable.
        boolean sameCurrency = settleCurId != null && settleCurId.equals(baseCurId);
        this.getView().setEnable(!sameCurrency, "exchangerate");
    }

    /**
     * 设置移仓单渠道
     */
    protected void setTransBillChannel(){

        // "B" takes the in channel; "A" or any other value takes the out channel.
        String transbillDriver = (String) getModel().getValue("transbilldriver");
        long transbillChannelId =0;
        long parent =0;
        switch (transbillDriver){
            case "B":
                DynamicObject inChannel = this.getF7Value("inchannelid");
                long inchannelId =0;
                if(inChannel!=null){
                    inchannelId = inChannel.getLong("id");
                    parent =inChannel.getLong("parent_id");
                }
                // Goes only one level up: a channel with a parent gives its parent, and a
                // top-level channel gives itself.
                transbillChannelId =parent==0 ? inchannelId:parent;
                break;
            case "A":
            default:
                DynamicObject outChannel = this.getF7Value("outchannelid");
                long outchannelId =0;
                if(outChannel!=null){
                    outchannelId = outChannel.getLong("id");
                    parent =outChannel.getLong("parent_id");
                }
                transbillChannelId =parent==0 ? outchannelId:parent;
                break;
        }
        // 0 is stored as null; setting a new bill channel also resets the default delivery address
        // through propertyChanged.
        this.setValue("transbillchannelid",transbillChannelId == 0 ? null : transbillChannelId);
    }
}
