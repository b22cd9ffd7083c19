/*
 * Maintains the channel inventory report form: it narrows each F7 picker by values chosen earlier
 * and fills the fields that depend on a change. Report channel, entry item and warehouse each
 * unlock the next picker, and an item change fills material, units, owner, keeper and default
 * warehouse. Lot numbers are resolved in setLotInfoByLot, which fills the row on one match or
 * opens the lot list on several; that list's close callback comes back into setLotInfoByLot with
 * the chosen ids. Imported rows are passed through setValueByImport, which fills only blank fields
 * and replays change handling through propertyChangedByData.
 */
package kd.occ.ococic.formplugin.inventoryreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.OcocicLotConst;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.helper.LspWapper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;
import kd.occ.ococic.business.helper.InventoryReportHelper;

/**
 * 渠道库存上报编辑插件
 */
public class InventoryReportEdit extends OcbaseBasePlugin implements BeforeF7SelectListener {

    /**
     * Callback id shared by the channel-change confirm dialog and confirmCallBack, which uses it
     * to recognise the answer.
     */
    private static final String REPORTCHANNELCHANGE = "reportchannelchange";

    /**
     * Protected so a subclass can supply another list; the report channel F7 keeps only channels
     * whose id is in this list.
     */
    protected List<Long> getAuthorizedChannelIdList() {
        return CUserHelper.getAuthorizedChannelIdList();
    }

    @Override
    public void registerListener(EventObject e) {
        // The seven keys are routed to beforeF7Select. The lotnumber click listener lets click()
        // open the lot list instead of only accepting typed text.
        super.registerListener(e);
        addF7Listener(this, "reportchannelid", "itemid", "unitid", "assistunitid", "warehouseid",
            "locationid", "lotnumberid");

        addClickListeners("lotnumber");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 更新源头改变值不做操作
        if (!triggerChangeEvent) {
            return;
        }
        // The changed row comes from the event. The first change-set entry's old value is used
        // only by the report channel branch, to remember which channel to restore.
        String propertyKey = e.getProperty().getName(); // 响应字段名称
        int rowIndex = getRowIndex(e);
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (propertyKey) {
            case "itemid":
                setEntryRowValueByItemChange(rowIndex);
                break;
            // The lot lookup in getLotFilterByItemId filters by auxiliary property, so a lot
            // chosen under the old property may no longer belong to the row.
            case "auxptyid":
                setValue("lotnumber", null, rowIndex);
                setValue("lotnumberid", null, rowIndex);
                break;
            // Id and dates are cleared first, so a number with no matching lot leaves only the
            // typed text. One match fills the row; several open the lot list filtered by that
            // number.
            case "lotnumber":
                setValue("lotnumberid", null, rowIndex);
                setValue("productdate", null, rowIndex);
                setValue("expiredate", null, rowIndex);
                String lotNumber = getStringValue("lotnumber", rowIndex);
                if (StringUtils.isNotEmpty(lotNumber)) {
                    // 按填入的批号查询
                    setLotInfoByLot(0, 0, lotNumber, rowIndex);
                }
                break;
            case "qty":
            case "unitid":
                // Quantity or unit changes recompute the row's derived quantities from the model
                // through the helper.
                InventoryReportHelper.calQtysByItemApproveQty(getModel(), rowIndex);
                break;
            case "assistqty":
                InventoryReportHelper.calQtysByItemAssistApproveQty(getModel(), rowIndex);
                break;
            // Asks only outside import, only when a channel was already set, and only when
            // CommonUtils.isNull does not flag the entry collection. The old channel id travels as
            // the dialog's custom value so confirmCallBack can put it back.
            case "reportchannelid":
                if (!isFromImport()) {
                    DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity");
                    if (oldValue != null && !CommonUtils.isNull(entryColl)) {
                        String oldChannelId =
                            DynamicObjectUtils.getStrPkValue((DynamicObject)oldValue);
                        ConfirmCallBackListener confirmCallBacks =
                            new ConfirmCallBackListener(REPORTCHANNELCHANGE, this);
                        getView()
                            .showConfirm(
                                ResManager.loadKDString("上报渠道发生变更，确认删除分录吗？",
                                    "InventoryReportEdit_0", "occ-ococic-formplugin"), "",
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks,
                                null, oldChannelId);
                    }
                }
                break;
            case "warehouseid":
                // A new warehouse proposes its default or first location; see
                // setDefaultLocationId.
                setDefaultLocationId(rowIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The row index is used only by the row-level pickers (units, location).
        String key = e.getProperty().getName();
        int rowIndex = e.getRow();
        // 根据标识，对不同的字段进行过滤不同
        switch (key) {
            case "reportchannelid":
                setReportchannelIdF7Select(e);
                break;
            case "itemid":
                setItemIdEntryF7Select(e);
                break;
            case "unitid":
                setUnitIdEntryF7Select(e, rowIndex);
                break;
            case "assistunitid":
                setAssistUnitIdEntryF7Select(e, rowIndex);
                break;
            case "warehouseid":
                // Warehouses are limited to those whose owner channel is the selected report
                // channel. Without a channel the picker is cancelled after a tip.
                if (!verifyReportChannel()) {
                    e.setCancel(true);
                    break;
                }
                F7Utils.addF7Filter(e, new QFilter("ownerchannelid", QCP.equals,
                    DynamicObjectUtils.getPkValue(getF7Value("reportchannelid"))));
                break;
            case "locationid":
                // Locations are limited to the warehouse on the same row, so a warehouse is
                // required first.
                if (!verifyWarehouse(rowIndex)) {
                    e.setCancel(true);
                    break;
                }
                F7Utils.addF7Filter(e, new QFilter("warehouseid", QCP.equals,
                    DynamicObjectUtils.getPkValue(getF7Value("warehouseid", rowIndex))));
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callKey = e.getCallBackId();
        // Yes empties the entry and adds one blank row, so the form is not left without rows. Any
        // other answer writes the remembered old channel back.
        if (REPORTCHANNELCHANGE.equals(callKey)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                getModel().deleteEntryData("entryentity");
                getModel().createNewEntryRow("entryentity");
            } else {
                // 恢复变更前的上报渠道
                setValue("reportchannelid", e.getCustomVaule(), false);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control)evt.getSource()).getKey();
        // The row is the entry's current row. The list opens with only the item-based filters,
        // because no typed number is involved.
        if ("lotnumber".equals(controlKey)) {
            int rowIndex = getCurrentRowIndex("entryentity");
            if (!verifyItem(rowIndex)) {
                return;
            }
            showLotInfoF7(null, rowIndex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A null return means the list closed without a choice. Otherwise the first selected row
        // gives the lot id and the lot-date entry id, which are written into whichever entry row
        // is current when the list closes.
        if ("lotnumber".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection)returnData;
            Object entryPk = rowInfo.getEntryPrimaryKeyValues()[0];
            Object pk = rowInfo.getPrimaryKeyValues()[0];
            int rowIndex = getCurrentRowIndex("entryentity");
            setLotInfoByLot(Long.parseLong(pk.toString()), Long.parseLong(entryPk.toString()), null,
                rowIndex);
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // 导入数据后，获取所有已导入的数据，重新赋值造成数据影响
        DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity");
        int size = entryColl.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entryDynObj = entryColl.get(i);
            setValueByImport("itemid", DynamicObjectUtils.getPkId(entryDynObj, "itemid"), i);
            setValueByImport("qty", DynamicObjectUtils.getPkId(entryDynObj, "qty"), i);
            setValueByImport("lotnumber", DynamicObjectUtils.getPkId(entryDynObj, "lotnumber"), i);
            setValueByImport("warehouseid", DynamicObjectUtils.getPkId(entryDynObj, "warehouseid"),
                i);
        }
    }

    /**
     * Same dispatch as propertyChanged, but called directly by setValueByImport. Both of its calls
     * pass a null oldValue, so the report channel branch never reaches its confirm dialog from
     * here.
     */
    private void propertyChangedByData(String propertyKey, int rowIndex, Object oldValue) {
        switch (propertyKey) {
            case "itemid":
                setEntryRowValueByItemChange(rowIndex);
                break;
            case "auxptyid":
                setValue("lotnumber", null, rowIndex);
                setValue("lotnumberid", null, rowIndex);
                break;
            case "lotnumber":
                // Clearing through setValueByImport means that under import, lot id and dates
                // already present in the file are kept rather than wiped.
                setValueByImport("lotnumberid", null, rowIndex);
                setValueByImport("productdate", null, rowIndex);
                setValueByImport("expiredate", null, rowIndex);
                String lotNumber = getStringValue("lotnumber", rowIndex);
                if (StringUtils.isNotEmpty(lotNumber)) {
                    // 按填入的批号查询
                    setLotInfoByLot(0, 0, lotNumber, rowIndex);
                }
                break;
            case "qty":
            case "unitid":
                InventoryReportHelper.calQtysByItemApproveQty(getModel(), rowIndex);
                break;
            case "assistqty":
                InventoryReportHelper.calQtysByItemAssistApproveQty(getModel(), rowIndex);
                break;
            case "reportchannelid":
                if (!isFromImport()) {
                    DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity");
                    if (oldValue != null && !CommonUtils.isNull(entryColl)) {
                        String oldChannelId =
                            DynamicObjectUtils.getStrPkValue((DynamicObject)oldValue);
                        ConfirmCallBackListener confirmCallBacks =
                            new ConfirmCallBackListener(REPORTCHANNELCHANGE, this);
                        getView()
                            .showConfirm(
                                ResManager.loadKDString("上报渠道发生变更，确认删除分录吗？",
                                    "InventoryReportEdit_0", "occ-ococic-formplugin"), "",
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks,
                                null, oldChannelId);
                    }
                }
                break;
            case "warehouseid":
                setDefaultLocationId(rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 根据物料变更改变单据其他字段值
     * 
     * @param rowIndex
     */
    private void setEntryRowValueByItemChange(int rowIndex) {
        // Material, base unit and assistant unit come from the chosen item. A missing value yields
        // 0, which setValueByImport turns into null.
        DynamicObject itemDynObj = this.getF7Value("itemid", rowIndex);
        // 根据商品带出物料及单位
        setValueByImport("materialid", DynamicObjectUtils.getObjectLong(itemDynObj, "material"),
            rowIndex);
        setValueByImport("baseunitid", DynamicObjectUtils.getObjectLong(itemDynObj, "baseunit"),
            rowIndex);
        setValueByImport("assistunitid",
            DynamicObjectUtils.getObjectLong(itemDynObj, "assistunit"), rowIndex);
        // Owner and keeper are both the report channel, with type ocdbd_channel. They are
        // refreshed even on import, since setValueByImport only fills them when blank.
        DynamicObject reportchannel = this.getF7Value("reportchannelid");
        Object reportChannelPk = DynamicObjectUtils.getObjectLong(reportchannel, "id");
        // 设置货主
        setValueByImport("ownertype", "ocdbd_channel", rowIndex);
        setValueByImport("ownerid", reportChannelPk, rowIndex);
        // 设置保管者
        setValueByImport("keepertype", "ocdbd_channel", rowIndex);
        setValueByImport("keeperid", reportChannelPk, rowIndex);
        // Only a manual item change resets the row. It sets the item's stock unit and preset
        // status and type, proposes the channel's default warehouse (a result of 0 or less means
        // none, so null), and clears the auxiliary property, lot, dates, qty, location and SN
        // sub-entries.
        if (!isFromImport()) {
            setValue("unitid", DynamicObjectUtils.getObjectLong(itemDynObj, "stockunit"), rowIndex);
            setValue("stockstatusid", 1042689155454212096L, rowIndex);// 正品
            setValue("stocktypeid", 1042808009622820864L, rowIndex);// 普通货品
            long warehouseId =
                InventoryReportHelper.getDefaultWareHouseId(DynamicObjectUtils.getPkValue(reportchannel));
            setValue("warehouseid", warehouseId > 0 ? warehouseId : null, rowIndex);
            setValue("auxptyid", null, rowIndex);
            setValue("lotnumberid", null, rowIndex);
            setValue("lotnumber", null, rowIndex);
            setValue("productdate", null, rowIndex);
            setValue("expiredate", null, rowIndex);
            setValue("qty", null, rowIndex);
            setValue("locationid", null, rowIndex);
            this.clearAllSubEntryRows(rowIndex);
        }
    }

    /**
     * 清空所有子分录SN码
     * 
     * @param rowIndex
     *            操作行号
     */
    private void clearAllSubEntryRows(int rowIndex) {
        // The row count is read from the given entry row's SN collection. Every index from 0 to
        // count-1 is then deleted: for example 3 SN rows give [0,1,2], and 0 rows give an empty
        // array.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObjectCollection subEntries = entryRowEntity.getDynamicObjectCollection("chnloutbill_sn");
        int rowCount = subEntries.getRowCount();
        List<Integer> rows = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            rows.add(i);
        }
        int[] deleteIndexs = rows.stream().mapToInt(Integer::valueOf).toArray();
        getModel().deleteEntryRows("chnloutbill_sn", deleteIndexs);
    }

    /**
     * 上报渠道F7过滤
     * 
     * @param e
     */
    private void setReportchannelIdF7Select(BeforeF7SelectEvent e) {
        // Channels are offered only once an inventory organisation is chosen. They must have the
        // storage channel function, inventory control mode "B", be enabled and audited, and be in
        // getAuthorizedChannelIdList.
        if (!verifyOrg()) {
            e.setCancel(true);
            return;
        }
        QFilter filter = new QFilter("channelfunctions.fbasedataid.id", QCP.equals,
            SystemPresetChannelFuction.STORAGE.toLong());
        filter.and(new QFilter("invcontrolmode", QCP.equals, "B"));
        filter.and(new QFilter("enable", QCP.equals, EnableStatusEnum.ENABLE.getValue()));
        filter.and(new QFilter("status", QCP.equals, StatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("id", QCP.in, getAuthorizedChannelIdList()));
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * 商品F7过滤
     * 
     * @param e
     */
    private void setItemIdEntryF7Select(BeforeF7SelectEvent e) {
        // Items come from ItemNSaleControlUtil's filter for the report channel, minus those whose
        // goodsbelong is "1".
        if (!verifyReportChannel()) {
            e.setCancel(true);
            return;
        }
        long channelId = DynamicObjectUtils.getPkValue(getF7Value("reportchannelid"));
        List<QFilter> filters = new ArrayList<>();
        filters.add(ItemNSaleControlUtil.getMyItemFilter(channelId, false));
        filters.add(new QFilter("goodsbelong", QCP.not_equals, "1"));
        F7Utils.addF7Filter(e, filters);
    }

    /**
     * 商品主单位F7过滤
     * 
     * @param e
     */
    private void setUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {
        if (!verifyItem(rowIndex)) {
            e.setCancel(true);
            return;
        }
        // Material and base unit of the row are read, and a missing one becomes 0. The unit ids
        // from QueryUtil with type "1" become an id-in filter.
        Object materialId = this.getEntryF7PKValue("entryentity", "materialid", rowIndex);
        Object baseUnitId = this.getEntryF7PKValue("entryentity", "baseunitid", rowIndex);
        List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(
            materialId == null ? 0L : Long.valueOf(materialId.toString()),
            baseUnitId == null ? 0L : Long.valueOf(baseUnitId.toString()), "1");
        QFilter fixconFilter = new QFilter("id", QCP.in, fixconunitlist);
        F7Utils.addF7Filter(e, fixconFilter);
    }

    /**
     * 商品辅助单位F7过滤
     * 
     * @param e
     *            触发事件
     * @param rowIndex
     *            操作行号
     */
    private void setAssistUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {
        if (!verifyItem(rowIndex)) {
            e.setCancel(true);
            return;
        }
        // Same lookup as the main unit picker, but with type "2".
        Object materialId = this.getEntryF7PKValue("entryentity", "materialid", rowIndex);
        Object baseUnitId = this.getEntryF7PKValue("entryentity", "baseunitid", rowIndex);
        List<Long> floatconunitlist = QueryUtil.getAssistMUListResult(
            materialId == null ? 0L : Long.valueOf(materialId.toString()),
            baseUnitId == null ? 0L : Long.valueOf(baseUnitId.toString()), "2");
        QFilter floatconFilter = new QFilter("id", QCP.in, floatconunitlist);
        F7Utils.addF7Filter(e, floatconFilter);
    }

    /**
     * 验证商品
     * 
     * @param rowIndex
     *            操作行号
     * @return true:商品已选择
     */
    private boolean verifyItem(int rowIndex) {
        // Each verify method shows a tip and returns false. Callers then cancel the picker or stop
        // before opening a form.
        Object itemId = this.getEntryF7PKValue("entryentity", "itemid", rowIndex);
        if (itemId == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择商品。", "InventoryReportEdit_1", "occ-ococic-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 验证上报渠道
     * 
     * @return true:上报渠道已选择
     */
    private boolean verifyReportChannel() {
        // Channel-dependent pickers (item, warehouse) depend on this header field.
        DynamicObject reportChannelDynObj = this.getF7Value("reportchannelid");
        if (reportChannelDynObj == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择上报渠道。",
                    "InventoryReportEdit_2", "occ-ococic-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 验证渠道库存组织
     * 
     * @return true:渠道库存组织已选择
     */
    private boolean verifyOrg() {
        // The org header field gates the report channel picker.
        DynamicObject orgDynObj = this.getF7Value("org");
        if (orgDynObj == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择渠道库存组织。", "InventoryReportEdit_3", "occ-ococic-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 验证仓库
     * 
     * @param rowIndex
     *            操作行
     * @return true:仓库已选择
     */
    private boolean verifyWarehouse(int rowIndex) {
        // Checked per row, because the location filter uses the warehouse of that row.
        DynamicObject dynObj = this.getF7Value("warehouseid", rowIndex);
        if (dynObj == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择仓库。",
                    "InventoryReportEdit_4", "occ-ococic-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 根据批号主键/批号信息/批号信息中批号属性相关字段，取出对应的批号信息数据填入批号主键、批号、生产日期、失效日期中
     * 
     * @param lotId
     *            批号主键
     * @param lotEntryId
     *            批号分录主键
     * @param lotNumber
     *            批号编码
     * @param rowIndex
     *            行号
     */
    private void setLotInfoByLot(long lotId, long lotEntryId, String lotNumber, int rowIndex) {
        // Filters start from the row's item; the list is empty when no item is set. A lot id or
        // lot-date entry id adds a filter only when greater than 0, and a number only when
        // non-empty. Example: no item, typed "A01" gives one number filter. If two lots match,
        // verifyItem stops with a tip; if one matches, the row is filled.
        List<QFilter> filterList = getLotFilterByItemId(rowIndex);
        if (lotId > 0) {
            filterList.add(new QFilter("id", QCP.equals, lotId));
        }
        if (lotEntryId > 0) {
            filterList
                .add(new QFilter(String.join(".", "ococic_lotdate", "id"), QCP.equals, lotEntryId));
        }
        QFilter lotNumberFilter = null;
        if (StringUtils.isNotEmpty(lotNumber)) {
            lotNumberFilter = new QFilter("number", QCP.equals, lotNumber);
            filterList.add(lotNumberFilter);
        }
        // 查询批号表
        DynamicObjectCollection lotDynObjColl = null;
        // With no filter at all the query is skipped and nothing changes.
        if (!CommonUtils.isNull(filterList)) {
            lotDynObjColl = QueryServiceHelper.query("ococic_lot",
                    String.join(",", "number", "id", "auxptyid", OcocicLotConst.EF_lotdate_productdate,
                        OcocicLotConst.EF_lotdate_expiredate),
                filterList.toArray(new QFilter[filterList.size()]));
        }
        // Exactly one row fills the row. More than one opens the list, filtered only by item and
        // number, not by ids. Zero rows leaves the cleared fields as they are.
        if (lotDynObjColl != null && lotDynObjColl.size() == 1) {
            DynamicObject lotDynObj = lotDynObjColl.get(0);
            long auxptyId = lotDynObj.getLong("auxptyid");
            // 根据批号设置辅助属性值
            if (getF7PKValue("auxptyid", rowIndex) == null && auxptyId > 0) {
                setValueByImport("auxptyid", auxptyId, rowIndex);
            }
            // The false flag keeps these writes from re-triggering change handling. Otherwise
            // setting lotnumber would run the lot lookup again.
            setValueByImport("lotnumberid", lotDynObj.getLong("id"), rowIndex, false);
            setValueByImport("lotnumber", lotDynObj.getString("number"), rowIndex, false);
            setValueByImport("productdate", lotDynObj.getDate(OcocicLotConst.EF_lotdate_productdate), rowIndex,
                false);
            setValueByImport("expiredate", lotDynObj.getDate(OcocicLotConst.EF_lotdate_expiredate), rowIndex,
                false);
        } else if (lotDynObjColl != null && lotDynObjColl.size() > 1) {
            // Without an item the list would show lots of any item, so a tip is shown instead.
            if (!verifyItem(rowIndex)) {
                return;
            }
            showLotInfoF7(lotNumberFilter, rowIndex);
        }
    }

    /**
     * 显示批号F7
     * 
     * @param filter
     *            查询过滤条件
     * @param rowIndex
     *            操作行
     */
    private void showLotInfoF7(QFilter filter, int rowIndex) {
        // The lot list is shown with the lot-date entry as its main rows, limited to number,
        // production date and expiry date. The wrapper drops the list's plugins, registers a
        // script and disables row merging.
        List<String> showFields = new ArrayList<>(10);
        showFields.add("number");
        showFields.add("productdate");
        showFields.add("expiredate");
        ListShowParameter listShowParam =
                ShowFormHelper.createShowListForm("ococic_lot", false, 2);
        listShowParam.setCustomParam("entity", "ococic_lot");
        listShowParam.setCustomParam("entry", "ococic_lotdate");
        listShowParam.setCustomParam("isEntryMain", Boolean.TRUE);
        listShowParam.setCustomParam("showFields", showFields);
        LspWapper lspWapper = new LspWapper(listShowParam);
        lspWapper.clearPlugins();
        lspWapper.registerScript("kingdee.occ.occba.mainpage.dynamicformlistscriptplugin");
        lspWapper.setMergeRow(false);
        listShowParam.setAppId("ococic");
        // 设置过滤条件
        ListFilterParameter listFilter = new ListFilterParameter();
        // The item filters are rebuilt here and the optional number filter is appended. The close
        // callback id "lotnumber" sends the selection to closedCallBack.
        List<QFilter> filterList = getLotFilterByItemId(rowIndex);
        // 批号
        if(filter != null) {
            filterList.add(filter);
        }
        listFilter.setQFilters(filterList);
        listShowParam.setListFilterParameter(listFilter);
        listShowParam.setCaption(ResManager.loadKDString("商品批号", "InventoryReportEdit_5",
            "occ-ococic-formplugin"));
        // 单据关闭回调监听器
        CloseCallBack closeCallBack = new CloseCallBack(this, "lotnumber");
        listShowParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParam);
    }

    /**
     * 获取单据商品批号过滤条件
     * 
     * @return 过滤条件
     */
    private List<QFilter> getLotFilterByItemId(int rowIndex) {
        // Returns a fresh mutable list each call so callers can append to it. With no item (pk 0)
        // it is empty. Otherwise it requires that item and an enabled lot, plus the row's
        // auxiliary property when one is set.
        List<QFilter> filterList = new ArrayList<>(3);
        DynamicObject itemDynObj = this.getF7Value("itemid", rowIndex);
        long itemId = DynamicObjectUtils.getPkValue(itemDynObj);
        if (itemId == 0) {
            return filterList;
        }
        filterList.add(new QFilter("itemid", QCP.equals, itemId));
        filterList.add(new QFilter("enable", QCP.equals, EnableStatusEnum.ENABLE.getValue()));
        // 根据商品存储的辅助属性，扩展出批号
        long auxptyId = DynamicObjectUtils.getPkValue(getF7Value("auxptyid", rowIndex));
        if (auxptyId > 0) {
            filterList.add(new QFilter("auxptyid", QCP.equals, auxptyId));
        }
        return filterList;
    }

    /**
     * 根据仓库的默认库位，如存在默认库位，填入单据库位<br/>
     * 没有用默认库位字段，取用第一条库位
     * 
     * @param rowIndex
     *            操作行号
     */
    private void setDefaultLocationId(int rowIndex) {
        // Locations come from the warehouse's entryentity rows. The first row is the fallback,
        // replaced by the first row flagged defaultlocation. Example: L1 plain and L2 default
        // gives L2; neither flagged gives L1; no rows or no warehouse gives null.
        DynamicObject warehouseDynObj = this.getF7Value("warehouseid", rowIndex);
        DynamicObjectCollection locationColl =
            DynamicObjectUtils.getDynamicObjectCollection(warehouseDynObj, "entryentity");
        Object locationPK = null;
        if (!CommonUtils.isNull(locationColl)) {
            locationPK = locationColl.get(0).getPkValue();
            for (DynamicObject dynObj : locationColl) {
                if (dynObj.getBoolean("defaultlocation")) {
                    locationPK = dynObj.getPkValue();
                    break;
                }
            }
        }
        this.setValueByImport("locationid", locationPK, rowIndex);
    }

    /**
     * 导入数据兼容性修改属性值
     * 
     * @param propertyKey
     *            字段名
     * @param value
     *            修改后值
     * @param rowIndex
     *            行位置
     */
    private void setValueByImport(String propertyKey, Object value, int rowIndex) {
        // The value "0" is treated as empty, so zero ids become null. On import a field is written
        // only when it is null or a BigDecimal equal to zero. Change handling is then replayed
        // whether or not it was written. Example: imported qty 5 stays 5, but quantities are
        // recomputed. Outside import it is a plain setValue.
        boolean isImport = isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            if (this.getValue(propertyKey, rowIndex) == null
                || (this.getValue(propertyKey, rowIndex) instanceof BigDecimal
                    && BigDecimalUtil.toBigDecimal(this.getValue(propertyKey, rowIndex)).compareTo(ZERO) == 0)) {
                this.setValue(propertyKey, value, rowIndex);
            }
            propertyChangedByData(propertyKey, rowIndex, null);
        } else {
            this.setValue(propertyKey, value, rowIndex);
        }
    }

    /**
     * 导入数据兼容性修改属性值
     * 
     * @param propertyKey
     *            字段名
     * @param value
     *            修改后值
     * @param rowIndex
     *            行位置
     * @param isTriggerChangeEvent
     *            是否触发更改值影响数据：true触发，false不触发
     */
    private void setValueByImport(String propertyKey, Object value, int rowIndex,
        boolean isTriggerChangeEvent) {
        // Same fill rule as the three-argument form. On import, change handling is replayed only
        // when isTriggerChangeEvent is true, and the flag is also passed to setValue.
        boolean isImport = isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            // 如果当前是导入数据且没有值事赋予新导入的值
            if (this.getValue(propertyKey, rowIndex) == null
                || (this.getValue(propertyKey, rowIndex) instanceof BigDecimal
                    && BigDecimalUtil.toBigDecimal(this.getValue(propertyKey, rowIndex)).compareTo(ZERO) == 0)) {
                this.setValue(propertyKey, value, rowIndex, isTriggerChangeEvent);
            }
            if (isTriggerChangeEvent) {
                propertyChangedByData(propertyKey, rowIndex, null);
            }
        } else {
            this.setValue(propertyKey, value, rowIndex, isTriggerChangeEvent);
        }
    }
}
