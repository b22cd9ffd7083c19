package kd.sdk.occ.ococic.extpoint;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * Default implementation of {@link ISelectTransItemExt}: leaves the filter as it is.
 */
public class SelectTransItemExt implements ISelectTransItemExt {

    @Override
    public void beforeQuerySaleOrderData(IDataModel model, IFormView view, QFilter filter) {
    }
}
