// Stand-in for the host platform's list hyperlink click event.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final String fieldName;

    public HyperLinkClickArgs(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The platform's own handling of the link (opening the bill) is not played here, so there is nothing to cancel. */
    public void setCancel(boolean cancel) {
    }
}
