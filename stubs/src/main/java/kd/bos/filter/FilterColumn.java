// Stand-in for the host platform's filter panel column: its field, options and default value.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Trace;

public class FilterColumn {
    private final String fieldName;
    private final List<String[]> comboItems = new ArrayList<>();
    private String defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        Trace.add("filter " + fieldName + " default " + defaultValue);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /** Adds an option: value and caption. */
    public void addComboItem(String value, String caption) {
        comboItems.add(new String[]{value, caption});
    }

    public List<String[]> getComboItems() {
        return comboItems;
    }
}
