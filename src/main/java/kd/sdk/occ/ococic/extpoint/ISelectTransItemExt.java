package kd.sdk.occ.ococic.extpoint;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * Extension point of the transfer-bill item selection dialog.
 */
public interface ISelectTransItemExt {

    /**
     * Called before the sale-order delivery details are queried; an extension narrows the query by adding
     * conditions to {@code filter} in place.
     */
    void beforeQuerySaleOrderData(IDataModel model, IFormView view, QFilter filter);
}
