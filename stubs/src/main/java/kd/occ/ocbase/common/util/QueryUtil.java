// Stand-in for the base module's query helpers: unit conversions of a material, from the store (ocbase_unitconv).
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryUtil {

    /**
     * The units with a conversion of type {@code convType} ("1" fixed, "2" floating) to or from the base unit
     * for this material; for fixed conversions the base unit itself comes first.
     */
    public static List<Long> getAssistMUListResult(long materialId, long baseUnitId, String convType) {
        List<Long> units = new ArrayList<>();
        if ("1".equals(convType) && baseUnitId > 0) {
            units.add(baseUnitId);
        }
        if (materialId == 0 || baseUnitId == 0) {
            return units;
        }
        QFilter filter = new QFilter("material", "=", materialId).and("convtype", "=", convType);
        for (DynamicObject row : QueryServiceHelper.query("ocbase_unitconv", "srcunit,destunit", filter.toArray())) {
            long other = 0L;
            if (row.getLong("srcunit") == baseUnitId) {
                other = row.getLong("destunit");
            } else if (row.getLong("destunit") == baseUnitId) {
                other = row.getLong("srcunit");
            }
            if (other != 0 && !units.contains(other)) {
                units.add(other);
            }
        }
        return units;
    }
}
