// Stand-in for the host platform's conversion service: draws source rows onto a target bill by a rule file.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;
import kd.bos.host.Trace;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * A rule is the classpath file metadata/botp_&lt;ruleid&gt;.json:
 * <pre>
 * {"source": "ocbsoc_saleorder", "target": "ococic_transbill",
 *  "filter": [["billstatus", "=", "C"], ...],            source bills and rows the rule takes (and-ed)
 *  "fields": {"targetfield": "sourcefield", ...},         header map
 *  "entries": {"sourceentry": {"target": "targetentry",   one target row per selected row of the source (sub-)entry
 *              "fields": {"targetfield": "sourcefield"}}}}
 * </pre>
 * A source field is read from the source row, else from its parent rows, else from the source bill;
 * "&lt;entry or entity key&gt;.field" reads it from that level (e.g. "itementry.id", "ocbsoc_saleorder.id").
 */
public class ConvertServiceHelper {
    public static BeforeDrawOpResult beforeDraw(BeforeDrawArgs args) {
        JSONObject rule = rule(args.getRuleId());
        if (rule == null) {
            return new BeforeDrawOpResult(false, "no conversion rule " + args.getRuleId(), null);
        }
        QFilter filter = null;
        for (Object condition : rule.getJSONArray("filter")) {
            JSONArray c = (JSONArray) condition;
            if (filter == null) {
                filter = new QFilter(c.getString(0), c.getString(1), c.get(2));
            } else {
                filter.and(c.getString(0), c.getString(1), c.get(2));
            }
        }
        return new BeforeDrawOpResult(true, "", filter == null ? null : filter.toSerializedString());
    }

    public static ConvertOperationResult draw(DrawArgs args) {
        JSONObject rule = rule(args.getRuleId());
        if (rule == null) {
            return new ConvertOperationResult(false, "no conversion rule " + args.getRuleId(), new ArrayList<>());
        }
        FormView page = FormView.byPageId(args.getTargetPageId());
        DynamicObject target = page != null ? page.getModel().getDataEntity(true).copy()
                : new DynamicObject(args.getTargetEntityNumber());
        for (String entry : args.getClearEntrys()) {
            if (target.getDynamicObjectType().getEntryType(entry) != null) {
                target.getDynamicObjectCollection(entry).clear();
            }
        }
        Map<Object, DynamicObject> sources = new HashMap<>();
        JSONObject entries = rule.getJSONObject("entries");
        boolean header = true;
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject source = sources.computeIfAbsent(selected.getPrimaryKeyValue(),
                    pk -> Store.get(args.getSourceEntityNumber(), pk));
            if (source == null) {
                return new ConvertOperationResult(false, "no " + args.getSourceEntityNumber() + " " + selected.getPrimaryKeyValue(), new ArrayList<>());
            }
            if (header) {
                copy(rule.getJSONObject("fields"), source, target);
                header = false;
            }
            DynamicObject entryRow = findRow(source.getDynamicObjectCollection(selected.getEntryEntityKey()), selected.getEntryPrimaryKeyValue());
            String sourceEntry = selected.getEntryEntityKey();
            DynamicObject sourceRow = entryRow;
            if (selected.getSubEntryEntityKey() != null && entries.containsKey(selected.getSubEntryEntityKey()) && entryRow != null) {
                sourceEntry = selected.getSubEntryEntityKey();
                sourceRow = findRow(entryRow.getDynamicObjectCollection(sourceEntry), selected.getSubEntryPrimaryKeyValue());
            }
            JSONObject map = entries.getJSONObject(sourceEntry);
            if (map == null || sourceRow == null) {
                continue;
            }
            DynamicObject targetRow = target.getDynamicObjectCollection(map.getString("target")).addNew();
            copy(map.getJSONObject("fields"), sourceRow, targetRow);
        }
        Trace.add("draw " + args.getSelectedRows().size() + " rows of " + args.getSourceEntityNumber()
                + " onto " + args.getTargetEntityNumber() + " by rule " + args.getRuleId());
        List<DynamicObject> targets = new ArrayList<>();
        targets.add(target);
        return new ConvertOperationResult(true, "", targets);
    }

    private static DynamicObject findRow(DynamicObjectCollection rows, Object pk) {
        for (DynamicObject row : rows) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                return row;
            }
        }
        return null;
    }

    private static void copy(JSONObject fields, DynamicObject source, DynamicObject target) {
        if (fields == null) {
            return;
        }
        for (String targetField : fields.keySet()) {
            target.set(targetField, sourceValue(source, fields.getString(targetField)));
        }
    }

    private static Object sourceValue(DynamicObject row, String field) {
        int dot = field.indexOf('.');
        String level = dot > 0 ? field.substring(0, dot) : null;
        String name = field.substring(dot + 1);
        for (DynamicObject r = row; r != null; r = r.getParent()) {
            boolean atLevel = level == null || level.equals(r.getDynamicObjectType().getName());
            if (atLevel && r.getDynamicObjectType().getFieldType(name) != null) {
                return r.getRaw(name);
            }
        }
        return null;
    }

    private static JSONObject rule(String ruleId) {
        try (InputStream in = ConvertServiceHelper.class.getClassLoader().getResourceAsStream("metadata/botp_" + ruleId + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
