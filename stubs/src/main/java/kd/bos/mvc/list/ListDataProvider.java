// Stand-in for the host platform's list data provider: the store's rows of the list entity under the list's filters and order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Gives one page of the entity's store rows: setQuery, which must come first, holds the entity,
 * filters and order string; getData filters the rows, sorts them by the order's known fields and
 * slices start to start+limit.
 */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** What the list gives the provider before it asks for rows. */
    public void setQuery(String entityId, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        List<DynamicObject> rows = ListView.storeRows(entityId, filters);
        Comparator<DynamicObject> order = orderOf(type);
        if (order != null) {
            rows.sort(order);
        }
        DynamicObjectCollection page = new DynamicObjectCollection(type, null);
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    /** "f1 desc, f2": fields the entity lacks are skipped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Comparator<DynamicObject> orderOf(MainEntityType type) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            if (type.getFieldType(field) == null) {
                continue;
            }
            Comparator<DynamicObject> one = Comparator.comparing(
                    row -> (Comparable) row.getRaw(field), Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        return order;
    }
}
