// Stand-in for the host platform's quantity conversion of a form: a quantity field into another through their units.
package kd.bos.servicehelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.QtyProp;

public class UnitConvertHelper {
    /**
     * Converts src into dest on the header or on every row of their entry. A quantity field's unit is the field
     * named like it with "qty" replaced by "unitid" (qty → unitid, baseqty → baseunitid); the material is "materialid".
     */
    public static void convertQty(QtyProp src, QtyProp dest, IDataModel model, StringBuilder message) {
        String entry = src.getEntryKey();
        int count = entry.isEmpty() ? 1 : model.getEntryRowCount(entry);
        for (int row = 0; row < count; row++) {
            DynamicObject obj = entry.isEmpty() ? model.getDataEntity() : model.getEntryRowEntity(entry, row);
            BigDecimal qty = obj.getBigDecimal(src.getName());
            BigDecimal destQty = kd.occ.ocbase.business.helper.UnitConvertHelper.calculateDestQty(qty,
                    idOf(obj, "materialid"), idOf(obj, unitOf(src)), idOf(obj, unitOf(dest)));
            model.setValue(dest.getName(), destQty, entry.isEmpty() ? -1 : row);
        }
    }

    private static String unitOf(QtyProp qty) {
        return qty.getName().substring(0, qty.getName().length() - "qty".length()) + "unitid";
    }

    private static long idOf(DynamicObject obj, String field) {
        Object id = obj.getRaw(field);
        return id instanceof Number ? ((Number) id).longValue() : 0L;
    }
}
