// The host's part: runs one scenario (a form, a list, a conversion or a write-back) on the stand-in platform and prints what happens.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * A scenario is JSON: {"user": 1, "data": {entity: [rows]}, then one of
 * "form" (+ "plugin", "status", "pk", "params", "bill": a new bill's values over the metadata defaults, "steps"),
 * "list" (+ "plugin", "params", "steps"),
 * "convert": {"target", "plugin", "bills"} or "writeback": {"source", "op", "plugin", "pks", "show"}}.
 * Form steps: set, addrow, delrow, f7, click, itemclick, operate, answer, child, close, import, select;
 * list steps: select, hyperlink, search, dblclick, refresh, f7 (filter panel), itemclick, operate, answer, child.
 */
public class Runner {
    public static void main(String[] args) throws IOException {
        run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    }

    /** Runs a scenario and returns everything it printed. */
    public static String run(String scenarioJsonText) {
        JSONObject scenario = JSON.parseObject(scenarioJsonText);
        Store.clear();
        Trace.clear();
        FormView.clearPages();
        if (scenario.containsKey("data")) {
            Store.load(scenario.getJSONObject("data"));
        }
        Store.currentUser = scenario.getLong("user");
        Object result;
        if (scenario.containsKey("form")) {
            result = runForm(scenario).dataJson();
        } else if (scenario.containsKey("list")) {
            result = runList(scenario).dataJson();
        } else if (scenario.containsKey("convert")) {
            result = runConvert(scenario.getJSONObject("convert"));
        } else if (scenario.containsKey("writeback")) {
            result = runWriteBack(scenario.getJSONObject("writeback"));
        } else {
            throw new IllegalArgumentException("a scenario needs form, list, convert or writeback");
        }
        String json = JSON.toJSONString(result);
        System.out.println(json);
        List<String> printed = new ArrayList<>(Trace.lines());
        printed.add(json);
        return String.join("\n", printed);
    }

    /** The plugin classes a scenario part names ("plugin": a class or a list of classes), or null. */
    private static List<String> plugins(JSONObject part) {
        Object plugin = part.get("plugin");
        if (plugin == null) {
            return null;
        }
        return plugin instanceof JSONArray ? ((JSONArray) plugin).toJavaList(String.class) : List.of(plugin.toString());
    }

    private static Object pk(Object value) {
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    private static FormView runForm(JSONObject scenario) {
        String formId = scenario.getString("form");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        fillParams(parameter, scenario);
        OperationStatus status = OperationStatus.valueOf(scenario.getString("status") == null ? "ADDNEW" : scenario.getString("status"));
        parameter.setStatus(status);
        List<String> plugins = plugins(scenario);
        FormView view = new FormView(formId, plugins != null ? plugins : FormView.pluginsOf(formId), parameter, null);
        view.setNewData(scenario.getJSONObject("bill"));
        showingErrors(() -> view.open(status, pk(scenario.get("pk"))));
        return runSteps(view, scenario.getJSONArray("steps"));
    }

    private static FormView runList(JSONObject scenario) {
        String entity = scenario.getString("list");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        fillParams(parameter, scenario);
        List<String> plugins = plugins(scenario);
        ListView view = new ListView(entity, plugins != null ? plugins : ListView.listPluginsOf(entity), parameter, null);
        showingErrors(() -> view.open(null, null));
        return runSteps(view, scenario.getJSONArray("steps"));
    }

    private static void fillParams(FormShowParameter parameter, JSONObject scenario) {
        if (scenario.containsKey("params")) {
            parameter.setCustomParams(new LinkedHashMap<>(scenario.getJSONObject("params")));
        }
    }

    /** Runs steps on a view; returns the view the last step left current (an import makes a new one). */
    private static FormView runSteps(FormView view, JSONArray steps) {
        if (steps == null) {
            return view;
        }
        FormView[] current = {view};
        for (Object item : steps) {
            showingErrors(() -> current[0] = runStep(current[0], (JSONObject) item));
        }
        return current[0];
    }

    /** Runs one request: a business error is shown as the platform shows it. */
    private static void showingErrors(Runnable request) {
        try {
            request.run();
        } catch (KDBizException ex) {
            Trace.add("error: " + ex.getMessage());
        }
    }

    private static FormView runStep(FormView view, JSONObject step) {
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        if (step.containsKey("set")) {
            String key = step.getString("set");
            if (row >= 0) {
                view.getFormModel().focusFieldRow(key, row, step.getInteger("parentrow"));
            }
            view.getModel().setValue(key, step.get("value"), row);
        } else if (step.containsKey("addrow")) {
            if (step.containsKey("parentrow")) {
                view.getFormModel().focusRow(kd.bos.entity.EntityMetadataCache.getDataEntityType(view.getEntityId())
                        .findEntryType(step.getString("addrow"))
                        .getParentType().getName(), step.getIntValue("parentrow"));
            }
            view.addRow(step.getString("addrow"));
        } else if (step.containsKey("delrow")) {
            view.deleteRow(step.getString("delrow"), row);
        } else if (step.containsKey("f7")) {
            String key = step.getString("f7");
            if (view instanceof ListView) {
                ((ListView) view).filterF7(key);
            } else {
                if (row >= 0) {
                    view.getFormModel().focusFieldRow(key, row, step.getInteger("parentrow"));
                }
                view.openF7((BasedataEdit) view.getControl(key), row);
            }
        } else if (step.containsKey("click")) {
            if (row >= 0) {
                view.getFormModel().focusFieldRow(step.getString("click"), row, step.getInteger("parentrow"));
            }
            view.click(step.getString("click"));
        } else if (step.containsKey("itemclick")) {
            view.itemClick(step.getString("itemclick"), step.getString("op"));
        } else if (step.containsKey("operate")) {
            view.invokeOperation(step.getString("operate"));
        } else if (step.containsKey("answer")) {
            view.answer(MessageBoxResult.valueOf(step.getString("answer")));
        } else if (step.containsKey("child")) {
            FormView child = view.getLastChild();
            if (child == null) {
                throw new IllegalStateException("no child form open on " + view.getEntityId());
            }
            runSteps(child, step.getJSONArray("child"));
        } else if (step.containsKey("close")) {
            view.close();
        } else if (step.containsKey("import")) {
            return view.importBill(step.getJSONObject("import"));
        } else if (step.containsKey("select")) {
            int[] rows = step.getJSONArray("select").toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray();
            if (view instanceof ListView) {
                ((ListView) view).select(rows);
            } else {
                view.selectEntryRows(step.getString("entry"), rows);
            }
        } else if (step.containsKey("hyperlink")) {
            ((ListView) view).hyperLinkClick(step.getString("hyperlink"), row);
        } else if (step.containsKey("search")) {
            Map<String, List<Object>> values = new LinkedHashMap<>();
            JSONObject search = step.getJSONObject("search");
            for (String field : search.keySet()) {
                values.put(field, search.getJSONArray(field));
            }
            ((ListView) view).search(values);
        } else if (step.containsKey("dblclick")) {
            ((ListView) view).doubleClick(step.getIntValue("dblclick"));
        } else if (step.containsKey("refresh")) {
            ((ListView) view).refresh();
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        return view;
    }

    /** Runs the convert plugins' afterConvert on the given target bills and gives them back as JSON. */
    private static Object runConvert(JSONObject convert) {
        String target = convert.getString("target");
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(target);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object bill : convert.getJSONArray("bills")) {
            DynamicObject obj = DynamicObject.fromJson(targetType, (JSONObject) bill);
            bills.add(obj);
            set.add(target, new ExtendedDataEntity(obj));
        }
        for (String pluginClass : plugins(convert)) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) newInstance(pluginClass);
            plugin.setTgtMainType(targetType);
            plugin.afterConvert(new AfterConvertEventArgs(set));
        }
        JSONArray result = new JSONArray();
        bills.forEach(b -> result.add(b.toJson()));
        return result;
    }

    /** Runs the write-back plugins' events for an operation on the source bills from the store; gives the stored source bills back. */
    private static Object runWriteBack(JSONObject writeBack) {
        String source = writeBack.getString("source");
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(source);
        List<Object> pks = new ArrayList<>();
        if (writeBack.containsKey("pks")) {
            writeBack.getJSONArray("pks").forEach(pk -> pks.add(pk(pk)));
        } else {
            Store.rows(source).forEach(bill -> pks.add(bill.getPkValue()));
        }
        List<DynamicObject> bills = new ArrayList<>();
        pks.forEach(pk -> bills.add(Store.get(source, pk)));
        for (String pluginClass : plugins(writeBack)) {
            AbstractWriteBackPlugIn plugin = (AbstractWriteBackPlugIn) newInstance(pluginClass);
            plugin.setOpType(writeBack.getString("op"));
            BeforeReadSourceBillEventArgs before = new BeforeReadSourceBillEventArgs(sourceType);
            plugin.beforeReadSourceBill(before);
            Trace.add("read source fields: " + before.getFieldKeys());
            plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs((BillEntityType) sourceType, bills.toArray(new DynamicObject[0])));
        }
        JSONArray result = new JSONArray();
        pks.forEach(pk -> result.add(Store.get(source, pk).toJson()));
        if (writeBack.containsKey("show")) {
            // other stored source bills the write-back may have changed (e.g. upstream orders)
            writeBack.getJSONArray("show").forEach(pk -> result.add(Store.get(source, pk(pk)).toJson()));
        }
        return result;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("cannot create plugin " + className, ex);
        }
    }
}
