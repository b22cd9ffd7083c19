/*
 * Extends the stock-out bill edit form with a billtypedata proxy field and a sale org lookup. On
 * new bills it copies the bill type into billtypedata and takes the out channel from the logged-in
 * B2B channel. It then runs the parent's currency and sale org setup. On load it copies the type
 * again and clears the dirty flag. Editing billtypedata writes the value back to billtypeid.
 * Changing the order channel sets saleorg from an enabled channel authorization row for the order
 * and out channel pair, falling back to org_id.
 */
package kd.occ.ococic.formplugin.stockoutPlugins;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.enums.Checked;

public class StockOutBillB2bEdit extends StockOutBillEdit implements BeforeF7SelectListener {
	private static final String BILLTYPEDATA = "billtypedata";

	@Override
	public void registerListener(EventObject e) {
		this.addF7Listener(this, "orderchannelid");
		super.registerListener(e);
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.setValue(BILLTYPEDATA, this.getModel().getValue("billtypeid"));
		this.setValue("outchannelid", B2BUserHelper.getLoginChannelId());// 设置出库渠道
		super.setCurrencyByOutChannel();
		super.setSaleOrgAndChannel();
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		this.setValue(BILLTYPEDATA, this.getModel().getValue("billtypeid"),false);
		this.getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		switch (propName) {
		case BILLTYPEDATA:
			this.getModel().setValue("billtypeid", this.getModel().getValue(BILLTYPEDATA));
			this.getView().setEnable(false, "supplychannelid");
			break;
			case "orderchannelid":
				// The casts to long require org_id to be non-null, and also outchannelid_id when
				// an order channel is set.
				long saleOrgId = (long) getModel().getValue("org_id");
				DynamicObject orderChannel = (DynamicObject) this.getModel().getValue("orderchannelid");
				if (orderChannel != null) {
					long outChannelId = (long) this.getModel().getValue("outchannelid_id");
					long orderChannelId = orderChannel.getLong("id");
					QFilter filter = new QFilter("orderchannel", "=", orderChannelId);
					filter.and("salechannel", "=", outChannelId);
					filter.and("enable", "=", Checked.YES.toString());
					String selectProperty = String.join(",", "saleorg");
					DynamicObject data = BusinessDataServiceHelper.loadSingle("ocdbd_channel_authorize",
							selectProperty, filter.toArray());
					if (data != null) {
						saleOrgId = data.getLong("saleorg_id");
					}
				}
				getModel().setValue("saleorg", saleOrgId);
				break;
		default:
			break;
		}
		super.propertyChanged(e);
	}

}
