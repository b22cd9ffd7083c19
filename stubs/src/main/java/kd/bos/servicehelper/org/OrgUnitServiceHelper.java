// Stand-in for the host platform's organization service: an org's company is its "company" reference, or the org itself.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {
    public static Map<String, Object> getCompanyByOrg(long orgId, Boolean includeSelf, Boolean checkPermission) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Store.get("bos_org", orgId);
        if (org == null) {
            return company;
        }
        Object companyId = org.getDynamicObjectType().getFieldType("company") != null ? org.getRaw("company") : null;
        company.put("id", companyId != null ? companyId : org.getPkValue());
        return company;
    }
}
