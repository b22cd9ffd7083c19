// Stand-in for the host platform's operation service: save, submit, audit, unaudit and delete on the store (a key the form's metadata declares under "operations" runs as its type); other keys change no data.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.Trace;

public class OperationServiceHelper {
    /**
     * The OperateOption is ignored, and no validators or operation plug-ins run; the platform's
     * operations run both before they change any data.
     */
    public static OperationResult executeOperate(String operateKey, String entityId, DynamicObject[] dataEntities, OperateOption option) {
        return execute(operateKey, entityId, dataEntities);
    }

    public static OperationResult executeOperate(String operateKey, String entityId, Object[] pks, OperateOption option) {
        return execute(operateKey, entityId, pks);
    }

    private static OperationResult execute(String operateKey, String entityId, Object[] items) {
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        for (Object item : items) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : Store.get(entityId, item);
            if (bill == null) {
                result.setSuccess(false);
                result.getMessages().add("no " + entityId + " " + item);
                continue;
            }
            Object pk = apply(operateKey, entityId, bill);
            pks.add(pk);
            result.getSuccessPkIds().add(pk);
        }
        Trace.add("operate " + operateKey + " " + entityId + " " + pks + ": " + (result.isSuccess() ? "success" : "failed " + result.getMessages()));
        return result;
    }

    private static Object apply(String operateKey, String entityId, DynamicObject bill) {
        JSONObject declared = EntityMetadataCache.getDataEntityType(entityId).getJson().getJSONObject("operations");
        switch (declared != null && declared.containsKey(operateKey) ? declared.getString(operateKey) : operateKey) {
            case "save":
                return Store.save(bill);
            case "submit":
                return setStatusAndSave(bill, "B");
            case "audit":
                return setStatusAndSave(bill, "C");
            case "unaudit":
                return setStatusAndSave(bill, "A");
            case "delete":
                Store.delete(entityId, bill.getPkValue());
                return bill.getPkValue();
            default:
                return bill.getPkValue();
        }
    }

    private static Object setStatusAndSave(DynamicObject bill, String status) {
        if (bill.getDynamicObjectType().getFieldType("billstatus") == null) {
            // a dynamic form (a dialog) has no bill status: the operation changes no data
            return bill.getPkValue();
        }
        bill.set("billstatus", status);
        return Store.save(bill);
    }
}
