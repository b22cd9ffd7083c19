// Replacement for the base module's filter panel template: fills a reference column's options from the store.
package kd.occ.ocbase.formplugin.template;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FilterContainerInitTemplate {
    /** Each column of fieldKey gets the entity's rows passing the filter: value = id, caption = name (or number). */
    public static void initContainerFilterComboItem(AbstractListPlugin plugin, FilterContainerInitArgs e, String fieldKey,
                                                    String entityKey, QFilter filter) {
        List<FilterColumn> columns = new ArrayList<>();
        for (FilterColumn column : e.getFilterColumns().values()) {
            if (column.getFieldName().startsWith(fieldKey)) {
                columns.add(column);
            }
        }
        if (columns.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityKey, "id", new QFilter[]{filter});
        for (FilterColumn column : columns) {
            for (DynamicObject row : rows) {
                String caption = row.getDynamicObjectType().getFieldType("name") != null ? "name" : "number";
                column.addComboItem(String.valueOf(row.getPkValue()), row.getString(caption));
            }
        }
    }
}
