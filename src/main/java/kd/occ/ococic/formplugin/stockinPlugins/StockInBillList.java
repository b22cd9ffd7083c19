/*
 * Drives the channel stock-in bill list: it narrows the list to bills holding serial numbers
 * entered in a batch-query popup, warns before submit about in-transit serials, and deletes some
 * bills after unaudit. The toolbar item opens the popup, which writes comma-joined numbers into
 * this list's batchquerynumber parameter. Closing the popup refreshes the list, so setFilter reads
 * those numbers and mirrors them into the page cache. Submit is cancelled while checkSerialNumber
 * returns a warning. A Yes in the confirm box reruns submit through the operation service for the
 * rows selected at that moment.
 */
package kd.occ.ococic.formplugin.stockinPlugins;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ococic.enums.SnStatusEnum;

public class StockInBillList extends AbstractListPlugin {
    /**
     * 批量查询序列号
     */
    private static final String OP_BATCHQUERYSN = "batchquerysn";
    // 批量查询序列号弹窗
    private static final String FORM_OCOCIC_BATCHQUERYSN = "ococic_batchquerysn";
    // 返回动作
    private static final String CALLBACK_BATCHQUERYSN = "batchquerysn";
    // 提交检查
    private static final String CALLBACK_SUBMIT_CHECKSERIALNUMBER = "submit_checkserialnumber";

    /**
     * Rebuilds the filter on every refresh. The numbers come from the show parameter, except when
     * isfromb2bbillclose is true; then the value last saved in the page cache is reused. Otherwise
     * an empty parameter resets the cache to an empty string.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String numbers = "";
        Object numbersObject = this.getView().getFormShowParameter().getCustomParam("batchquerynumber");
        if (numbersObject != null) {
            numbers = numbersObject.toString();
        }
        Object isfromb2bbillclose = this.getView().getFormShowParameter().getCustomParam("isfromb2bbillclose");
        if (isfromb2bbillclose != null && (Boolean) isfromb2bbillclose) {
            numbers = this.getPageCache().get("batchquerynumber");
        } else {
            if (StringUtils.isEmpty(numbers)) {
                this.getPageCache().put("batchquerynumber", "");
            }
        }
        if (!ObjectUtils.isEmpty(numbers)) {
            // Input "SN1,,SN2" splits to SN1, "", SN2, and the empty item stays in the in-list.
            // Existing filters are cleared, so a serial query replaces any other list filter
            // rather than narrowing it. A bill stays only when an entry has a serial quantity
            // above zero and a serial sub-entry number in the list.
            List<String> list = Arrays.asList(numbers.split(","));
            QFilter qFilter = new QFilter("billentry.serialqty", ">", BigDecimal.ZERO);
            qFilter.and("billentry.subentryentity.serialnumber", "in", list);
            e.getQFilters().clear();
            e.getQFilters().add(qFilter);
            // Saving the numbers lets a later refresh flagged isfromb2bbillclose apply the same
            // query again.
            this.getPageCache().put("batchquerynumber", numbers);
        }
        // 设置排序，按修改时间、单据编号降序排序来确保新增单据排在列表前面
        e.setOrderBy("modifytime desc, billno desc");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(OP_BATCHQUERYSN, itemKey)) {
            // The parent page id lets the popup reach this list view through getParentView. The
            // callback id ties the popup's closing to the refresh in closedCallBack.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_OCOCIC_BATCHQUERYSN);
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_BATCHQUERYSN));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setParentPageId(this.getView().getPageId());
            this.getView().showForm(showParameter);
        }
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        getView().invokeOperation("modify");
    }
    /**
     * Only submit is intercepted. When the selected rows yield a warning, the operation is
     * cancelled and a Yes/No confirm is shown, whose answer comes back to confirmCallBack. With no
     * selection or no warning, submit goes ahead unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate source = (AbstractOperate) e.getSource();
        String key = source.getOperateKey();
        switch (key) {
            case "submit":
                ListSelectedRowCollection selectList = getSelectedRows();
                if (!CollectionUtils.isEmpty(selectList)) {
                    List<Object> idList = new ArrayList<>(selectList.size());
                    for (ListSelectedRow row : selectList) {
                        idList.add(row.getPrimaryKeyValue());
                    }
                    String errorMsg = checkSerialNumber(idList);
                    if (!StringUtils.isEmpty(errorMsg)) {
                        ConfirmCallBackListener submitCallBack =
                                new ConfirmCallBackListener(CALLBACK_SUBMIT_CHECKSERIALNUMBER, this);
                        getView().showConfirm(errorMsg, MessageBoxOptions.YesNo,
                                ConfirmTypes.Default, submitCallBack);
                        e.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 验证序列号是否为在途状态
     */
    private String checkSerialNumber(List<Object> idList) {
        // Returns an empty string when nothing is found. Otherwise it returns the offending serial
        // numbers, one per line, followed by the warning text.
        String errorMsg = "";
        QFilter filter = new QFilter("id", "in", idList);
        String selectField = "billno,inchannelid,billentry.subentryentity.serialnumber";
        // Querying a sub-entry field returns one row per serial sub-entry, so a bill with three
        // serials appears three times. The sets below collapse these repeats.
        DynamicObjectCollection inbills = QueryServiceHelper.query("ococic_channelinbill", selectField, filter.toArray());
        if (!CollectionUtils.isEmpty(inbills)) {
            int billsize = idList.size();
            Set<String> billnos = new HashSet<String>(billsize);
            Set<Long> inchannelids = new HashSet<>(billsize);
            Set<String> serialnumbers = new HashSet<>(billsize);
            for (DynamicObject inbill : inbills) {
                String billno = inbill.getString("billno");
                long inchannelid = inbill.getLong("inchannelid");
                String serialnumber = inbill.getString("billentry.subentryentity.serialnumber");

                // A row with no inbound channel (id 0) or no serial number adds nothing to any of
                // the three sets.
                if (inchannelid == 0 || StringUtils.isEmpty(serialnumber)) {
                    continue;
                }
                billnos.add(billno);
                inchannelids.add(inchannelid);
                serialnumbers.add(serialnumber);
            }
            StringBuilder sbSN = new StringBuilder();
            Set<Long> snids = new HashSet<Long>(billsize);
            // 先获取在途状态序列号集
            QFilter qFilter = new QFilter("channelid", "in", inchannelids);
            // Channels and numbers are passed as two separate in-lists, so an in-transit record
            // matches when its channel is in one set and its number is in the other.
            qFilter.and("number", "in", serialnumbers);
            qFilter.and("snstatus", "=", SnStatusEnum.ONWAY.getValue());
            DynamicObjectCollection snmainFiles = QueryServiceHelper.query("ococic_snmainfile", "id", qFilter.toArray());
            for (DynamicObject snmainFile : snmainFiles) {
                long snid = snmainFile.getLong("id");
                snids.add(snid);
            }
            // Move tracks are searched only when some serial is in transit. Only tracks written by
            // channel stock-in bills whose numbers are not among the selected bills are counted.
            if (snids.size() > 0) {
                Set<String> moveSNs = new HashSet<String>(snids.size());
                QFilter snFilter = new QFilter("snmainfileid", "in", snids);
                snFilter.and("billentityid", "=", "ococic_channelinbill");
                snFilter.and("billno", "not in", billnos);
                // 查询轨迹去重
                DynamicObjectCollection movetracks = QueryServiceHelper.query("ococic_snmovetrack",
                        "billno,snmainfileid.number", snFilter.toArray());
                if (!CollectionUtils.isEmpty(movetracks)) {
                    for (DynamicObject movetrack : movetracks) {
                        String moveSN = movetrack.getString("snmainfileid.number");
                        // A serial tracked on several other bills is listed only once.
                        if (moveSNs.contains(moveSN)) {
                            continue;
                        }
                        moveSNs.add(moveSN);
                        sbSN.append(moveSN).append("\r\n");
                    }
                }
                if (sbSN.length() > 0) {
                    // Each entry ends in \r\n. Deleting the character at length-2 removes the last
                    // \r, so "A\r\nB\r\n" becomes "A\r\nB\n" and the warning text starts on its
                    // own line.
                    sbSN.deleteCharAt(sbSN.length() - 2);
                    errorMsg = sbSN.append(ResManager.loadKDString("序列号，在入库渠道是已发出的在途状态，请确认是否重新入库？",
                            "StockInBillList_0", "occ-ococic-formplugin")).toString();
                }
            }
        }
        return errorMsg;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key){
            case "unaudit" :
                // 反审核后删除来源为发货记录的入库单
                List<Object> needDeleteIds = new ArrayList<>();
                // Only bills whose unaudit succeeded are considered. The query yields one row per
                // entry, and a bill qualifies when any entry's source entity is
                // ocbsoc_delivery_record. Collecting into a set keeps each id once even when
                // several entries match.
                List<Object> successIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
                if (successIds != null && successIds.size()>0){
                    QFilter filter = new QFilter("id", "in", successIds);
                    String selectField = "id,billentry.srcbillentity";
                    DynamicObjectCollection data = QueryServiceHelper.query("ococic_channelinbill", selectField, filter.toArray());
                    if (data != null && data.size()>0){
                        Set<Object> needDelectSetIds = data.stream().filter(r -> "ocbsoc_delivery_record".equals(r.getString("billentry.srcbillentity")))
                                .map(r -> r.get("id"))
                                .collect(Collectors.toSet());
                        needDeleteIds.addAll(needDelectSetIds);
                    }
                }
                // Nothing is shown when the delete succeeds, and the list is not refreshed here.
                if (needDeleteIds != null && needDeleteIds.size()>0){
                    // A failed delete is shown to the user.
                    OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "ococic_channelinbill", needDeleteIds.toArray(), OperateOption.create());
                    if (deleteResult != null && !deleteResult.isSuccess()) {
                        getView().showOperationResult(deleteResult);
                    }
                }
                break;
                default:
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Acts only on a Yes from the serial-check confirm. Submit runs through OperationServiceHelper
     * rather than the view, so beforeDoOperation does not ask again. A failed result is shown;
     * otherwise a success notice appears.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (event.getResult() == MessageBoxResult.Yes) {
            String callBackId = event.getCallBackId();
            if (CALLBACK_SUBMIT_CHECKSERIALNUMBER.equalsIgnoreCase(callBackId)) {
                ListSelectedRowCollection selectList = getSelectedRows();
                if (!CollectionUtils.isEmpty(selectList)) {
                    List<Object> idList = new ArrayList<>(selectList.size());
                    for (ListSelectedRow selectedRow : selectList) {
                        idList.add(selectedRow.getPrimaryKeyValue());
                    }
                    OperationResult result = OperationServiceHelper.executeOperate("submit",
                            "ococic_channelinbill", idList.toArray(), OperateOption.create());
                    if (result != null && !result.isSuccess()) {
                        getView().showOperationResult(result);
                    } else {
                        getView().showSuccessNotification(ResManager.loadKDString("提交成功。",
                                "StockInBillList_1", "occ-ococic-formplugin"));
                    }
                }
            }
        }
    }

    /**
     * Refreshing makes setFilter read the batchquerynumber parameter that the popup has just set.
     * Other close callbacks are left to the superclass.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (CALLBACK_BATCHQUERYSN.equals(actionId)) {
            IListView listview = (IListView) this.getView();
            listview.refresh(); // 关闭弹窗，刷新列表
        }
    }
}
