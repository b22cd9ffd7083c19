/*
 * Narrows the channel stock-out bill list to bills holding serial numbers entered in the
 * batch-query popup, and sorts the newest first. The toolbar item opens the popup as a floating
 * form with this page as its parent. The popup writes comma-joined numbers into this list's
 * batchquerynumber parameter, and closing it refreshes the list so setFilter runs again.
 */
package kd.occ.ococic.formplugin.stockoutPlugins;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class StockOutBillList extends AbstractListPlugin {
    /**
     * 批量查询序列号
     */
    private static final String OP_BATCHQUERYSN = "batchquerysn";
    // 批量查询序列号弹窗
    private static final String FORM_OCOCIC_BATCHQUERYSN = "ococic_batchquerysn";
    // 返回动作
    private static final String CALLBACK_BATCHQUERYSN = "batchquerysn";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String numbers = "";
        Object numbersObject = this.getView().getFormShowParameter().getCustomParam("batchquerynumber");
        if (numbersObject != null) {
            numbers = numbersObject.toString();
        }
        Object isfromb2bbillclose = this.getView().getFormShowParameter().getCustomParam("isfromb2bbillclose");
        // When isfromb2bbillclose is true, the numbers saved in the page cache are reused.
        // Otherwise an empty parameter resets the cache to an empty string.
        if (isfromb2bbillclose != null && (Boolean) isfromb2bbillclose) {
            numbers = this.getPageCache().get("batchquerynumber");
        } else {
            if (StringUtils.isEmpty(numbers)) {
                this.getPageCache().put("batchquerynumber", "");
            }
        }
        if (!ObjectUtils.isEmpty(numbers)) {
            List<String> list = Arrays.asList(numbers.split(","));
            QFilter qFilter = new QFilter("billentry.snquantity", ">", BigDecimal.ZERO);
            qFilter.and("billentry.chnloutbill_sn.serialnumber", "in", list);
            // All existing filters are dropped, so a serial query replaces any other list filter.
            // A bill stays when an entry has a serial quantity above zero and one of its serial
            // sub-entries is in the list.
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
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_OCOCIC_BATCHQUERYSN);
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_BATCHQUERYSN));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // The parent page id lets the popup reach this list through getParentView.
            showParameter.setParentPageId(this.getView().getPageId());
            this.getView().showForm(showParameter);
        }
    }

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
