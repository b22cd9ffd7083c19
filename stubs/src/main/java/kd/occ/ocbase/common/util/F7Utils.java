// Stand-in for the base module's F7 (basedata picker) helpers.
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class F7Utils {

    /**
     * Adds {@code filter} to the filters of the picker's list, keeping the ones already there.
     */
    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        if (filter != null) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
        }
    }

    public static void addF7Filter(BeforeF7SelectEvent e, List<QFilter> filters) {
        for (QFilter filter : filters) {
            addF7Filter(e, filter);
        }
    }

    public static void addCustomF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        addF7Filter(e, filter);
    }

    /**
     * Audited and enabled records; a new filter on each call.
     */
    public static QFilter getCommonStatusFilter() {
        return new QFilter("status", "=", "C").and("enable", "=", "1");
    }

    public static String getSelectCols(String[] cols) {
        return String.join(",", cols);
    }
}
