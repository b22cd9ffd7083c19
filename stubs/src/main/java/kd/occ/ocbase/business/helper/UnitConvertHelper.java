// Stand-in for the base module's unit conversion, computed from the store (ocbase_unitconv).
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UnitConvertHelper {

    private static final int SCALE = 10;

    /**
     * {@code qty} in {@code srcUnitId} expressed in {@code destUnitId} for the material. A conversion row
     * (1 srcunit = rate destunit) is used forwards or backwards, rows of the material before rows without a
     * material, and chained through other units when needed. Never null: a null qty, a missing unit or no
     * conversion gives zero.
     */
    public static BigDecimal calculateDestQty(BigDecimal qty, long materialId, long srcUnitId, long destUnitId) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnitId == destUnitId && srcUnitId != 0) {
            return qty;
        }
        if (srcUnitId == 0 || destUnitId == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal rate = findRate(materialId, srcUnitId, destUnitId);
        if (rate == null) {
            return BigDecimal.ZERO;
        }
        return plain(qty.multiply(rate).setScale(SCALE, RoundingMode.HALF_UP));
    }

    /**
     * How many dest units make one src unit, searched breadth-first over the conversion rows; null if no path.
     */
    private static BigDecimal findRate(long materialId, long srcUnitId, long destUnitId) {
        Map<Long, Map<Long, BigDecimal>> graph = new HashMap<>();
        // rows without a material are general; the material's own rows are read last so they win
        addRows(graph, new QFilter("material", "=", 0L));
        if (materialId != 0) {
            addRows(graph, new QFilter("material", "=", materialId));
        }
        Map<Long, BigDecimal> reached = new HashMap<>();
        reached.put(srcUnitId, BigDecimal.ONE);
        Deque<Long> queue = new ArrayDeque<>();
        queue.add(srcUnitId);
        while (!queue.isEmpty()) {
            long unit = queue.poll();
            for (Map.Entry<Long, BigDecimal> edge : graph.getOrDefault(unit, new HashMap<>()).entrySet()) {
                if (!reached.containsKey(edge.getKey())) {
                    reached.put(edge.getKey(), reached.get(unit).multiply(edge.getValue(), MathContext.DECIMAL128));
                    queue.add(edge.getKey());
                }
            }
        }
        return reached.get(destUnitId);
    }

    private static void addRows(Map<Long, Map<Long, BigDecimal>> graph, QFilter filter) {
        for (DynamicObject row : QueryServiceHelper.query("ocbase_unitconv", "srcunit,destunit,rate", filter.toArray())) {
            long src = row.getLong("srcunit");
            long dest = row.getLong("destunit");
            BigDecimal rate = row.getBigDecimal("rate");
            if (src == 0 || dest == 0 || rate == null || rate.signum() == 0) {
                continue;
            }
            graph.computeIfAbsent(src, k -> new HashMap<>()).put(dest, rate);
            graph.computeIfAbsent(dest, k -> new HashMap<>()).put(src, BigDecimal.ONE.divide(rate, MathContext.DECIMAL128));
        }
    }

    /**
     * Drops trailing zeros without turning whole numbers into exponent form.
     */
    private static BigDecimal plain(BigDecimal v) {
        BigDecimal s = v.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }
}
