// Stand-in for the host platform's data model: the bill object of a form, its entries' current rows and change events.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.QtyProp;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    public FormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    /** Puts a bill into the model without events. */
    public void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    // ---- keys ----

    private boolean isEntry(String key) {
        return type.findEntryType(key) != null;
    }

    /** The declared field behind a key ("x" for "x_id"). */
    private String fieldOf(String key) {
        if (type.findEntryOf(key) == null && key.endsWith("_id")) {
            String base = key.substring(0, key.length() - 3);
            if (type.findEntryOf(base) != null) {
                return base;
            }
        }
        return key;
    }

    /** "" for a header field, else the key of the entry holding it; throws for an undeclared name. */
    private String entryOf(String key) {
        String entry = type.findEntryOf(fieldOf(key));
        if (entry == null) {
            throw new IllegalArgumentException(type.getName() + ": no property " + key);
        }
        return entry;
    }

    // ---- entries and current rows ----

    /** The rows of an entry; a sub-entry's rows are those under its parent entry's current row. */
    public DynamicObjectCollection rowsOf(String entryKey) {
        DynamicObjectType entryType = type.findEntryType(entryKey);
        if (entryType == null) {
            throw new IllegalArgumentException(type.getName() + ": no entry " + entryKey);
        }
        DynamicObjectType parentType = entryType.getParentType();
        if (parentType == null || parentType.getParentType() == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = currentRow(parentType.getName());
        if (parentRow == null) {
            return new DynamicObjectCollection(entryType, null);
        }
        return parentRow.getDynamicObjectCollection(entryKey);
    }

    private DynamicObject currentRow(String entryKey) {
        int index = getEntryCurrentRowIndex(entryKey);
        return index < 0 ? null : rowsOf(entryKey).get(index);
    }

    /** Focuses a row of an entry; the current rows of its sub-entries start over. */
    public void focusRow(String entryKey, int row) {
        currentRows.put(entryKey, row);
        for (String child : type.findEntryType(entryKey).getEntryTypes().keySet()) {
            currentRows.remove(child);
        }
    }

    /** Focuses the row of the entry holding a field, and first the parent entry's row when given (a step on a row does). */
    public void focusFieldRow(String key, int row, Integer parentRow) {
        String entry = type.findEntryOf(fieldOf(key));
        if (entry == null || entry.isEmpty()) {
            return;
        }
        DynamicObjectType parentType = type.findEntryType(entry).getParentType();
        if (parentRow != null && parentType.getParentType() != null) {
            focusRow(parentType.getName(), parentRow);
        }
        focusRow(entry, row);
    }

    private DynamicObject rowObject(String entry, int row) {
        if (entry.isEmpty()) {
            return data;
        }
        if (row < 0) {
            return currentRow(entry);
        }
        return rowsOf(entry).get(row);
    }

    // ---- values ----

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        if ("id".equals(key)) {
            return data.getPkValue();
        }
        if (isEntry(key)) {
            return rowsOf(key);
        }
        DynamicObject obj = rowObject(entryOf(key), row);
        if (obj == null) {
            return null;
        }
        Object value = obj.get(key);
        if (value == null && (!key.equals(fieldOf(key)) || "long".equals(obj.getDynamicObjectType().getFieldType(key)))) {
            return 0L;
        }
        return value;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (isEntry(key)) {
            replaceRows(rowsOf(key), (DynamicObjectCollection) value);
            return;
        }
        String entry = entryOf(key);
        String field = fieldOf(key);
        DynamicObject obj = rowObject(entry, row);
        if (obj == null) {
            return;
        }
        int rowIndex = entry.isEmpty() ? 0 : rowsOf(entry).indexOf(obj);
        Object oldRaw = comparable(obj.getRaw(field));
        Object oldValue = obj.get(field);
        obj.set(key, value);
        if (Objects.equals(oldRaw, comparable(obj.getRaw(field)))) {
            return;
        }
        if (initDepth == 0) {
            ChangeData change = new ChangeData(rowIndex, oldValue, obj.get(field));
            view.firePropertyChanged(new PropertyChangedArgs(getProperty(field), new ChangeData[]{change}));
        }
    }

    private static void replaceRows(DynamicObjectCollection live, DynamicObjectCollection rows) {
        if (live == rows) {
            return;
        }
        List<DynamicObject> copy = new ArrayList<>(rows);
        live.clear();
        live.addAll(copy);
    }

    private static Object idOfMultiRow(DynamicObject item) {
        return item.getDynamicObjectType().getFieldType("fbasedataid") != null ? item.getRaw("fbasedataid") : item.getPkValue();
    }

    /** A stored value as it is compared for a change: objects by id, numbers by value, rows by their ids. */
    private static Object comparable(Object raw) {
        if (raw instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) raw) {
                ids.add(comparable(idOfMultiRow(row)));
            }
            return ids;
        }
        if (raw instanceof DynamicObject) {
            return comparable(((DynamicObject) raw).getPkValue());
        }
        if (raw instanceof BigDecimal) {
            return ((BigDecimal) raw).stripTrailingZeros();
        }
        if (raw instanceof Number && !(raw instanceof Double || raw instanceof Float)) {
            return new BigDecimal(raw.toString()).stripTrailingZeros();
        }
        return raw;
    }

    @Override
    public void setItemValueByID(String key, Object pk, int row) {
        setValue(key, pk, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rowsOf(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = rowsOf(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rowsOf(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rowsOf(entryKey).size();
        Integer focused = currentRows.get(entryKey);
        if (size == 0) {
            return -1;
        }
        return focused == null ? 0 : Math.min(Math.max(focused, 0), size - 1);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = rowsOf(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        com.alibaba.fastjson.JSONObject defaults = entryDefaults(type.getJson(), entryKey);
        for (int i = 0; i < count; i++) {
            DynamicObject newRow = rows.addNew();
            if (defaults != null) {
                defaults.forEach(newRow::set);
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i]);
        }
        if (count > 0) {
            focusRow(entryKey, indexes[count - 1]);
            if (initDepth == 0) {
                view.fireAfterAddRow(new AfterAddRowEventArgs(new EntryProp(entryKey), added));
            }
        }
        return indexes;
    }

    /** The "defaults" an entry's metadata gives its new rows (at any depth), or null. */
    private static com.alibaba.fastjson.JSONObject entryDefaults(com.alibaba.fastjson.JSONObject json, String entryKey) {
        com.alibaba.fastjson.JSONObject entries = json.getJSONObject("entries");
        if (entries == null) {
            return null;
        }
        if (entries.containsKey(entryKey)) {
            return entries.getJSONObject(entryKey).getJSONObject("defaults");
        }
        for (String key : entries.keySet()) {
            com.alibaba.fastjson.JSONObject found = entryDefaults(entries.getJSONObject(key), entryKey);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        int[] all = new int[rowsOf(entryKey).size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        deleteEntryRows(entryKey, all);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rowsOf(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        boolean deleted = false;
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
                deleted = true;
            }
        }
        if (!deleted) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        focusRow(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        if (initDepth == 0) {
            view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(new EntryProp(entryKey)));
        }
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // Entry rows are live here: nothing is cached apart from them.
    }

    @Override
    public void createNewData(DynamicObject newData) {
        setData(newData);
        view.fireAfterCreateNewData();
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /** Nothing asks whether the data changed here (no save prompt on close), so this changes nothing. */
    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public FieldProp getProperty(String key) {
        String entry = entryOf(key);
        String fieldType = (entry.isEmpty() ? type : type.findEntryType(entry)).getFieldType(key);
        if ("decimal".equals(fieldType) && key.endsWith("qty")) {
            return new QtyProp(key, fieldType, entry);
        }
        return new FieldProp(key, fieldType, entry);
    }
}
