/*
 * Drives the channel inventory account list: it sorts rows newest-modified first, hands data
 * loading to ChannelInvAccListDataProvider and takes over hyperlink clicks on two columns. Both
 * click paths load the clicked account row and match serial records (ococic_snmainfile) against
 * its full set of inventory dimensions in in-stock status. The serial quantity link lists those
 * records in a new tab. The exception handling link counts them, and when the count differs from
 * the row's stock quantity it opens a modal new channel inbound or outbound bill, prefilled with
 * the row's dimensions and the absolute difference.
 */
package kd.occ.ococic.formplugin.invacc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ococic.enums.SnStatusEnum;

/**
 * 渠道商库存账户查询列表
 */
public class ChannelInvAccList extends AbstractListPlugin {

    /**
     * Field keys are compared case-insensitively with the clicked hyperlink field in
     * billListHyperLinkClick.
     */
    private static final String KEY_SERIALQTY = "serialqty";
    private static final String KEY_EXCEPTIONHANDLING = "exceptionhandling";
    private static final String CHANNEL_INV_ACC_COLS;
    private static final String SNMAIN_FILE_COLS;

    static {
        // Adds the quantity, unit, material, project and lot id fields that the bill builders
        // read, on top of the dimensions shared with SNMAIN_FILE_COLS.
        CHANNEL_INV_ACC_COLS = String.join(",", "channelid", "itemid", "auxptyid", "saleorgid",
                "channelstocktypeid", "materialid", "channelstockstatusid",
                "channelstockid", "channellocationid", "ownerid", "ownertype",
                "keeperid", "keepertype", "lotnum", "stockqty", "stockunitid",
                "baseqty", "baseunitid", "assistqty", "assistunitid", "productdate",
                "effectivedate", "projectid", "lotid");
    }

    static {
        // Holds the account's inventory dimensions without quantities, units, material, project or
        // lot id. It serves as both the selected columns and the grouping key when serial records
        // are counted.
        SNMAIN_FILE_COLS = String.join(",", "channelid", "itemid", "auxptyid", "saleorgid",
                "channelstocktypeid", "channelstockstatusid", "channelstockid",
                "channellocationid", "ownerid", "ownertype", "keeperid", "keepertype",
                "lotnum", "effectivedate", "productdate");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Rows modified most recently come first, and createtime breaks ties between rows with the
        // same modify time.
        e.setOrderBy("modifytime desc,createtime desc");
    }

    /**
     * 配置自定义数据提供类
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default list data provider, so the list rows are produced by
        // ChannelInvAccListDataProvider.
        args.setListDataProvider(new ChannelInvAccListDataProvider());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        // Cancelling stops the default hyperlink behaviour, and the branches below open their own
        // forms instead. A click on any other field ends with nothing shown.
        evt.setCancel(true);
        //获取单击超链接标识
        String fieldName = evt.getFieldName();
        //获取当前行库存账户信息
        QFilter pkFilter = new QFilter("id", QCP.equals, getFocusRowPkId());
        // Only the columns in CHANNEL_INV_ACC_COLS are loaded. Any field that the bill builders or
        // calculateSerialQty read from channelInvAcc must appear in that list.
        DynamicObject channelInvAcc = BusinessDataServiceHelper.loadSingle(
                "ococic_channelinvacc",CHANNEL_INV_ACC_COLS, pkFilter.toArray());
        // The serial quantity link only lists the matching serial records. The exception handling
        // link compares stock with the serial count before choosing a bill.
        if (KEY_SERIALQTY.equalsIgnoreCase(fieldName)) {
            showSnmainFileListView(channelInvAcc);
        } else if (KEY_EXCEPTIONHANDLING.equalsIgnoreCase(fieldName)) {
            //计算序列号管理商品管理单数量
            BigDecimal serialQty = calculateSerialQty(channelInvAcc);
            BigDecimal stockQty = channelInvAcc.getBigDecimal("stockqty");
            // changeQty is the absolute gap. For example, stock 10 with 7 in-stock serial records
            // gives 3 and opens the outbound bill, and stock 5 with 8 records gives 3 and opens
            // the inbound bill. Equal counts open nothing.
            BigDecimal changeQty = stockQty.subtract(serialQty).abs();
            if (stockQty.compareTo(serialQty) > 0) {
                //库存数量-序列号商品明细数量 > 0 => 打开渠道出库单
                showChannelOutbBillForm(channelInvAcc, changeQty);
            } else if (stockQty.compareTo(serialQty) < 0) {
                //库存数量-序列号商品明细数量 < 0 => 打开渠道入库单
                showChannelInbBillForm(channelInvAcc, changeQty);
            }
        }
    }

    /**
     * 打开渠道入库单表单
     */
    private void showChannelInbBillForm(DynamicObject channelInvAcc, BigDecimal changeQty) {
        // Opens the inbound bill modally in add-new mode, and the parameter map becomes its custom
        // params under the keys set in buildChannelInBillParam.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("ococic_channelinbill");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        Map<String, Object> paramMap = buildChannelInBillParam(channelInvAcc,changeQty);
        billShowParameter.setCustomParams(paramMap);
        // No close callback is set, so this list is not notified when the bill closes.
        getView().showForm(billShowParameter);
    }

    /**
     * 打开渠道出库单表单
     */
    private void showChannelOutbBillForm(DynamicObject channelInvAcc, BigDecimal changeQty) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("ococic_channeloutbill");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        Map<String, Object> paramMap = buildChannelOutBillParam(channelInvAcc,changeQty);
        billShowParameter.setCustomParams(paramMap);
        getView().showForm(billShowParameter);
    }

    /**
     * 构建打开渠道入库单自定义参数
     */
    private Map<String, Object> buildChannelInBillParam(DynamicObject channelInvAcc, BigDecimal changeQty) {
        // The initial capacity is sized for the entries put below. changeQty fills "sumqty", "qty"
        // and "serialqty", and the stock unit doubles as the serial unit.
        Map<String, Object> paramMap = new HashMap<>(26);
        //标识由渠道商库存账户查询列表打开
        paramMap.put("isfromchannelinvacc",true);
        // 入库渠道商
        paramMap.put("inchannelid", DynamicObjectUtils.getPkValue(channelInvAcc, "channelid"));
        //渠道入库单据类型
        paramMap.put("billtypeid",1640633200499768320L);
        //业务组织
        paramMap.put("saleorg", DynamicObjectUtils.getPkValue(channelInvAcc, "saleorgid"));
        //货主组织
        paramMap.put("org", DynamicObjectUtils.getPkValue(channelInvAcc, "saleorgid"));
        //结算币别
        DynamicObject channel = channelInvAcc.getDynamicObject("channelid");
        // The settlement currency comes from the currency of the channel that the account
        // references, not from a field of the account row itself.
        paramMap.put("settlecurrencyid", DynamicObjectUtils.getPkValue(channel,"currency"));
        //数量
        paramMap.put("sumqty", changeQty);
        //商品
        paramMap.put("itemid", DynamicObjectUtils.getPkValue(channelInvAcc, "itemid"));
        //物料
        long materialId = DynamicObjectUtils.getPkValue(channelInvAcc, "materialid");
        // materialId is kept in a local because both unit conversions below need it along with the
        // stock unit.
        paramMap.put("materialid", materialId);
        //辅助属性
        paramMap.put("auxptyid", DynamicObjectUtils.getPkValue(channelInvAcc, "auxptyid"));
        //批次号
        paramMap.put("lotnumber", DynamicObjectUtils.getString(channelInvAcc, "lotnum"));
        //批次id
        paramMap.put("lotnumberid", DynamicObjectUtils.getPkValue(channelInvAcc, "lotid"));
        //项目
        paramMap.put("projectid", DynamicObjectUtils.getPkValue(channelInvAcc, "projectid"));
        //生产（制造）日期
        paramMap.put("producedate", DynamicObjectUtils.getDate(channelInvAcc, "productdate"));
        //有效期至
        paramMap.put("expirydate", DynamicObjectUtils.getDate(channelInvAcc, "effectivedate"));
        //计量单位
        long unitId = DynamicObjectUtils.getPkValue(channelInvAcc, "stockunitid");
        paramMap.put("unitid", unitId);
        //数量
        paramMap.put("qty", changeQty);
        //基本计量单位
        long baseUnitId = DynamicObjectUtils.getPkValue(channelInvAcc, "baseunitid");
        paramMap.put("baseunitid", baseUnitId);
        // 基本计量单位数量
        BigDecimal baseQty = UnitConvertHelper.calculateDestQty(changeQty, materialId, unitId, baseUnitId);
        // Both derived quantities start from changeQty in the stock unit (unitId) for this
        // material: here it goes into the base unit, and below into the assist unit.
        paramMap.put("baseqty", baseQty);
        //辅助计量单位
        long assUnitId = DynamicObjectUtils.getPkValue(channelInvAcc, "assistunitid");
        paramMap.put("assistunitid", assUnitId);
        //辅助计量单位数量
        BigDecimal assQty = UnitConvertHelper.calculateDestQty(changeQty, materialId, unitId, assUnitId);
        // The inbound bill converts the difference into the assist unit.
        paramMap.put("assistqty", assQty);
        //仓库
        paramMap.put("warehouse", DynamicObjectUtils.getPkValue(channelInvAcc, "channelstockid"));
        //仓位
        paramMap.put("locationid", DynamicObjectUtils.getPkValue(channelInvAcc, "channellocationid"));
        //库存状态
        paramMap.put("stockstatus", DynamicObjectUtils.getPkValue(channelInvAcc, "channelstockstatusid"));
        //存货类型
        paramMap.put("stocktype", DynamicObjectUtils.getPkValue(channelInvAcc, "channelstocktypeid"));
        //货主类型
        paramMap.put("ownertype", DynamicObjectUtils.getString(channelInvAcc, "ownertype"));
        //货主
        paramMap.put("ownerid", DynamicObjectUtils.getPkValue(channelInvAcc, "ownerid"));
        //保管者类型
        paramMap.put("keepertype", DynamicObjectUtils.getString(channelInvAcc, "keepertype"));
        //保管者
        paramMap.put("keeperid", DynamicObjectUtils.getPkValue(channelInvAcc, "keeperid"));
        //序列号单位
        paramMap.put("serialunit", DynamicObjectUtils.getPkValue(channelInvAcc, "stockunitid"));
        //序列号数量
        paramMap.put("serialqty", changeQty);
        return paramMap;
    }

    /**
     * 构建打开渠道出库单自定义参数
     */
    private Map<String, Object> buildChannelOutBillParam(DynamicObject channelInvAcc, BigDecimal changeQty) {
        // Carries the same data as the inbound map but under the outbound form's key names, such
        // as "materielid", "quantity", "basequantity", "auxptyunitid", "auxquantity", "stockid",
        // "snunit" and "snquantity". The outbound map has no separate business-organization entry,
        // only "org".
        Map<String, Object> paramMap = new HashMap<>(26);
        //标识由渠道商库存账户查询列表打开
        paramMap.put("isfromchannelinvacc",true);
        // 出库渠道商
        paramMap.put("outchannelid", DynamicObjectUtils.getPkValue(channelInvAcc, "channelid"));
        //渠道出库单据类型
        paramMap.put("billtypeid",1640631427215145984L);
        // 组织（货主组织）
        paramMap.put("org", DynamicObjectUtils.getPkValue(channelInvAcc, "saleorgid"));
        //数量
        paramMap.put("sumqty", changeQty);
        //货币
        DynamicObject channel = channelInvAcc.getDynamicObject("channelid");
        // The currency again comes from the referenced channel, but the outbound form receives it
        // as "currencyid" rather than "settlecurrencyid".
        paramMap.put("currencyid", DynamicObjectUtils.getPkValue(channel, "currency"));
        //商品
        paramMap.put("itemid", DynamicObjectUtils.getPkValue(channelInvAcc, "itemid"));
        //物料
        long materialId = DynamicObjectUtils.getPkValue(channelInvAcc, "materialid");
        paramMap.put("materielid", materialId);
        //辅助属性
        paramMap.put("auxptyid", DynamicObjectUtils.getPkValue(channelInvAcc, "auxptyid"));
        //批次号
        paramMap.put("lotnumber", DynamicObjectUtils.getString(channelInvAcc, "lotnum"));
        //批次id
        paramMap.put("lotid", DynamicObjectUtils.getPkValue(channelInvAcc, "lotid"));
        //项目
        paramMap.put("projectid", DynamicObjectUtils.getPkValue(channelInvAcc, "projectid"));
        //生产（制造）日期
        paramMap.put("productdate", DynamicObjectUtils.getDate(channelInvAcc, "productdate"));
        //有效期至
        paramMap.put("expiredate", DynamicObjectUtils.getDate(channelInvAcc, "effectivedate"));
        //计量单位
        long unitId = DynamicObjectUtils.getPkValue(channelInvAcc, "stockunitid");
        paramMap.put("unitid", unitId);
        //数量
        paramMap.put("quantity", changeQty);
        //基本计量单位
        long baseUnitId = DynamicObjectUtils.getPkValue(channelInvAcc, "baseunitid");
        paramMap.put("baseunitid", baseUnitId);
        // 基本计量单位数量
        BigDecimal baseQty = UnitConvertHelper.calculateDestQty(changeQty, materialId, unitId, baseUnitId);
        paramMap.put("basequantity", baseQty);
        //辅助计量单位
        long assUnitId = DynamicObjectUtils.getPkValue(channelInvAcc, "assistunitid");
        // The assist quantity is converted inline from the stock unit, the same way as in the
        // inbound builder.
        paramMap.put("auxptyunitid", assUnitId);
        //辅助计量单位数量
        paramMap.put("auxquantity", UnitConvertHelper.calculateDestQty(changeQty, materialId, unitId, assUnitId));
        //仓库
        paramMap.put("stockid", DynamicObjectUtils.getPkValue(channelInvAcc, "channelstockid"));
        //仓位
        paramMap.put("stockaddrid", DynamicObjectUtils.getPkValue(channelInvAcc, "channellocationid"));
        //库存状态
        paramMap.put("stockstatusid", DynamicObjectUtils.getPkValue(channelInvAcc, "channelstockstatusid"));
        //存货类型
        paramMap.put("stocktypeid", DynamicObjectUtils.getPkValue(channelInvAcc, "channelstocktypeid"));
        //货主类型
        paramMap.put("ownertype", DynamicObjectUtils.getString(channelInvAcc, "ownertype"));
        //货主
        paramMap.put("ownerid", DynamicObjectUtils.getPkValue(channelInvAcc, "ownerid"));
        //保管者类型
        paramMap.put("keepertype", DynamicObjectUtils.getString(channelInvAcc, "keepertype"));
        //保管者
        paramMap.put("keeperid", DynamicObjectUtils.getPkValue(channelInvAcc, "keeperid"));
        //序列号单位
        paramMap.put("snunit", DynamicObjectUtils.getPkValue(channelInvAcc, "stockunitid"));
        //序列号数量
        paramMap.put("snquantity", changeQty);
        return paramMap;
    }

    /**
     * 计算序列号管理商品管理单数量
     */
    private BigDecimal calculateSerialQty(DynamicObject channelInvAcc) {
        // Matches serial records that share each inventory dimension of the account row, including
        // owner, keeper, lot number and both dates.
        QFilter filter = new QFilter("channelid", QCP.equals, DynamicObjectUtils.getPkValue(channelInvAcc, "channelid"));
        filter.and("itemid", QCP.equals, DynamicObjectUtils.getPkValue(channelInvAcc, "itemid"));
        filter.and("auxptyid", QCP.equals, DynamicObjectUtils.getPkValue(channelInvAcc, "auxptyid"));
        filter.and("saleorgid", QCP.equals, DynamicObjectUtils.getPkValue(channelInvAcc, "saleorgid"));
        filter.and("channelstocktypeid", "=", DynamicObjectUtils.getPkValue(channelInvAcc, "channelstocktypeid"));
        filter.and("channelstockstatusid", "=", DynamicObjectUtils.getPkValue(channelInvAcc, "channelstockstatusid"));
        filter.and("channelstockid", "=", DynamicObjectUtils.getPkValue(channelInvAcc, "channelstockid"));
        filter.and("channellocationid", "=", DynamicObjectUtils.getPkValue(channelInvAcc, "channellocationid"));
        filter.and("ownerid", "=", DynamicObjectUtils.getPkValue(channelInvAcc, "ownerid"));
        filter.and("ownertype", "=", channelInvAcc.getString("ownertype"));
        filter.and("keeperid", "=", DynamicObjectUtils.getPkValue(channelInvAcc, "keeperid"));
        filter.and("keepertype", "=", channelInvAcc.getString("keepertype"));
        filter.and("lotnum", "=", channelInvAcc.getString("lotnum"));
        // Only in-stock serial records count toward the comparison with stockqty.
        filter.and("snstatus", "=", SnStatusEnum.INSTOCK.getValue());
        filter.and("effectivedate", "=", channelInvAcc.getDate("effectivedate"));
        filter.and("productdate", "=", channelInvAcc.getDate("productdate"));
        // The first dataset selects SNMAIN_FILE_COLS for the matching records, and executeSql then
        // counts them grouped by the same columns.
        DataSet itemSerialQtyDataSet = QueryServiceHelper.queryDataSet(ChannelInvAccList.class.getName(), "ococic_snmainfile", SNMAIN_FILE_COLS, filter.toArray(), null);
        // The filter pins each grouped column to a single value, so the matching records fall into
        // one group, and its itemqty count is the serial quantity.
        DataSet qtyDataSet = itemSerialQtyDataSet.executeSql("select count(*) itemqty, " + SNMAIN_FILE_COLS + " group by " + SNMAIN_FILE_COLS);
        try {
            // Only the first result row is read. With no matching records there is no row, and the
            // method falls through to zero.
            if (qtyDataSet.hasNext()) {
                return qtyDataSet.next().getBigDecimal("itemqty");
            }
        } finally {
            // Closing both datasets in finally releases them whether the count returns or the read
            // throws. The derived set is closed before its source.
            qtyDataSet.close();
            itemSerialQtyDataSet.close();
        }
        return BigDecimal.ZERO;
    }

    /**
     * 展示商品序列号管理单列表
     */
    private void showSnmainFileListView(DynamicObject channelInvAcc) {
        // Opens the generic list form in a new main tab and shows serial records rather than a
        // bill.
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("bos_list");
        //列表展示的单据
        parameter.setBillFormId("ococic_snmainfile");
        // Uses the same dimension filter and in-stock condition as calculateSerialQty, so the list
        // shows exactly the records counted there. The two date conditions are added in the
        // opposite order, which does not change the result.
        QFilter filter = new QFilter("channelid", QCP.equals, DynamicObjectUtils.getPkValue(channelInvAcc, "channelid"));
        filter.and("itemid", QCP.equals, DynamicObjectUtils.getPkValue(channelInvAcc, "itemid"));
        filter.and("auxptyid", QCP.equals, DynamicObjectUtils.getPkValue(channelInvAcc, "auxptyid"));
        filter.and("saleorgid", QCP.equals, DynamicObjectUtils.getPkValue(channelInvAcc, "saleorgid"));
        filter.and("channelstocktypeid", "=", DynamicObjectUtils.getPkValue(channelInvAcc, "channelstocktypeid"));
        filter.and("channelstockstatusid", "=", DynamicObjectUtils.getPkValue(channelInvAcc, "channelstockstatusid"));
        filter.and("channelstockid", "=", DynamicObjectUtils.getPkValue(channelInvAcc, "channelstockid"));
        filter.and("channellocationid", "=", DynamicObjectUtils.getPkValue(channelInvAcc, "channellocationid"));
        filter.and("ownerid", "=", DynamicObjectUtils.getPkValue(channelInvAcc, "ownerid"));
        filter.and("ownertype", "=", channelInvAcc.getString("ownertype"));
        filter.and("keeperid", "=", DynamicObjectUtils.getPkValue(channelInvAcc, "keeperid"));
        filter.and("keepertype", "=", channelInvAcc.getString("keepertype"));
        filter.and("lotnum", "=", channelInvAcc.getString("lotnum"));
        filter.and("snstatus", "=", SnStatusEnum.INSTOCK.getValue());
        filter.and("productdate", "=", channelInvAcc.getDate("productdate"));
        filter.and("effectivedate", "=", channelInvAcc.getDate("effectivedate"));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

}
