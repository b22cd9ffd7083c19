/*
 * Backs a dialog opened from a transfer bill where the user lists items to transfer and has them
 * matched against sale order delivery details. On creation it copies the outgoing channel, sales
 * org and settlement currency from the parent bill, and merges the parent's item rows into one row
 * per item, material, unit, base unit and lot. Changing an item refills its material and units.
 * The "dook" operation runs the main flow in returnBackInfo, which works through these steps:
 * check the rows and the conversion rule, query delivery details with quantity still free, give
 * each row's base quantity to the newest deliveries first, then write the results back and return
 * them to the parent. The entryMap shared across rows keeps one delivery detail from being
 * over-allocated by several rows.
 */
package kd.occ.ococic.formplugin.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.pos.DbUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ococic.business.transbill.TransBillSelectItemQueryData;
import kd.occ.ococic.business.transbill.TransBillSelectItemReturnData;
import kd.occ.ococic.business.transbill.TransBillSelectItemReturnDataEntry;
import kd.sdk.occ.ococic.extpoint.ISelectTransItemExt;
import kd.sdk.occ.ococic.extpoint.SelectTransItemExt;

public class SelectTransItem extends OcbaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Extension proxy built from the default SelectTransItemExt and an extension point id; in this
     * class it is called only in returnBackInfo, so extensions can add conditions to the sale
     * order filter before the query runs.
     */
    PluginProxy<ISelectTransItemExt> pluginProxy = PluginProxy.create(new SelectTransItemExt(), ISelectTransItemExt.class,"occ.ococic.ococic_selecttransitem.ext", null);

    @Override
    public void registerListener(EventObject e) {
        // beforeF7Select has an empty body, so these three fields open their selection lists with
        // no extra filter from this class.
        super.registerListener(e);
        // F7监听
        this.addF7Listener(this,"outchannelid","itemid","unit");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Prefilling happens only when the dialog has a parent view holding a transfer bill;
        // otherwise the dialog starts with its default data.
        if (this.getView().getParentView() != null) {
            DynamicObject transBill = this.getView().getParentView().getModel().getDataEntity(true);
            if (transBill != null && "ococic_transbill".equals(transBill.getDataEntityType().getName())) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // 带出调出渠道、销售组织、结算币别
                DynamicObjectUtils.copyProperties(dataEntity, transBill, new String[]{"outchannelid", "saleorgid", "settlecurrencyid"});
                // 带出明细数据
                DynamicObjectCollection transBillItemEntryCol = transBill.getDynamicObjectCollection("itementry");
                // Parent rows with no item are dropped, and the rest are grouped by a key such as
                // "101#201#3#4#L1" (item, material, unit, base unit, lot), so parent rows that
                // share all five values become one dialog row.
                Map<String, List<DynamicObject>> map = transBillItemEntryCol.stream()
                        .filter(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "itemid") > 0)
                        .collect(Collectors.groupingBy(r -> StringUtils.join("#",
                                DynamicObjectUtils.getDynamicObjectLPkValue(r, "itemid"),
                                DynamicObjectUtils.getDynamicObjectLPkValue(r, "materialid"),
                                DynamicObjectUtils.getDynamicObjectLPkValue(r, "unit"),
                                DynamicObjectUtils.getDynamicObjectLPkValue(r, "baseunit"),
                                r.getString("lotnumber"))));
                if (!CollectionUtils.isEmpty(map)) {
                    // Existing dialog rows are reused by position before new ones are added; with
                    // one default row and three groups, row 0 is overwritten and two rows are
                    // appended, while any extra existing rows beyond the group count stay
                    // unchanged.
                    int itemSize = dataEntity.getDynamicObjectCollection("itementry").size();
                    int i = 0;
                    for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
                        DynamicObject itemEntry = i < itemSize ? dataEntity.getDynamicObjectCollection("itementry").get(i) : dataEntity.getDynamicObjectCollection("itementry").addNew();
                        // 设置实际调拨数量为调拨订单同SKU同单位同批次商品实际调拨数量汇总值
                        BigDecimal qty = BigDecimal.ZERO;
                        // Sums both quantities across the group, e.g. parent rows with approveqty
                        // 5 and 3 give one dialog row with 8.
                        BigDecimal baseQty = BigDecimal.ZERO;
                        for (DynamicObject transBillItemEntry : entry.getValue()) {
                            qty = qty.add(transBillItemEntry.getBigDecimal("approveqty"));
                            baseQty = baseQty.add(transBillItemEntry.getBigDecimal("approvebaseqty"));
                        }
                        itemEntry.set("approveqty", qty);
                        itemEntry.set("approvebaseqty", baseQty);
                        // Every row in a group shares these key fields, so the group's first row
                        // can stand for the whole group.
                        DynamicObjectUtils.copyProperties(itemEntry, entry.getValue().get(0), new String[]{"itemid", "materialid", "unit", "baseunit", "lotnumber"});
                        i++;
                    }
                }
                // Loads reference data for the ids copied above so the reference fields on the new
                // rows are fully populated.
                BusinessDataServiceHelper.loadRefence(new DynamicObject[]{dataEntity}, dataEntity.getDynamicObjectType());
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key){
            // Only the confirm operation triggers matching and returning; other operations need no
            // work here.
            case "dook":
                this.returnBackInfo();
                break;
            default:
                break;
        }


    }

    //单据上字段值发生改变事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Row index of the changed entry field, used to write the derived values back into the
        // same row.
        int index = this.getRowIndex(e);
        switch (key){
            case "itemid":
                // Clearing the item leaves itemDynObj null, so material, unit and base unit are
                // all reset to null; otherwise unit comes from the item's order unit and base unit
                // from its base unit.
                DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", index);
                Object materialId = null;
                Object unitId = null;
                Object baseUnitId = null;
                if (itemDynObj != null) {
                    materialId = itemDynObj.getDynamicObject("material") != null ? itemDynObj.getDynamicObject("material").getPkValue() : null;
                    unitId = itemDynObj.getDynamicObject("orderunit") != null ? itemDynObj.getDynamicObject("orderunit").getPkValue() : null;
                    baseUnitId = itemDynObj.getDynamicObject("baseunit") != null ? itemDynObj.getDynamicObject("baseunit").getPkValue() : null;
                }
                this.setValue("materialid", materialId, index);
                this.setValue("unit", unitId, index);
                this.setValue("baseunit", baseUnitId, index);
                break;
            default:
                break;
        }
    }

    /**
     * Confirms the dialog. It first checks that there are usable rows and an enabled conversion
     * rule, then asks the conversion service for the draw filter and narrows it with this dialog's
     * values. Each row's approved base quantity is spread over matching delivery details. Data
     * goes back to the parent only if every row is fully covered; otherwise an error lists the row
     * numbers at fault.
     */
    private void returnBackInfo() {
        DynamicObject data = this.getModel().getDataEntity(true);
        long outChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(data, "outchannelid");
        long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(data, "saleorgid");
        long settleCurrencyId = DynamicObjectUtils.getDynamicObjectLPkValue(data, "settlecurrencyid");
        long botpRuleId = DynamicObjectUtils.getDynamicObjectLPkValue(data, "botprule");
        DynamicObjectCollection itemEntryCol = data.getDynamicObjectCollection("itementry");
        int batchSize = itemEntryCol.size();
        Set<Long> itemIdSet = new HashSet<>(batchSize);
        Set<Long> baseUnitIdSet = new HashSet<>(batchSize);
        // Only rows that pass isValideItemEntry supply items and base units to the query filter.
        for (DynamicObject itemEntry : itemEntryCol) {
            if (isValideItemEntry(itemEntry)) {
                itemIdSet.add(DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid"));
                baseUnitIdSet.add(DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "baseunit"));
            }
        }

        // No usable row means there is nothing to match, so an error is shown and the dialog stays
        // open.
        if (CollectionUtils.isEmpty(itemIdSet)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入调货商品数据.",
                            "SelectTransItem_0",
                            "occ-ococic-formplugin",
                            new Object[0]));
            return;
        }

        // 校验转换规则存在且已启用
        DynamicObject botpRule = BusinessDataServiceHelper.loadSingle(String.valueOf(botpRuleId), "botp_crlist", "enabled");
        if (botpRule == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("标识[%1$s]的转换规则已删除,请更换转换规则.",
                            "SelectTransItem_1",
                            "occ-ococic-formplugin",
                            new Object[0]),
                    String.valueOf(botpRuleId)));
            return;
        }
        if (!Enable.ENABLE.toString().equals(botpRule.getString("enabled"))) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("标识[%1$s]的转换规则的启用状态不为启用,请启用该转换规则.",
                            "SelectTransItem_2",
                            "occ-ococic-formplugin",
                            new Object[0]),
                    String.valueOf(botpRuleId)));
            return;
        }

        Map<Long, TransBillSelectItemReturnDataEntry> entryMap = new HashMap<>(batchSize);
        // Draw arguments for converting sale orders into a transfer bill under the chosen rule;
        // the dialog must have a parent view here, since that view's page id is passed.
        BeforeDrawArgs args = new BeforeDrawArgs("ocbsoc_saleorder", "ococic_transbill", String.valueOf(botpRuleId), this.getView().getParentView().getPageId());
        BeforeDrawOpResult beforeDrawOpResult = ConvertServiceHelper.beforeDraw(args);
        // 1.检查转换条件是否符合转换规则条件，若是，则继续，若否，则提示错误信息
        if (beforeDrawOpResult.isSuccess()) {
            // The rule's serialized draw filter is the base, and header and delivery detail
            // conditions are added to it with AND. Item and base unit use separate IN sets, so a
            // detail pairing one row's item with another row's base unit can still come back; the
            // grouping keys below keep such details from being matched.
            QFilter qFilter = QFilter.fromSerializedString(beforeDrawOpResult.getDrawFilter());
            qFilter.and("orderchannelid", "=", outChannelId);
            qFilter.and("saleorgid", "=", saleOrgId);
            qFilter.and("settlecurrencyid", "=", settleCurrencyId);
            qFilter.and(String.join(".", "itementry", "deliverysubentity", "deliveryorderchannel"), "=", outChannelId);
            qFilter.and(String.join(".", "itementry", "deliverysubentity", "deliverybaseunit"), "in", baseUnitIdSet);
            qFilter.and(String.join(".", "itementry", "deliverysubentity", "deliveryitem"), "in", itemIdSet);

            // The extension receives the same qFilter object, so any condition it adds applies to
            // the query that follows.
            pluginProxy.callAfter(ext -> {ext.beforeQuerySaleOrderData(this.getModel(), this.getView(), qFilter); return null;});

            // 2.查询符合条件的要货订单发货明细，并按商品、基本单位（及批次）分组
            List<TransBillSelectItemQueryData> resultList = querySaleOrder(qFilter);
            // Two indexes over the same details: for item 101, base unit 4 and lot "L1", the first
            // map uses the key "101#4#L1" and the second uses "101#4". Rows with a lot number look
            // up the first map, and rows without one look up the second.
            Map<String, List<TransBillSelectItemQueryData>> groupByLotNumberResult = resultList.stream().collect(Collectors.groupingBy(e -> buildGroupKeyByLotNumberResult(e)));
            Map<String, List<TransBillSelectItemQueryData>> groupNoLotNumberResult = resultList.stream().collect(Collectors.groupingBy(e -> buildGroupKeyNoLotNumberResult(e)));

            List<Integer> notFoundSeqList = new ArrayList<>(batchSize);
            List<Integer> shortSeqList = new ArrayList<>(batchSize);

            // Keys are sorted in descending order. For the same item and base unit, a lot row's
            // key extends the key of a row with an empty lot number, so lot rows take their
            // specific lots first and rows without a lot get what is left.
            List<DynamicObject> itemEntryList = itemEntryCol.stream().filter(r -> isValideItemEntry(r))
                    .sorted(Comparator.comparing(e -> buildGroupKeyByLotNumberResult(e), Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            // 3.遍历调货商品，匹配分组后的发货明细并分配可调货数量
            for (DynamicObject itemEntry : itemEntryList) {
                String lotNumber = itemEntry.getString("lotnumber");
                List<TransBillSelectItemQueryData> groupedResultList = null;
                if (StringUtils.isEmpty(lotNumber)) {// 调货商品子单据体批次号为空时
                    groupedResultList = groupNoLotNumberResult.get(buildGroupKeyNoLotNumberResult(itemEntry));
                } else {// 调货商品子单据体批次号不为空时，按批次匹配
                    groupedResultList = groupByLotNumberResult.get(buildGroupKeyByLotNumberResult(itemEntry));
                }

                // 未找到匹配的发货明细时记录行号
                if (CollectionUtils.isEmpty(groupedResultList)) {
                    // The row's seq is recorded so the error message can name the rows that have
                    // no matching delivery detail.
                    notFoundSeqList.add(itemEntry.getInt("seq"));
                } else {
                    // 4.按发货日期倒序排序
                    groupedResultList = groupedResultList.stream().sorted(Comparator.comparing(e -> e.getDeliveryDate(), Comparator.reverseOrder())).collect(Collectors.toList());
                    // 遍历发货明细记录,优先满足发货日期较新的要货订单（在现有可调货基础上继续叠加）,记录当前要货订单明细的本次调货数量
                    BigDecimal baseQty = itemEntry.getBigDecimal("approvebaseqty");
                    for (TransBillSelectItemQueryData result : groupedResultList) {
                        // The loop stops once the row's remaining demand reaches zero, so older
                        // deliveries are only used when newer ones fall short.
                        if (BigDecimal.ZERO.compareTo(baseQty) >= 0) {
                            break;
                        }
                        BigDecimal fcurretbaseqty = result.getCurretBaseQty();
                        TransBillSelectItemReturnDataEntry selectReturnItemReturnDataEntry = entryMap.get(result.getDetailId());
                        // Case 1 example: the row needs 10 and the detail has 6 free, so 6 is
                        // allocated and 4 remains; if the next detail has 7 free, the allocation
                        // is capped at 4.
                        if (selectReturnItemReturnDataEntry == null) {// 情况1：该发货明细尚未分配，新增分配记录
                            if (baseQty.compareTo(fcurretbaseqty) <= 0) {
                                fcurretbaseqty = baseQty;
                            }
                            entryMap.put(result.getDetailId(), new TransBillSelectItemReturnDataEntry(result.getId(), result.getEntryId(), result.getDetailId(), fcurretbaseqty));
                            baseQty = baseQty.subtract(fcurretbaseqty);
                        } else {// 情况2：该发货明细已被分配，在剩余可调货数量内继续分配
                            // Case 2 example: an earlier row already took 4 of a detail's 7, so 3
                            // are left; a row needing 5 adds 3 (total 7) and still needs 2. A
                            // detail that is already fully used is skipped.
                            if (selectReturnItemReturnDataEntry.getCurretBaseQty().compareTo(fcurretbaseqty) < 0) {
                                fcurretbaseqty = fcurretbaseqty.subtract(selectReturnItemReturnDataEntry.getCurretBaseQty());
                                if (baseQty.compareTo(fcurretbaseqty) <= 0) {
                                    fcurretbaseqty = baseQty;
                                }
                                selectReturnItemReturnDataEntry.setCurretBaseQty(selectReturnItemReturnDataEntry.getCurretBaseQty().add(fcurretbaseqty));
                                entryMap.put(result.getDetailId(), selectReturnItemReturnDataEntry);
                                baseQty = baseQty.subtract(fcurretbaseqty);
                            }
                        }
                    }
                    // Demand left after all matching details means the row is only partly covered.
                    if (BigDecimal.ZERO.compareTo(baseQty) < 0) {
                        shortSeqList.add(itemEntry.getInt("seq"));
                    }
                }
            }

            // Results go back only when no row is missing or short. The quantities are written to
            // the database first, then returned to the parent, and then the dialog closes.
            if (CollectionUtils.isEmpty(notFoundSeqList) && CollectionUtils.isEmpty(shortSeqList)) {// 所有调货商品均已满足
                if (!CollectionUtils.isEmpty(entryMap)) {
                    // 回写要货订单发货明细的本次调货数量
                    List<TransBillSelectItemReturnDataEntry> entries = entryMap.values().stream().collect(Collectors.toList());
                    updateSaleOrderDeliveryCurretBaseQty(entries);
                    // The parent receives the rule id together with the per-detail allocations,
                    // one entry for each delivery detail that was used.
                    this.getView().returnDataToParent(new TransBillSelectItemReturnData(botpRuleId, entries));
                    this.getView().close();
                }
            } else if (!CollectionUtils.isEmpty(notFoundSeqList) && !CollectionUtils.isEmpty(shortSeqList)) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("第%1$s行未找到符合条件的要货订单发货明细记录，第%2$s行找到的要货订单发货明细可调货数量不满足，请重新输入。",
                                        "SelectTransItem_3",
                                        "occ-ococic-formplugin",
                                        new Object[0]),
                                StringUtils.join(",", notFoundSeqList),
                                StringUtils.join(",", shortSeqList)
                        ));
            } else if (!CollectionUtils.isEmpty(notFoundSeqList)) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("第%1$s行未找到符合条件的要货订单发货明细记录，请重新输入。",
                                        "SelectTransItem_4",
                                        "occ-ococic-formplugin",
                                        new Object[0]),
                                StringUtils.join(",", notFoundSeqList)
                        ));
            } else if (!CollectionUtils.isEmpty(shortSeqList)) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("第%1$s行找到的要货订单发货明细可调货数量不满足，请重新输入。",
                                        "SelectTransItem_5",
                                        "occ-ococic-formplugin",
                                        new Object[0]),
                                StringUtils.join(",", shortSeqList)
                        ));
            }
        } else {
            // The conversion service rejected the draw, so its own message is shown and nothing is
            // queried.
            this.getView().showErrorNotification(beforeDrawOpResult.getMessage());
        }
    }

    /**
     * 回写要货订单发货明细的本次调货数量
     */
    private static void updateSaleOrderDeliveryCurretBaseQty(List<TransBillSelectItemReturnDataEntry> entries) {
        // Each entry's allocated base quantity overwrites fcurretbaseqty on the delivery detail
        // row whose fdetailid equals the entry's sub-entry key; the new value replaces the old one
        // rather than adding to it. All updates run as one batch.
        if (!CollectionUtils.isEmpty(entries)) {
            List<Object[]> paramsList = new ArrayList<>(entries.size());
            for (TransBillSelectItemReturnDataEntry entry : entries) {
                paramsList.add(new Object[]{entry.getCurretBaseQty(), entry.getSubEntryPrimaryKeyValue()});
            }
            DB.executeBatch(DbUtil.OCC_DB, "update t_ocbsoc_delyrecentry set fcurretbaseqty = ? where fdetailid = ? ", paramsList);
        }
    }

    /**
     * A row counts only if its approved quantity is positive and both the item and the base unit
     * are set; rows with zero or negative quantity are ignored.
     */
    private static boolean isValideItemEntry(DynamicObject itemEntry) {
        BigDecimal qty = itemEntry.getBigDecimal("approveqty");// 取调货商品分录的实际调货数量
        long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid");
        long baseUnitId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "baseunit");
        return BigDecimal.ZERO.compareTo(qty) < 0 && (itemId > 0) && (baseUnitId > 0);
    }

    // 按商品、基本单位、批次构建分组键
    private static String buildGroupKeyByLotNumberResult(DynamicObject itemEntry) {
        return buildGroupKey(DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid"), DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "baseunit"), itemEntry.getString("lotnumber"));
    }

    private static String buildGroupKeyNoLotNumberResult(DynamicObject itemEntry) {
        return buildGroupKey(DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid"),DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "baseunit"));
    }

    private static String buildGroupKeyByLotNumberResult(TransBillSelectItemQueryData data) {
        return buildGroupKey(data.getItemId(), data.getBaseUnitId(), data.getLotNumber());
    }

    private static String buildGroupKeyNoLotNumberResult(TransBillSelectItemQueryData data) {
        return buildGroupKey(data.getItemId(), data.getBaseUnitId());
    }

    /**
     * The two-part form passes a null lot, which buildGroupKey turns into "item#baseunit".
     */
    private static String buildGroupKey(long itemId, long baseUnitId) {
        return buildGroupKey(itemId, baseUnitId, null);
    }

    /**
     * A null lot gives "101#4"; any non-null lot, including an empty one, adds a third part, such
     * as "101#4#L1" or "101#4#".
     */
    private static String buildGroupKey(long itemId, long baseUnitId, String lotNumber) {
        return lotNumber == null ? String.join("#", String.valueOf(itemId), String.valueOf(baseUnitId)) : String.join("#", String.valueOf(itemId), String.valueOf(baseUnitId), lotNumber);
    }

    /**
     * 查询要货订单发货明细，只返回可调货数量大于0的记录
     */
    private static List<TransBillSelectItemQueryData> querySaleOrder(QFilter qFilter) {
        // Dotted paths reach through the sale order's item entry into its delivery sub-entry, so
        // each returned row carries the ids and values of one delivery detail.
        String idField = "id";
        String itemEntityIdField = String.join(".", "itementry", "id");
        String deliverySubEntityIdField = String.join(".", "itementry", "deliverysubentity", "id");
        String deliveryDateField = String.join(".", "itementry", "deliverysubentity", "deliverydate");
        String deliverBaseQtyField = String.join(".", "itementry", "deliverysubentity", "deliverbaseqty");
        String deliveryJoinRetBaseQtyField = String.join(".", "itementry", "deliverysubentity", "deliveryjoinretbaseqty");
        String lotNumberField = String.join(".", "itementry", "deliverysubentity", "deliverylotnumber");
        String itemField = String.join(".", "itementry", "deliverysubentity", "deliveryitem");
        String baseUnitField = String.join(".", "itementry", "deliverysubentity", "deliverybaseunit");
        String selectFields = F7Utils.getSelectCols(new String[]{idField, itemEntityIdField, deliverySubEntityIdField, deliveryDateField, deliverBaseQtyField, deliveryJoinRetBaseQtyField, lotNumberField, itemField, baseUnitField});
        DynamicObjectCollection saleOrderCol = QueryServiceHelper.query("ocbsoc_saleorder", selectFields, qFilter.toArray());
        List<TransBillSelectItemQueryData> dataList = new ArrayList<>(saleOrderCol.size());
        for (DynamicObject saleOrder : saleOrderCol) {
            long id = saleOrder.getLong(idField);
            long entryId = saleOrder.getLong(itemEntityIdField);
            long detailId = saleOrder.getLong(deliverySubEntityIdField);
            long itemId = saleOrder.getLong(itemField);
            long baseUnitId = saleOrder.getLong(baseUnitField);
            Date deliveryDate = saleOrder.getDate(deliveryDateField);
            if (deliveryDate == null) {
                // A missing delivery date is replaced with a very early date so that sorting never
                // meets null and undated details are used last.
                deliveryDate = DateUtil.formatDate("1000-1-1 00:00:00", "yyyy-MM-dd HH:mm:ss");
            }
            // Free quantity is the delivered base quantity minus the joined return base quantity,
            // e.g. 10 − 3 = 7. Details with zero or less are dropped, so every returned record has
            // something left to allocate.
            BigDecimal curretBaseQty = saleOrder.getBigDecimal(deliverBaseQtyField).subtract(saleOrder.getBigDecimal(deliveryJoinRetBaseQtyField));
            if (curretBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                String lotNumber = saleOrder.getString(lotNumberField);
                dataList.add(new TransBillSelectItemQueryData(id, entryId, detailId, itemId, baseUnitId, deliveryDate, curretBaseQty, lotNumber));
            }
        }
        return dataList;
    }

}
