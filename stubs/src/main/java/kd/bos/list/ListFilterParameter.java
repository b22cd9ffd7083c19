// Stand-in for the host platform's filter of a list to show: one filter plus a list of filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** All filters of the list: the single one first, nulls skipped. */
    public List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        for (QFilter f : qFilters) {
            if (f != null) {
                all.add(f);
            }
        }
        return all;
    }
}
