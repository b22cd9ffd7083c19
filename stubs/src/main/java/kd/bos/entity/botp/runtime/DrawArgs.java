// Stand-in for the host platform's arguments of a draw: source rows drawn onto a target page.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class DrawArgs {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final String ruleId;
    private final List<ListSelectedRow> selectedRows;
    private final String targetPageId;
    private List<String> clearEntrys = new ArrayList<>();

    public DrawArgs(String sourceEntityNumber, String targetEntityNumber, String ruleId, List<ListSelectedRow> selectedRows, String targetPageId) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.ruleId = ruleId;
        this.selectedRows = selectedRows;
        this.targetPageId = targetPageId;
    }

    public void setClearEntrys(List<String> clearEntrys) {
        this.clearEntrys = clearEntrys;
    }

    public List<String> getClearEntrys() {
        return clearEntrys;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public String getRuleId() {
        return ruleId;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public String getTargetPageId() {
        return targetPageId;
    }
}
