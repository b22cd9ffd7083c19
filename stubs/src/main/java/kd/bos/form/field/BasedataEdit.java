// Stand-in for the host platform's basedata field control: its picker filters, listeners and click.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private final Set<BeforeF7SelectListener> f7Listeners = new LinkedHashSet<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public Set<BeforeF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }

    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        qFilters.add(filter);
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters = filters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** A pick here is a "set" step, which takes one value or a list, so this changes nothing. */
    public void setF7MultipleSelect(boolean multipleSelect) {
    }

    /** Opens the picker, as a user's click on the field does. */
    public void click() {
        ((FormView) view).openF7(this, -1);
    }
}
