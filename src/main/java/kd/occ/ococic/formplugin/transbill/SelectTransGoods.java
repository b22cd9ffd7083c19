/*
 * Lets the user pick goods for a transfer bill opened as the parent view, by searching the source
 * documents and returning the ticked rows to that parent. When the form is created it copies the
 * out channel, sales organisation and data source from the parent bill. The "search" operation
 * reads the number of the chosen source bill and fills the shared entry grid in one of two ways:
 * from sales order delivery details, or from sales-out bills traced back to their sales order
 * lines. The "submit" operation checks the ticked grid rows, returns them to the parent and closes
 * the form, so it relies on an earlier search having filled the grid.
 */
package kd.occ.ococic.formplugin.transbill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ococic.business.transbill.TransBillSelectItemReturnData;
import kd.occ.ococic.business.transbill.TransBillSelectItemReturnDataEntry;

/**
 * 基本信息-调货单 关联调货，退货商品选择
 *
 */
public class SelectTransGoods extends OcbaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Entity number of the sales-out source. It is compared with the chosen source bill's number
     * and written as the source entity of each row returned from the sales-out path.
     */
    private static final String SM_SALORDER = "sm_salorder";
    private static final String SEARCH = "search";
    private static final String BILLENTITY = "billentity";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SELECTITEMID = "selectitemid";
    private static final String SELECTLOTNUMBER = "selectlotnumber";
    private static final String SRCBILLDATE = "srcbilldate";
    private static final String SETTLECURRENCYID = "settlecurrencyid";
    private static final String DELIVERYQTY = "deliveryqty";
    private static final String BASEUNIT = "baseunit";
    private static final String CANTRANSBASEQTY = "cantransbaseqty";
    private static final String JOINBASEQTY = "joinbaseqty";
    private static final String TOTALRETURNQTY = "totalreturnqty";
    /**
     * Delivery detail id of a sales order line. Only the sales order search fills it, and only the
     * sales order return path reads it.
     */
    private static final String SRCSUBENTRYID = "srcsubentryid";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without a parent view nothing is preset, so the search filters start empty.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // Presets are copied only when the parent is a transfer bill, and the base handler is
        // called only on this branch.
        if ("ococic_transbill".equals(parentView.getEntityId())) {
            long outChannelId = (long) parentView.getModel().getValue("outchannelid_id");
            long saleOrgId = (long) parentView.getModel().getValue("saleorgid_id");
            this.getModel().setValue("outchannelid", outChannelId);
            this.getModel().setValue("saleorgid", saleOrgId);
            // The parent's data source becomes the source bill entity, which later decides which
            // search and which return path run.
            this.getModel().setValue(BILLENTITY, parentView.getModel().getValue("datasources"));
            super.afterCreateNewData(e);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        // Runs after the operation itself has finished, and branches on the operation key.
        switch (evt.getOperateKey()) {
            case SEARCH:
                DynamicObject srcBillEntity = (DynamicObject) this.getModel().getValue(BILLENTITY);
                // Both checks read the same source bill number, so at most one search runs. If the
                // source bill is empty, neither search runs and the grid keeps its old rows.
                if (srcBillEntity != null && "ocbsoc_saleorder".equals(srcBillEntity.getString("number"))) {// 销售订单
                    this.searchSaleOrder();
                }
                if (srcBillEntity != null && SM_SALORDER.equals(srcBillEntity.getString("number"))) {// 销售出库
                    this.searchSalOutBill();
                }
                break;
            case "submit":
                // Submitting with an empty grid returns nothing and leaves the form open.
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
                if (entryEntity == null || entryEntity.isEmpty())
                    break;
                // 校验
                this.checkData();
                // Reached only if checkData did not throw, so a failing row stops the submit
                // before any data goes to the parent.
                srcBillEntity = (DynamicObject) this.getModel().getValue(BILLENTITY);
                if ("ocbsoc_saleorder".equals(srcBillEntity.getString("number"))) {// 销售订单
                    this.addItemToParentPage4SaleOrder();
                } else if (SM_SALORDER.equals(srcBillEntity.getString("number"))) {// 销售出库
                    this.addItemToParentPage();
                }
                break;
            default:
        }
        // Runs for every operation key after the branch work, but not when checkData has thrown.
        super.afterDoOperation(evt);
    }


    /**
     * 校验
     *
     */
    private void checkData() {
        // The selected row indexes are positions in the model's entry collection, so each index is
        // used directly with get().
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectIndex = entryGrid.getSelectRows();// 选中行信息（第一列有钩）
        DynamicObjectCollection pageEntryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // With no ticked rows, nothing is checked and the caller goes on to return an empty
        // selection path.
        if (selectIndex.length <= 0)
            return;
        for (int index : selectIndex) {
            DynamicObject entry = pageEntryEntity.get(index);
            // A row without a delivered quantity (a sales-out row: empty decimals read as zero)
            // skips the check. The first selected row whose
            // linked quantity reaches or exceeds the delivered quantity aborts the submit before
            // anything is returned to the parent. The message shows the 1-based row number.
            if (entry.getBigDecimal(JOINBASEQTY) != null && entry.getBigDecimal(DELIVERYQTY).signum() != 0 && entry.getBigDecimal(JOINBASEQTY).compareTo(entry.getBigDecimal(DELIVERYQTY)) >= 0) {
                // 第%s行商品,已关联调货退货基本数量大于等于已发货基本数量,不允许调货.
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行商品,已关联调货退货基本数量大于等于已发货基本数量,不允许调货.", "SelectTransGoods_2",
                        "occ-ococic-formplugin",
                        new Object[0]), index + 1));
            }
        }
    }

    /**
     * 添加选择商品至父页面,销售订单
     * 
     */
    private void addItemToParentPage4SaleOrder() {
        // Returns only the keys of each ticked row (order id, item entry id, delivery detail id),
        // not the row's field values.
        TransBillSelectItemReturnData returnData = new TransBillSelectItemReturnData();

        // 获取选中行
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectIndex = entryGrid.getSelectRows();// 选中行信息（第一列有钩）
        DynamicObjectCollection pageEntryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // With no ticked rows, the method returns before returnDataToParent, so the form stays
        // open.
        if (selectIndex.length <= 0)
            return;
        List<TransBillSelectItemReturnDataEntry> entries = new ArrayList<>(selectIndex.length);
        for (int index : selectIndex) {
            DynamicObject entry = pageEntryEntity.get(index);
            TransBillSelectItemReturnDataEntry dataEntry = new TransBillSelectItemReturnDataEntry();
            // Example: a row filled from order 11, item entry 22 and delivery detail 33 yields the
            // three keys 11, 22 and 33.
            dataEntry.setPrimaryKeyValue(entry.getLong("srcbillid"));
            dataEntry.setEntryPrimaryKeyValue(entry.getLong("srcbillentryid"));
            dataEntry.setSubEntryPrimaryKeyValue(entry.getLong(SRCSUBENTRYID));
            entries.add(dataEntry);
        }
        returnData.setEntries(entries);
        // Data is handed to the parent first and the form is closed afterwards.
        getView().returnDataToParent(returnData);
        getView().close();
    }


    /**
     * 按照条件查询销售订单
     *
     */
    private void searchSaleOrder() {
        // The filters come from the form header. A zero item id means no item filter; an empty lot
        // number means no lot filter.
        long outChannelId = (long) this.getModel().getValue("outchannelid_id");
        long itemId = (long) this.getModel().getValue("selectitemid_id");// 商品
        String selectLotNumber = (String) this.getModel().getValue(SELECTLOTNUMBER);// 商品的外部批号
        DynamicObjectCollection pageEntryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // The grid is cleared before the channel check, so earlier results leave the model even
        // when the search stops.
        pageEntryEntity.clear();
        // Without an out channel there is no query, no view refresh and no notification.
        if (outChannelId == 0) {
            return;
        }
        QFilter filter = new QFilter("itementry.deliverysubentity.deliveryorderchannel", "=", outChannelId);
        // Keeps only delivery details that still have goods not returned. For example, delivered
        // 10 with 10 returned is dropped, while delivered 10 with 4 returned is kept.
        filter.and(QFilter.of(
                "itementry.deliverysubentity.deliverbaseqty>itementry.deliverysubentity.deliverytotalretbaseqty"));// 已发货基本数量>已退货基本数量
        if (itemId != 0) {
            // A single item id is passed to an "in" condition, so this matches that one item.
            filter.and("itementry.deliverysubentity.deliveryitem", "in", itemId);
        }
        if (StringUtils.isNotNull(selectLotNumber)) {
            // The lot number must match exactly, and the filter is added only when a lot number
            // was entered.
            filter.and("itementry.deliverysubentity.deliverylotnumber", "=", selectLotNumber);
        }
        // Fields from three levels are selected, so each result row is one delivery detail
        // flattened with its item entry and order header. One order can therefore yield many grid
        // rows.
        String selectFields = String.join(",", "id", "billno", "orderdate", "settlecurrencyid",
                "itementry.id", "itementry.seq", "itementry.materialid", "itementry.approveqty",
                "itementry.price", "itementry.taxprice", "itementry.taxrate", "itementry.taxrateid",
                "itementry.pricediscount", "itementry.unitdiscount", "itementry.promotiondiscount",
                "itementry.recdiscount", "itementry.discountamount", "itementry.unit",
                "itementry.baseunit", "itementry.deliverysubentity.id",
                "itementry.deliverysubentity.deliveryitem",
                "itementry.deliverysubentity.deliverybaseunit",
                "itementry.deliverysubentity.deliverbaseqty",
                "itementry.deliverysubentity.deliveryunit",
                "itementry.deliverysubentity.deliveryqty",
                "itementry.deliverysubentity.deliveryociclot",
                "itementry.deliverysubentity.deliveryscmlot",
                "itementry.deliverysubentity.deliverylotnumber",
                "itementry.deliverysubentity.deliveryproducedate",
                "itementry.deliverysubentity.deliveryexpirydate",
                "itementry.deliverysubentity.deliveryorderchannel",
                "itementry.deliverysubentity.deliverycurretbaseqty",
                "itementry.deliverysubentity.deliveryjoinretbaseqty",
                "itementry.deliverysubentity.deliverytotalretbaseqty");
        // Results are sorted by bill number descending and capped at 999 rows.
        DynamicObjectCollection datas = QueryServiceHelper.query("ocbsoc_saleorder", selectFields,
                filter.toArray(), "billno desc", 999);
        for (DynamicObject data : datas) {
            // One grid row is created per delivery detail, with references stored as ids under the
            // *_id keys.
            DynamicObject pageEntry = pageEntryEntity.addNew();
            pageEntry.set("srcbillentity_id", "ocbsoc_saleorder");// 源单实体id(单据实体表)
            pageEntry.set("srcbillid", data.getLong("id"));// 单据id
            pageEntry.set("srcbillnumber", data.getString("billno"));// 单据编号
            pageEntry.set("srcbillentryid", data.getLong("itementry.id"));// 单据分录id
            pageEntry.set("srcbillentryseq", data.getInt("itementry.seq"));// 单据分录行号
            pageEntry.set(SRCSUBENTRYID, data.getLong("itementry.deliverysubentity.id"));// 单据分录
                                                                                         // 交货信息明细id
            pageEntry.set(SRCBILLDATE, data.getDate("orderdate"));// 源单开票日期
            pageEntry.set(SETTLECURRENCYID + "_id", data.getLong(SETTLECURRENCYID));// 源单币种
            pageEntry.set("itemid_id", data.getLong("itementry.deliverysubentity.deliveryitem"));// 商品
            pageEntry.set("materialid_id", data.getLong("itementry.materialid"));// 物料
            pageEntry.set("unit_id", data.getLong("itementry.unit"));// 单位
            pageEntry.set(BASEUNIT + "_id", data.getLong("itementry.baseunit"));// 基本单位
            pageEntry.set("srcqty", data.getBigDecimal("itementry.approveqty"));// 数量
            pageEntry.set("srcprice", data.getBigDecimal("itementry.price"));// 售价
            pageEntry.set("srctaxprice", data.getBigDecimal("itementry.taxprice"));// 含税售价
            pageEntry.set("taxrate", data.getBigDecimal("itementry.taxrate"));// 税率
            pageEntry.set("taxrateid_id", data.getLong("itementry.taxrateid"));// 税率id
            pageEntry.set("srcpricediscount", data.getBigDecimal("itementry.pricediscount"));// 商品优惠金额
            pageEntry.set("srcunitdiscount", data.getBigDecimal("itementry.unitdiscount"));// 单位分摊优惠金额
            pageEntry.set("srcpmtdiscount", data.getBigDecimal("itementry.promotiondiscount"));// 促销优惠金额
            pageEntry.set("srcrecdiscount", data.getBigDecimal("itementry.recdiscount"));// 返利优惠金额
            pageEntry.set("srcdiscountamount", data.getBigDecimal("itementry.discountamount"));// 优惠金额
            pageEntry.set("scmlotid_id", data.getLong("itementry.deliverysubentity.deliveryscmlot"));// 供应链批号
            pageEntry.set("lotid_id", data.getLong("itementry.deliverysubentity.deliveryociclot"));// 订单渠道批号
            pageEntry.set(
                    "lotnumber", data.getString("itementry.deliverysubentity.deliverylotnumber"));// 外部批号
            pageEntry.set("productdate",
                    data.getDate("itementry.deliverysubentity.deliveryproducedate"));// 生产日期
            pageEntry.set("expiredate",
                    data.getDate("itementry.deliverysubentity.deliveryexpirydate"));// 过期日期
            pageEntry.set(DELIVERYQTY,
                    data.getBigDecimal("itementry.deliverysubentity.deliverbaseqty"));// 已发货基本数量
            pageEntry.set(JOINBASEQTY,
                    data.getBigDecimal("itementry.deliverysubentity.deliveryjoinretbaseqty"));// 已关联调货退货基本数量
            pageEntry.set(TOTALRETURNQTY,
                    data.getBigDecimal("itementry.deliverysubentity.deliverytotalretbaseqty"));// 已退货基本数量
            // Transferable quantity equals delivered base quantity minus the base quantity already
            // linked to transfer returns. Example: delivered 10 and linked 3 gives 7. This linked
            // quantity is the one checkData compares against delivered.
            pageEntry.set(CANTRANSBASEQTY, pageEntry.getBigDecimal(DELIVERYQTY)
                    .subtract(pageEntry.getBigDecimal(JOINBASEQTY)));// 可调货基本数量
        }
        if (!pageEntryEntity.isEmpty()) {
            // The entity type comes from the first row through get(0), which is why the call is
            // guarded by the empty check. It loads the referenced data behind the ids set above.
            BusinessDataServiceHelper.loadRefence(pageEntryEntity.toArray(), pageEntryEntity.get(0).getDataEntityType());
        }
        // The grid is refreshed so the new model rows appear, then the user is told the search has
        // finished.
        this.getView().updateView(ENTRYENTITY);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("查询完成", "SelectTransGoods_1", "occ-ococic-formplugin", new Object[0]));
    }

    /**
     * 添加选择的商品到父页面
     *
     */
    private void addItemToParentPage() {
        // On the sales-out path, each ticked row's values are copied into a JSON array rather than
        // returned as bare keys.
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        if (entryGrid != null) {
            int[] selectIndex = entryGrid.getSelectRows();// 选中行信息（第一列有钩）
            DynamicObjectCollection pageEntryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            // With no ticked rows, nothing is returned and the form stays open.
            if (selectIndex.length <= 0)
                return;
            JSONArray returnDataArray = new JSONArray();
            for (int index : selectIndex) {
                JSONObject returnData = new JSONObject();
                DynamicObject pageEntry = pageEntryEntity.get(index);
                // Every returned row is marked with the sales-out source entity, whatever the
                // srcbillentity_id value stored on the grid row.
                returnData.put("srcbillentity", SM_SALORDER);
                returnData.put("srcbillid", pageEntry.getLong("srcbillid"));
                returnData.put("srcbillnumber", pageEntry.getString("srcbillnumber"));
                returnData.put("srcbillentryid", pageEntry.getLong("srcbillentryid"));
                returnData.put("srcbillentryseq", pageEntry.getInt("srcbillentryseq"));
                // The returned keys drop the *_id suffix of the grid fields, but they carry the
                // same id values.
                returnData.put("itemid", pageEntry.getLong("itemid_id"));
                returnData.put("unit", pageEntry.getLong("unit_id"));
                returnData.put("srcqty", pageEntry.getBigDecimal("srcqty"));
                returnData.put("srcprice", pageEntry.getBigDecimal("srcprice"));
                returnData.put("srctaxprice", pageEntry.getBigDecimal("srctaxprice"));
                returnData.put("taxrate", pageEntry.getBigDecimal("taxrate"));
                returnData.put("taxrateid", pageEntry.getLong("taxrateid_id"));
                returnData.put("srcpricediscount", pageEntry.getBigDecimal("srcpricediscount"));
                returnData.put("srcunitdiscount", pageEntry.getBigDecimal("srcunitdiscount"));
                returnData.put("srcpmtdiscount", pageEntry.getBigDecimal("srcpmtdiscount"));
                returnData.put("srcrecdiscount", pageEntry.getBigDecimal("srcrecdiscount"));
                returnData.put("srcdiscountamount", pageEntry.getBigDecimal("srcdiscountamount"));
                returnData.put("scmlotid", pageEntry.getLong("scmlotid_id"));
                returnData.put("lotid", pageEntry.getLong("lotid_id"));
                returnData.put("lotnumber", pageEntry.getString("lotnumber"));
                returnData.put("productdate", pageEntry.getDate("productdate"));
                returnData.put("expiredate", pageEntry.getDate("expiredate"));

                returnDataArray.add(returnData);
            }
            // The array goes to the parent first, then the form closes.
            getView().returnDataToParent(returnDataArray);
            getView().close();
        }
    }

    /**
     * 按照条件查询 销售出库单单
     *
     */
    private void searchSalOutBill() {
        // Works in three queries: sales-out lines for the channel's customer, then the sales order
        // lines they came from, then item info used to map materials to items. The grid is cleared
        // first, as in the sales order search.
        DynamicObjectCollection pageEntryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        pageEntryEntity.clear();

        long customerId = 0;
        DynamicObject outChannel = (DynamicObject) this.getModel().getValue("outchannelid");// 出库渠道
        if (outChannel != null) {
            // The customer comes from the out channel. With no channel or a zero customer, the
            // search stops and the grid stays empty.
            customerId = outChannel.getLong("customer_id");// 客户id
        }
        if (customerId == 0) {
            return;
        }
        // The item filter is not part of any query here; it is applied in the row loop through the
        // material-to-item map.
        long itemId = (long) this.getModel().getValue("selectitemid_id");// 商品
        String selectLotNumber = (String) this.getModel().getValue(SELECTLOTNUMBER);// 商品的外部批号
        QFilter filter = new QFilter("billentry.reccustomer", "=", customerId);// 等于客户
        // Only sales-out lines whose source entity is the sales-out source entity are kept.
        filter.and("billentry.mainbillentity", "=", SM_SALORDER);// 源单为销售订单
        if (StringUtils.isNotNull(selectLotNumber)) {
            filter.and("billentry.lotnumber", "=", selectLotNumber);
        }
        String selectFields = String.join(",", "id", "billno", "billentry.mainbillid", "billentry.mainbillentryid",
                "billentry.lot", "billentry.lotnumber", "billentry.producedate", "billentry.expirydate");
        DynamicObjectCollection datas = QueryServiceHelper.query("im_saloutbill", selectFields,
                filter.toArray(), "billno", 999);
        if (datas == null || datas.isEmpty()) {
            // An empty first query raises an error, while an empty second query later returns
            // without any message.
            throw new KDBizException(ResManager.loadKDString("未查到记录", "SelectTransGoods_0", "occ-ococic-formplugin", new Object[0]));
        }
        // 保存销售出库 源单
        List<Long> saleOrderIds = datas.stream().map(r -> r.getLong("billentry.mainbillid")).collect(Collectors.toList());
        // The id lists can hold duplicates and only feed "in" filters. The map that follows keys
        // each sales-out row by its source entry id; when keys repeat, the first row wins, so lot
        // and dates come from the first matching sales-out line in bill number order.
        List<Long> saleOrderEntryIds = datas.stream().map(r -> r.getLong("billentry.mainbillentryid")).collect(Collectors.toList());
        // 源单分录id 为KEY
        Map<Long, DynamicObject> billEntryMap = datas.stream().collect(Collectors.toMap(k -> k.getLong("billentry.mainbillentryid"), Function.identity(), (r1, r2) -> r1));
        // 查销售订单
        filter = new QFilter("id", "in", saleOrderIds);
        // Both conditions apply, so only the exact source entries are fetched, not every line of
        // those orders.
        filter.and("billentry.id", "in", saleOrderEntryIds);
        // 排除掉已经存在的单据行
        IFormView parentView = this.getView().getParentView();
        // Source entries already on the parent's item entry are excluded so they are not added
        // twice. Rows with a zero source entry id are ignored, and the exclusion is skipped when
        // none remain.
        if (parentView != null && "ococic_transbill".equals(parentView.getEntityId())) {
            DynamicObjectCollection parentEntry = parentView.getModel().getEntryEntity("itementry");
            List<Long> srcBillEntryIds = parentEntry.stream().map(r -> r.getLong("srcbillentryid")).filter(r -> r != 0L).collect(Collectors.toList());
            if (!srcBillEntryIds.isEmpty()) {
                filter.and("billentry.id", "not in", srcBillEntryIds);// 不包含已有单据值
            }
        }
        selectFields = String.join(",", "id", "billno", "bizdate", "settlecurrency", "billentry.id",
                "billentry.seq", "billentry.materialmasterid", "billentry.unit", "billentry.qty",
                "billentry.price", "billentry.priceandtax", "billentry.taxrateid", "billentry.taxrate",
                "billentry.discountamount", "billentry.lot", "billentry.lotnumber");
        // The sales orders are sorted by bill number descending. If there are none, the method
        // returns without refreshing the view.
        datas = QueryServiceHelper.query("sm_salorder", selectFields, filter.toArray(), "billno desc", 999);
        if (datas == null || datas.isEmpty()) {
            return;
        }
        // 物料id
        List<Long> materialList = datas.stream().map(r -> r.getLong("billentry.materialmasterid")).collect(Collectors.toList());
        // Each material is mapped to an item info id. When several items share a material, the
        // first one wins; materials with no item info stay unmapped.
        filter = new QFilter("material", "in", materialList);
        DynamicObjectCollection itemInfoList = QueryServiceHelper.query("ocdbd_iteminfo",
                String.join(",", "id", "material"), filter.toArray());
        // Starts as an empty map, so the lookups below return null when no item info was found.
        Map<Long, Long> materialMap = new HashMap<>();
        if (itemInfoList != null && !itemInfoList.isEmpty()) {
            materialMap = itemInfoList.stream().collect(Collectors.toMap(k -> k.getLong("material"), v -> v.getLong("id"), (r1, r2) -> r1));
        }
        for (DynamicObject data : datas) {
            long material = data.getLong("billentry.materialmasterid");
            if (itemId != 0) {// 商品有值,按商品过滤
                // Example: the item filter is 5 and material 100 maps to 5, so the row is kept. An
                // unmapped material gives null, which never equals the filter, so the row is
                // skipped.
                if (!Long.valueOf(itemId).equals(materialMap.get(material))) {
                    continue;
                }
            }

            DynamicObject pageEntry = pageEntryEntity.addNew();
            pageEntry.set("srcbillentity_id", "sm_salorder");// 源单实体id(单据实体表)
            pageEntry.set("srcbillid", data.getLong("id"));// 单据id
            pageEntry.set("srcbillnumber", data.getString("billno"));// 单据编号
            pageEntry.set("srcbillentryid", data.getLong("billentry.id"));// 单据分录id
            pageEntry.set("srcbillentryseq", data.getInt("billentry.seq"));// 单据分录行号
            pageEntry.set(SRCBILLDATE, data.getDate("bizdate"));// 源单开票日期
            pageEntry.set(SETTLECURRENCYID + "_id", data.getLong("settlecurrency"));// 源单币种
            pageEntry.set("materialid_id", data.getLong("billentry.materialmasterid"));// 物料
            // The item is set only for mapped materials; otherwise the row carries just the
            // material.
            if (materialMap.containsKey(material)) {
                pageEntry.set("itemid_id", materialMap.get(material));// 商品
            }
            pageEntry.set("unit_id", data.getLong("billentry.unit"));// 单位
            BigDecimal qty = data.getBigDecimal("billentry.qty");// 数量
            pageEntry.set("srcqty", qty);// 数量
            pageEntry.set("srcprice", data.getBigDecimal("billentry.price"));// 售价
            pageEntry.set("srctaxprice", data.getBigDecimal("billentry.priceandtax"));// 含税售价
            pageEntry.set("taxrate", data.getBigDecimal("billentry.taxrate"));// 税率
            pageEntry.set("taxrateid_id", data.getLong("billentry.taxrateid"));// 税率id
            BigDecimal discountamount = data.getBigDecimal("billentry.discountamount");// 优惠金额
            pageEntry.set("srcdiscountamount", discountamount);// 优惠金额
            // The unit discount is the discount divided by quantity, to 10 decimals, rounding half
            // up. Example: 10 / 3 = 3.3333333333. When quantity is zero or null the division is
            // skipped and the unit discount is left unset.
            if (discountamount != null && qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal unitDiscountamount = discountamount.divide(qty, 10, RoundingMode.HALF_UP);// 单位分摊优惠金额
                pageEntry.set("srcunitdiscount", unitDiscountamount);// 单位分摊优惠金额
            }

            // Lot, lot number and dates come from the matching sales-out line in the map, with
            // that line's lot used as the supply chain lot. The channel lot, delivered and linked
            // quantities and delivery detail id are not set on this path.
            if (billEntryMap.get(data.getLong("billentry.id")) != null) {
                pageEntry.set("scmlotid_id", billEntryMap.get(data.getLong("billentry.id")).getLong("billentry.lot"));// 供应链批号id
                pageEntry.set("lotnumber", billEntryMap.get(data.getLong("billentry.id")).getString("billentry.lotnumber"));// 外部批号
                pageEntry.set("productdate", billEntryMap.get(data.getLong("billentry.id")).getDate("billentry.producedate"));// 生产日期
                pageEntry.set("expiredate", billEntryMap.get(data.getLong("billentry.id")).getDate("billentry.expirydate"));// 过期日期
            }
        }
        if (!pageEntryEntity.isEmpty()) {
            // Same first-row type and empty guard as in the sales order search.
            BusinessDataServiceHelper.loadRefence(pageEntryEntity.toArray(), pageEntryEntity.get(0).getDataEntityType());
        }
        this.getView().updateView(ENTRYENTITY);
        this.getView().showSuccessNotification(ResManager.loadKDString("查询完成", "SelectTransGoods_1", "occ-ococic-formplugin", new Object[0]));
    }

    /**
     * The body is empty, so this method leaves F7 selection unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }
}
