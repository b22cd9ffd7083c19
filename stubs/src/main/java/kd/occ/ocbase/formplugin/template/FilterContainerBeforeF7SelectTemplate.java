// Replacement for the base module's filter panel template: narrows a filter field's picker.
package kd.occ.ocbase.formplugin.template;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerBeforeF7SelectTemplate {
    public static void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e, String fieldKey, QFilter filter) {
        if (e.getFieldName().startsWith(fieldKey)) {
            e.getQfilters().add(filter);
        }
    }
}
