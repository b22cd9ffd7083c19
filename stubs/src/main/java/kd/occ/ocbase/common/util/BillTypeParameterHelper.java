// Stand-in for the base module's bill-type parameter lookup (bill entity -> its parameter form).
package kd.occ.ocbase.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BillTypeParameterHelper {

    private static final Map<String, String> PARAM_FORMS = new HashMap<>();

    static {
        PARAM_FORMS.put("ococic_channelinbill", "ococic_inbill_parm");
        PARAM_FORMS.put("ococic_channeloutbill", "ococic_outbill_parm");
        PARAM_FORMS.put("ococic_transbill", "ococic_transbill_parm");
        PARAM_FORMS.put("ocbsoc_saleorder", "ocbsoc_saleorder_btparam");
    }

    /**
     * The parameter record of the bill type, or null when the bill has no parameter form or the type none.
     */
    public static DynamicObject getBillTypeParameterByConstants(String formId, long billTypeId) {
        String paramFormId = PARAM_FORMS.get(formId);
        if (paramFormId == null) {
            return null;
        }
        return (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId, billTypeId);
    }
}
