/*
 * Serializable result holding one rule id and the list of selected entries; the rule id has no
 * setter, so it is fixed by the constructor and stays 0 after the no-argument one.
 */
package kd.occ.ococic.business.transbill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the item selection dialogs hand back to the transfer bill: the selected delivery details.
 */
public class TransBillSelectItemReturnData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long botpRuleId;
    private List<TransBillSelectItemReturnDataEntry> entries = new ArrayList<>();

    public TransBillSelectItemReturnData() {
    }

    public TransBillSelectItemReturnData(long botpRuleId, List<TransBillSelectItemReturnDataEntry> entries) {
        this.botpRuleId = botpRuleId;
        // The caller's list is kept by reference, so later changes to it show in getEntries, and a
        // null argument leaves entries null.
        this.entries = entries;
    }

    public long getBotpRuleId() {
        return botpRuleId;
    }

    public List<TransBillSelectItemReturnDataEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<TransBillSelectItemReturnDataEntry> entries) {
        this.entries = entries;
    }
}
