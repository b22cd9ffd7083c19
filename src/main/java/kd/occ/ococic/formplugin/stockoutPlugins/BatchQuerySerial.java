/*
 * Backs the batch serial query popup opened from the stock-in and stock-out lists. The user types
 * serials into sninput or picks them in the multi-select sn field. Picked items are copied into
 * sninput one per line, and the choices offered are limited to the user's authorized channels. On
 * OK the text is cleaned into an array returned to the parent. The comma-joined text is also set
 * as the parent list's batchquerynumber parameter, so that list's setFilter can build its serial
 * filter after the close callback refreshes it.
 */
package kd.occ.ococic.formplugin.stockoutPlugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

public class BatchQuerySerial extends OcbaseFormPlugin implements BeforeF7SelectListener {
    private static final String BTNOK = "btnok";
    private static final String F_SN = "sn";
    private static final String SNINPUT = "sninput";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
        super.registerListener(e);
        this.addF7Listener(this, F_SN);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTNOK:
                String snInput = (String) this.getModel().getValue(SNINPUT);
                if (StringUtils.isNotNull(snInput)) {
                    // Trimming first keeps leading or trailing whitespace from making empty pieces
                    // at the ends. The parent list receives snInput itself, not the filtered
                    // array, so doubled separators remain: "A  B" reaches the list as "A,,B".
                    snInput = snInput.trim().replace("\n", ",").replace(" ", ",");
                    String[] snArray = snInput.split(",");
                    List<String> snList = new ArrayList<>();
                    Collections.addAll(snList, snArray);
                    snList.removeAll(Collections.singleton(""));
                    this.getView().returnDataToParent(
                            snList.toArray(new String[snList.size()]));
                    // The cast requires the popup to have been opened with a list view as its
                    // parent page.
                    ListView formView = (ListView) this.getView().getParentView();
                    formView.getFormShowParameter().setCustomParam("batchquerynumber", snInput);
                    this.getView().sendFormAction(formView);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
        super.click(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case F_SN:
                Object sns = this.getValue(F_SN);
                StringBuilder sbSn = new StringBuilder();
                if (sns instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection snBaseColl = (MulBasedataDynamicObjectCollection) sns;
                    for (DynamicObject snBase : snBaseColl) {
                        // Each selected row's fbasedataid number goes on its own line. The whole
                        // sninput text is replaced every time the selection changes, so earlier
                        // typed text is lost.
                        sbSn.append(snBase.getDynamicObject("fbasedataid").getString("number")).append("\n");
                    }
                }
                this.setValue(SNINPUT, sbSn);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case F_SN:
                // 根据当前用户获取权限渠道
                List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
                QFilter qFilter = new QFilter("channelid", "in", channelIdList);
                F7Utils.addCustomF7Filter(e, qFilter);
                break;
            default:
                break;
        }
    }
}
