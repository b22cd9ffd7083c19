// Replacement for the base module's form plugin base: value, F7 and control helpers shared by the bill and dialog plugins.
package kd.occ.ocbase.formplugin.base;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class OcbaseBasePlugin extends AbstractFormPlugin {
    protected static final BigDecimal ZERO = BigDecimal.ZERO;

    /** While false, the subclasses' change handling returns at once. */
    protected boolean triggerChangeEvent = true;

    /** Registers the listener for the picker of each basedata field; keys without such a field are skipped. */
    public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    public Object getValue(String key, int row) {
        return getModel().getValue(key, row);
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, text(value));
    }

    public void setValue(String key, Object value, int row) {
        getModel().setValue(key, text(value), row);
    }

    public void setValue(String key, Object value, boolean fireChange) {
        setValue(key, value, -1, fireChange);
    }

    /** With fireChange false the value is written without any change handling. */
    public void setValue(String key, Object value, int row, boolean fireChange) {
        if (fireChange) {
            setValue(key, value, row);
            return;
        }
        boolean trigger = triggerChangeEvent;
        triggerChangeEvent = false;
        IDataModel model = getModel();
        model.beginInit();
        try {
            model.setValue(key, text(value), row);
        } finally {
            model.endInit();
            triggerChangeEvent = trigger;
        }
    }

    private static Object text(Object value) {
        return value instanceof CharSequence ? value.toString() : value;
    }

    public void setRowValue(String key, Object value, int row) {
        setValue(key, value, row);
    }

    public DynamicObject getF7Value(String key) {
        Object value = getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObject getF7Value(String key, int row) {
        Object value = getValue(key, row);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public Object getF7PKValue(String key) {
        return pkOf(getF7Value(key));
    }

    public Object getF7PKValue(String key, int row) {
        return pkOf(getF7Value(key, row));
    }

    public Object getEntryF7PKValue(String entryKey, String key, int row) {
        return pkOf(getEntryF7Value(entryKey, key, row));
    }

    public DynamicObject getEntryF7Value(String entryKey, String key, int row) {
        DynamicObject rowObject = getModel().getEntryRowEntity(entryKey, row);
        return rowObject == null ? null : rowObject.getDynamicObject(key);
    }

    private static Object pkOf(DynamicObject value) {
        return value == null ? null : value.getPkValue();
    }

    public String getStringValue(String key) {
        Object value = getValue(key);
        return value == null ? null : value.toString();
    }

    public String getStringValue(String key, int row) {
        Object value = getValue(key, row);
        return value == null ? null : value.toString();
    }

    public boolean getBooleanValue(String key) {
        return toBoolean(getValue(key));
    }

    public boolean getBooleanValue(String key, int row) {
        return toBoolean(getValue(key, row));
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public int getRowIndex(PropertyChangedArgs e) {
        return e.getChangeSet()[0].getRowIndex();
    }

    public int getCurrentRowIndex(String entryKey) {
        return getModel().getEntryCurrentRowIndex(entryKey);
    }

    public DynamicObject getCurrentRowInfo(String entryKey) {
        int row = getCurrentRowIndex(entryKey);
        return row < 0 ? null : getModel().getEntryRowEntity(entryKey, row);
    }

    public void setMustInput(String key, boolean mustInput) {
        ((FormView) getView()).setMustInput(key, mustInput);
    }

    public void setEnable(String key) {
        getView().setEnable(true, key);
    }

    public void setUnEnable(String key) {
        getView().setEnable(false, key);
    }

    public void setUnEnable(int row, String... keys) {
        getView().setEnable(false, row, keys);
    }

    /** True while the import flow creates and fills this form. */
    public boolean isFromImport() {
        return ((FormView) getView()).isFromImport();
    }

    /** True for a new bill that is not stored yet. */
    public boolean isAddNew() {
        Object pk = getModel().getDataEntity().getPkValue();
        return pk == null || "0".equals(pk.toString());
    }

    /** Sends a field change on to the two-argument hook. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (triggerChangeEvent) {
            propertyChanged(e, e.getProperty().getName());
        }
    }

    public void propertyChanged(PropertyChangedArgs e, String key) {
    }
}
