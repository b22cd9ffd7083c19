// Stand-in for the host platform's list view: filters, rows, selection and the list events.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.host.Store;
import kd.bos.host.Trace;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Imitates a platform list over store rows. open fires registerListener, lets list plugins fill
 * the filter columns built as "<field>.number" for each reference field, turns column defaults
 * into panel values, loads, then fires afterBindData. Each load joins the show parameter's list
 * filters with one "in" filter per panel value, passes them through setFilter and
 * beforeCreateListDataProvider, and reads at most 10000 rows from the plugin's provider or a new
 * one, tracing the filters and row keys. search fires filterContainerSearchClick, replaces the
 * panel values and reloads, and refresh also clears the selection. Selection, hyperlink and
 * double-click set the focused row and fire their list events; operations run on the selected
 * rows, a successful modify opens the first one, and the list hands back its selection, if any,
 * when it closes.
 */
public class ListView extends FormView implements IListView {
    private static final int PAGE_SIZE = 10000;

    /** Filter panel columns: "<reference field>.number" for each reference field of the entity. */
    private final Map<String, FilterColumn> filterColumns = new LinkedHashMap<>();
    /** Filter panel values: field name → chosen values. */
    private final Map<String, List<Object>> panelValues = new LinkedHashMap<>();
    private DynamicObjectCollection rows;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int focusRow = -1;

    public ListView(String entityId, List<String> pluginClasses, FormShowParameter showParameter, FormView parent) {
        super(entityId, pluginClasses, showParameter, parent);
        for (String field : type.getFieldNames()) {
            String fieldType = type.getFieldType(field);
            if (DynamicObjectType.isReference(fieldType)) {
                filterColumns.put(field + ".number", new FilterColumn(field + ".number"));
            }
        }
    }

    /** The plugins of an entity's list: the metadata's "listPlugins". */
    public static List<String> listPluginsOf(String entityId) {
        JSONArray names = EntityMetadataCache.getDataEntityType(entityId).getJson().getJSONArray("listPlugins");
        return names == null ? new ArrayList<>() : names.toJavaList(String.class);
    }

    /** Store rows of an entity that pass every filter (nulls skipped). */
    public static List<DynamicObject> storeRows(String entityId, List<QFilter> filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : Store.rows(entityId)) {
            boolean pass = true;
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    pass = false;
                    break;
                }
            }
            if (pass) {
                result.add(row);
            }
        }
        return result;
    }

    public static List<Object> idsOf(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    public void open(OperationStatus status, Object pk) {
        fire(p -> p.registerListener(new EventObject(this)));
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, filterColumns);
        fireList(p -> p.filterContainerInit(init));
        for (FilterColumn column : filterColumns.values()) {
            if (!column.getComboItems().isEmpty()) {
                Trace.add("filter " + column.getFieldName() + " items: "
                        + column.getComboItems().stream().map(i -> i[0] + " " + i[1]).collect(Collectors.toList()));
            }
            if (column.getDefaultValue() != null) {
                List<Object> values = new ArrayList<>();
                values.add(column.getDefaultValue());
                panelValues.put(column.getFieldName(), values);
            }
        }
        load();
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** Runs setFilter and the data provider, and prints the filters and the rows. */
    private void load() {
        List<QFilter> filters = new ArrayList<>();
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().allFilters());
        }
        for (Map.Entry<String, List<Object>> value : panelValues.entrySet()) {
            filters.add(panelFilter(value.getKey(), value.getValue()));
        }
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        fireList(p -> p.setFilter(setFilter));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        List<QFilter> all = new ArrayList<>(setFilter.getQFilters());
        all.addAll(setFilter.getCustomQFilters());
        provider.setQuery(entityId, all, setFilter.getOrderBy());
        rows = provider.getData(0, PAGE_SIZE);
        Trace.add("list " + entityId + " filters: " + all.stream().filter(f -> f != null).collect(Collectors.toList())
                + " order: " + setFilter.getOrderBy());
        Trace.add("list " + entityId + " rows: " + shownRows().stream()
                .map(r -> r.getEntryPrimaryKeyValue() == null ? r.getPrimaryKeyValue() : r.getPrimaryKeyValue() + "/" + r.getEntryPrimaryKeyValue())
                .collect(Collectors.toList()));
    }

    /** A filter panel value: ids chosen on a "<field>.number" column filter the reference by id. */
    private static QFilter panelFilter(String fieldName, List<Object> values) {
        boolean ids = values.stream().allMatch(v -> String.valueOf(v).matches("-?\\d+"));
        if (fieldName.endsWith(".number") && ids) {
            List<Long> longs = values.stream().map(v -> Long.parseLong(String.valueOf(v))).collect(Collectors.toList());
            return new QFilter(fieldName.substring(0, fieldName.length() - ".number".length()), "in", longs);
        }
        return new QFilter(fieldName, "in", values);
    }

    @Override
    public IDataModel getModel() {
        return null;
    }

    @Override
    public void refresh() {
        selectedRows = new ListSelectedRowCollection();
        load();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRow >= 0 && focusRow < rows.size() ? rows.get(focusRow).getPkValue() : null;
    }

    /**
     * Selects rows by index; the first becomes the focused row. A list opened with the custom parameters
     * "entry" and "isEntryMain" shows one row per entry row, and its selected rows carry the entry's pk.
     */
    public void select(int[] indexes) {
        List<ListSelectedRow> shown = shownRows();
        selectedRows = new ListSelectedRowCollection();
        for (int index : indexes) {
            selectedRows.add(shown.get(index));
        }
        if (indexes.length > 0) {
            focusRow = indexes[0];
        }
    }

    private List<ListSelectedRow> shownRows() {
        Object entry = showParameter.getCustomParam("entry");
        boolean entryMain = entry != null && Boolean.TRUE.equals(showParameter.getCustomParam("isEntryMain"));
        List<ListSelectedRow> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (!entryMain) {
                shown.add(new ListSelectedRow(row.getPkValue()));
                continue;
            }
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entry.toString())) {
                ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
                selected.setEntryEntityKey(entry.toString());
                selected.setEntryPrimaryKeyValue(entryRow.getPkValue());
                shown.add(selected);
            }
        }
        return shown;
    }

    public void hyperLinkClick(String fieldName, int row) {
        focusRow = row;
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, fieldName);
        fireList(p -> p.billListHyperLinkClick(args));
    }

    public void doubleClick(int row) {
        select(new int[]{row});
        fireList(p -> p.listRowDoubleClick(new ListRowClickEvent(this)));
    }

    /** A search in the filter panel: the values become the panel's filters, then the list reloads. */
    public void search(Map<String, List<Object>> values) {
        List<Map<String, List<Object>>> customFilter = new ArrayList<>();
        for (Map.Entry<String, List<Object>> value : values.entrySet()) {
            Map<String, List<Object>> item = new LinkedHashMap<>();
            List<Object> fieldName = new ArrayList<>();
            fieldName.add(value.getKey());
            item.put("FieldName", fieldName);
            item.put("Value", value.getValue());
            customFilter.add(item);
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", customFilter);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, new SearchClickEvent(filterValues));
        fireList(p -> p.filterContainerSearchClick(args));
        panelValues.clear();
        panelValues.putAll(values);
        refresh();
    }

    /** A filter panel field opens its picker. */
    public void filterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(event));
        Trace.add("filter F7 " + fieldName + " filters: " + event.getQfilters());
    }

    /** A list operation works on the selected rows. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationResult result = runOperation(operateKey, () -> OperationServiceHelper.executeOperate(operateKey, entityId,
                selectedRows.getPrimaryKeyValues(), option));
        if ("modify".equals(operateKey) && result != null && result.isSuccess() && !selectedRows.isEmpty()) {
            openBillChild(selectedRows.get(0).getPrimaryKeyValue());
        }
        return result;
    }

    /** A picker list hands its selected rows to the opener when it closes. */
    @Override
    protected Object closeData() {
        return selectedRows.isEmpty() ? super.closeData() : selectedRows;
    }

    @Override
    public Object dataJson() {
        JSONArray array = new JSONArray();
        for (DynamicObject row : rows) {
            array.add(row.toJson());
        }
        return array;
    }
}
