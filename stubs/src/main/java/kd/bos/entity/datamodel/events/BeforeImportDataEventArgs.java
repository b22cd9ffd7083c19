// Stand-in for the host platform's event before imported data fills a bill: the source data, cancel and row messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private boolean fireAfterImportData = true;
    private final List<String> cancelMessages = new ArrayList<>();

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancelMessages(int rowIndex, int subRowIndex, List<String> messages) {
        for (String message : messages) {
            cancelMessages.add("row " + rowIndex + ": " + message);
        }
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }
}
