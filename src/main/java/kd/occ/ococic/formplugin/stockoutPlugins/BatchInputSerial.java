/*
 * Turns free text typed into the sninput field into a list of serial numbers and hands it back to
 * the opening form. On OK, line breaks and spaces become commas, the text is split, empty pieces
 * are dropped, and the array is returned before the popup closes. Nothing happens when the input
 * fails the isNotNull check.
 */
package kd.occ.ococic.formplugin.stockoutPlugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.Control;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

public class BatchInputSerial extends OcbaseFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String SNINPUT = "sninput";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTNOK:
                String snInput = (String) this.getModel().getValue(SNINPUT);
                if (StringUtils.isNotNull(snInput)) {
                    // Example: "A\nB  C" becomes "A,B,,C" and splits to A, B, "", C. Removing ""
                    // leaves A, B, C.
                    snInput = snInput.replace("\n", ",").replace(" ", ",");
                    String[] snArray = snInput.split(",");
                    List<String> snList = new ArrayList<>();
                    Collections.addAll(snList, snArray);
                    snList.removeAll(Collections.singleton(""));
                    this.getView().returnDataToParent(
                            snList.toArray(new String[snList.size()]));
                    this.getView().close();
                }
                break;
            default:
                break;
        }
        super.click(evt);
    }
}
