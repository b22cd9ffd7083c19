// Stand-in for the host platform's form view: runs a form's plugins over its data model and records what the user would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.host.Trace;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    /** Custom parameter the import flow puts on the forms it fills. */
    private static final String IMPORT_PARAM = "isfromimport";

    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static int pageCount;

    protected final String entityId;
    protected final MainEntityType type;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final FormShowParameter showParameter;
    private final FormView parent;
    private final String pageId;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> clickKeys = new LinkedHashSet<>();
    private final Map<String, Boolean> states = new HashMap<>();
    private FormDataModel model;
    private ConfirmCallBackListener pendingConfirm;
    private String pendingConfirmValue;
    private FormView lastChild;
    private Object returnData;
    private boolean closed;

    public FormView(String entityId, List<String> pluginClasses, FormShowParameter showParameter, FormView parent) {
        this.entityId = entityId;
        this.type = EntityMetadataCache.getDataEntityType(entityId);
        this.showParameter = showParameter;
        this.parent = parent;
        this.pageId = "page" + (++pageCount);
        PAGES.put(pageId, this);
        for (String pluginClass : pluginClasses) {
            AbstractFormPlugin plugin;
            try {
                plugin = (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("cannot create plugin " + pluginClass, ex);
            }
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /** The plugins a form's metadata names. */
    public static List<String> pluginsOf(String formId) {
        return EntityMetadataCache.getDataEntityType(formId).getPlugins();
    }

    public static FormView byPageId(String pageId) {
        return PAGES.get(pageId);
    }

    public static void clearPages() {
        PAGES.clear();
        pageCount = 0;
    }

    // ---- life cycle ----

    /** Opens the form: a stored bill for EDIT with a pk, else a new one. */
    public void open(OperationStatus status, Object pk) {
        model = new FormDataModel(this, type);
        fire(p -> p.registerListener(new EventObject(this)));
        if (status == OperationStatus.EDIT && pk != null) {
            DynamicObject bill = Store.get(entityId, pk);
            if (bill == null) {
                throw new IllegalArgumentException("no " + entityId + " with pk " + pk);
            }
            model.setData(bill);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.setData(newBill());
            fireAfterCreateNewData();
        }
        if (!isFromImport()) {
            fire(p -> p.afterBindData(new EventObject(this)));
        }
    }

    /** A new bill: a bill status starts as "A" (saved), then the defaults the metadata gives ("defaults": {field: value}). */
    private DynamicObject newBill() {
        DynamicObject bill = new DynamicObject(type);
        if (type.getFieldType("billstatus") != null) {
            bill.set("billstatus", "A");
        }
        JSONObject defaults = type.getJson().getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach(bill::set);
        }
        if (newData != null) {
            DynamicObject given = DynamicObject.fromJson(type, newData);
            newData.keySet().forEach(key -> bill.set(key, given.getRaw(key)));
        }
        return bill;
    }

    /** A new bill that opens already filled (a pushed bill, the scenario's "bill"): its values go over the defaults. */
    private JSONObject newData;

    public void setNewData(JSONObject newData) {
        this.newData = newData;
    }

    /** True for a form the import flow creates and fills. */
    public boolean isFromImport() {
        return showParameter.getCustomParam(IMPORT_PARAM) != null;
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    void fireAfterCreateNewData() {
        fire(p -> p.afterCreateNewData(new EventObject(this)));
    }

    void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    void fireAfterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    void fireAfterDeleteRow(AfterDeleteRowEventArgs e) {
        fire(p -> p.afterDeleteRow(e));
    }

    // ---- view ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormDataModel getFormModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public FormView getLastChild() {
        return lastChild;
    }

    /** Opens a stored bill of this form's entity as a child (a list's modify does). */
    protected void openBillChild(Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entityId);
        parameter.setStatus(OperationStatus.EDIT);
        Trace.add("show " + entityId + " EDIT pk " + pk);
        lastChild = new FormView(entityId, pluginsOf(entityId), parameter, this);
        lastChild.open(OperationStatus.EDIT, pk);
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        if (type.findEntryType(key) != null) {
            return new EntryGrid(key, this);
        }
        String entry = type.findEntryOf(key);
        if (entry != null) {
            String fieldType = (entry.isEmpty() ? type : type.findEntryType(entry)).getFieldType(key);
            if (DynamicObjectType.isReference(fieldType) || DynamicObjectType.isMultiReference(fieldType)) {
                return new BasedataEdit(key, this);
            }
        }
        return new Control(key, this);
    }

    public void addClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }

    // ---- messages ----

    @Override
    public void showMessage(String message) {
        // In this stub the message, and each notification and operation result below, only becomes
        // a trace line that is also printed; the platform's view sends them to the client, where
        // the user sees a message box or a notification.
        Trace.add("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Trace.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Trace.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Trace.add("error: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Trace.add("operation result: " + result);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, confirmType, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        // No dialog opens here, and the detail, options, confirm type and button names are
        // ignored; the listener and custom value wait until answer is called, whereas the platform
        // shows the user a dialog with the requested buttons.
        pendingConfirm = listener;
        pendingConfirmValue = customValue;
        Trace.add("confirm " + (listener == null ? "" : listener.getCallBackId()) + ": " + message);
    }

    /** The user answers the last confirm. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("no confirm to answer on " + entityId);
        }
        pendingConfirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result, pendingConfirmValue));
    }

    /** Nothing is rendered here: the printed data is read from the model itself. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            setState("enable", key, row, enable, true);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            setState("visible", key, -1, visible, true);
        }
    }

    public void setMustInput(String key, boolean mustInput) {
        setState("mustinput", key, -1, mustInput, false);
    }

    /** Records a control state; a line is printed when it changes. */
    private void setState(String state, String key, int row, Boolean value, boolean initial) {
        String id = state + " " + key + (row >= 0 ? " row " + row : "");
        boolean newValue = Boolean.TRUE.equals(value);
        Boolean old = states.put(id, newValue);
        if ((old == null ? initial : old) != newValue) {
            Trace.add(id + " = " + newValue);
        }
    }

    // ---- forms ----

    @Override
    public void showForm(FormShowParameter parameter) {
        Map<String, Object> params = crossToClient(parameter.getCustomParams());
        Trace.add("show " + parameter.getFormId() + " " + parameter.getOpenStyle().getShowType() + " " + JSON.toJSONString(params));
        parameter.setCustomParams(params);
        FormView child;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) parameter;
            String entity = listParameter.getBillFormId() != null ? listParameter.getBillFormId() : parameter.getFormId();
            child = new ListView(entity, new ArrayList<>(), listParameter, this);
        } else {
            child = new FormView(parameter.getFormId(), pluginsOf(parameter.getFormId()), parameter, this);
        }
        lastChild = child;
        child.open(parameter.getStatus(), null);
    }

    /** Custom parameters as they arrive after a trip to the client: through JSON, dates as text. */
    private static Map<String, Object> crossToClient(Map<String, Object> params) {
        String json = JSON.toJSONStringWithDateFormat(params, "yyyy-MM-dd HH:mm:ss");
        return new LinkedHashMap<>(JSON.parseObject(json));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Trace.add("return to parent: " + JSON.toJSONString(data));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        Trace.add("close " + entityId);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), closeData()));
        }
    }

    /** What the opener receives on close. */
    protected Object closeData() {
        return returnData;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // The parent's show parameter is shared here, so its changes are already there.
    }

    // ---- user actions ----

    /** A click on a control; only controls a plugin listens to raise the event. */
    public void click(String key) {
        if (!clickKeys.contains(key)) {
            Trace.add("click " + key + ": no listener");
            return;
        }
        Control control = getControl(key);
        fire(p -> p.click(new EventObject(control)));
    }

    /** A toolbar item click; a bound operation runs when no plugin cancels. */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            Trace.add("item " + itemKey + " cancelled");
            return;
        }
        fire(p -> p.itemClick(new ItemClickEvent(this, itemKey)));
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** Opens the picker of a basedata field: the listeners narrow it, the filters and matching rows are printed. */
    public void openF7(BasedataEdit edit, int row) {
        String key = edit.getKey();
        FieldProp property = model.getProperty(key);
        String entry = property.getEntryKey();
        int eventRow = row >= 0 ? row : (entry.isEmpty() ? -1 : model.getEntryCurrentRowIndex(entry));
        String entity = property.getFieldType().replace("[", "").replace("]", "");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.getListFilterParameter().setQFilters(new ArrayList<>(edit.getQFilters()));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, eventRow, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getF7Listeners())) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            Trace.add("F7 " + key + " cancelled");
            return;
        }
        List<QFilter> filters = parameter.getListFilterParameter().allFilters();
        Trace.add("F7 " + key + " filters: " + filters);
        Trace.add("F7 " + key + " rows: " + ListView.idsOf(ListView.storeRows(entity, filters)));
    }

    /** Runs an operation: before/after events around the work, a cancel stops it. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return runOperation(operateKey, () -> OperationServiceHelper.executeOperate(operateKey, entityId,
                new DynamicObject[]{model.getDataEntity()}, option));
    }

    /** The event frame of an operation around the given work. */
    public OperationResult runOperation(String operateKey, Supplier<OperationResult> work) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(operateKey));
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Trace.add("operation " + operateKey + " cancelled");
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        OperationResult result = work.get();
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(this, operateKey, result)));
        return result;
    }

    /** Adds an entry row, as the entry's "new row" operation does. */
    public void addRow(String entryKey) {
        boolean sub = type.findEntryType(entryKey).getParentType().getParentType() != null;
        runOperation(sub ? "newsubentry" : "newentry", () -> {
            model.createNewEntryRow(entryKey);
            return new OperationResult();
        });
    }

    /** Deletes an entry row, as the entry's "delete row" operation does. */
    public void deleteRow(String entryKey, int row) {
        runOperation("deleteentry", () -> {
            model.deleteEntryRows(entryKey, new int[]{row});
            return new OperationResult();
        });
    }

    /** Selects rows of an entry grid; the first becomes the current row. */
    public void selectEntryRows(String entryKey, int[] rows) {
        ((EntryGrid) getControl(entryKey)).setSelectRows(rows);
        if (rows.length > 0) {
            model.focusRow(entryKey, rows[0]);
        }
    }

    /** The form's data as JSON. */
    public Object dataJson() {
        return model.getDataEntity().toJson();
    }

    // ---- import ----

    /**
     * Imports one bill, as the platform's import does: a new form of the same plugins in import mode,
     * beforeImportData, the bill filled from the rows without change events, afterImportData, then save.
     * A reference is given as {"number": ...} or {"id": ...}.
     */
    public FormView importBill(JSONObject source) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entityId);
        parameter.setCustomParam(IMPORT_PARAM, Boolean.TRUE);
        List<String> classes = plugins.stream().map(p -> p.getClass().getName()).collect(Collectors.toList());
        FormView view = new FormView(entityId, classes, parameter, null);
        view.open(OperationStatus.ADDNEW, null);
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, source);
        view.fire(p -> p.beforeImportData(before));
        if (before.isCancel()) {
            Trace.add("import cancelled: " + before.getCancelMessages());
            return view;
        }
        FormDataModel importModel = view.model;
        importModel.beginInit();
        for (String key : source.keySet()) {
            if (type.findEntryType(key) == null) {
                importModel.setValue(key, importValue(importModel, key, source.get(key)));
                continue;
            }
            for (Object rowData : source.getJSONArray(key)) {
                JSONObject fields = (JSONObject) rowData;
                int row = importModel.createNewEntryRow(key);
                for (String field : fields.keySet()) {
                    importModel.setValue(field, importValue(importModel, field, fields.get(field)), row);
                }
            }
        }
        importModel.endInit();
        if (before.isFireAfterImportData()) {
            view.fire(p -> p.afterImportData(new ImportDataEventArgs(view)));
        }
        OperationServiceHelper.executeOperate("save", entityId, new DynamicObject[]{importModel.getDataEntity()}, OperateOption.create());
        return view;
    }

    private static Object importValue(FormDataModel importModel, String field, Object value) {
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject ref = (JSONObject) value;
        if (ref.containsKey("id")) {
            return ref.get("id");
        }
        String entity = importModel.getProperty(field).getFieldType();
        for (DynamicObject row : Store.rows(entity)) {
            if (ref.getString("number").equals(row.getString("number"))) {
                return row.getPkValue();
            }
        }
        return null;
    }
}
