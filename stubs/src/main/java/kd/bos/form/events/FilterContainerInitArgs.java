// Stand-in for the host platform's filter panel init event: the panel's columns by field key.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final Map<String, FilterColumn> filterColumns;

    public FilterContainerInitArgs(Object source, Map<String, FilterColumn> filterColumns) {
        super(source);
        this.filterColumns = filterColumns;
    }

    public FilterColumn getFilterColumn(String key) {
        return filterColumns.get(key);
    }

    public Map<String, FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}
