/*
 * B2B variant of the stock-in bill edit form, built on StockInBillEdit. A new bill is prefilled
 * from the logged-in user's channel and supply relation. The chosen supply relation then sets the
 * default sales org and supplying channel. billtypedata mirrors billtypeid for picking, and
 * changes to it are copied back into billtypeid.
 */
package kd.occ.ococic.formplugin.stockinPlugins;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.F7Utils;

/**
 * B2B入库单编辑插件
 *
 */
public class StockInBillB2bEdit extends StockInBillEdit implements BeforeF7SelectListener {
	private static final String BILLTYPEDATA = "billtypedata";
	private static final String SUPPLIERID = "supplierid";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// These prefills run before the inherited setOrgAndChannel and setCurrency calls; the
		// supplier defaults are applied last, from the relation just set.
		setValue(BILLTYPEDATA, this.getModel().getValue("billtypeid"));
		setValue(SUPPLIERID, B2BUserHelper.getLoginSupplyRelationId());
		setValue("inchannelid", B2BUserHelper.getLoginChannelId());

		super.setOrgAndChannel();
		super.setCurrency();
		
		// 设置默认值
		DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplierid");
		setDefaultChannel(supplier);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);

		// The copy into the display field runs inside beginInit and endInit, and the changed flag
		// is cleared afterwards, so loading a saved bill does not mark it modified.
		this.getModel().beginInit();
		setValue(BILLTYPEDATA, this.getModel().getValue("billtypeid"), false);
		this.getModel().endInit();
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {

		// org is made read-only before the base binding runs.
		getView().setEnable(false, "org");
		super.afterBindData(e);
	}

	@Override
	public void registerListener(EventObject e) {

		addF7Listener(this, new String[] { SUPPLIERID, BILLTYPEDATA });
		super.registerListener(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String propName = e.getProperty().getName();

		switch (propName) {
		case SUPPLIERID:
			// Only enabled supply relations whose ordering channel is the logged-in channel are
			// offered.
			QFilter filter = new QFilter("enable", "=", Checked.YES.toString());
			filter.and("orderchannel", "=", B2BUserHelper.getLoginChannelId());
			F7Utils.addF7Filter(e, filter);
			break;
		case BILLTYPEDATA:
			QFilter typeFilter = new QFilter("enable", "=", Checked.YES.toString());
			typeFilter.and("status", "=", Status.AUDITED.toString());
			F7Utils.addF7Filter(e, typeFilter);
			break;
		// Item selection uses ItemBusinessHelper.getDpItemFilter instead of the base handling,
		// again excluding combination goods; other fields fall through to the base picker logic.
		case "itemid":
			QFilter itemF7 = ItemBusinessHelper.getDpItemFilter();
			itemF7.and("itemtypeid", "!=", Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue()));
			F7Utils.addF7Filter(e, itemF7);
			break;
		default:
			super.beforeF7Select(e);
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e, String key) {
		super.propertyChanged(e, key);

		switch (key) {
		case BILLTYPEDATA:
			this.getModel().setValue("billtypeid", this.getModel().getValue(BILLTYPEDATA));
			getView().setEnable(false, "supplychannelid");
			break;
		case SUPPLIERID:
			//供货关系变化时设置默认组织和供货渠道
			DynamicObject supplier = (DynamicObject) e.getChangeSet()[0].getNewValue();
			setDefaultChannel(supplier);
			break;
		default:
			break;
		}
	}

	//设置默认供货渠道
	private void setDefaultChannel(DynamicObject supplier) {
		// A null supplier leaves both values null, which clears the two fields.
		DynamicObject supplyChannel = null;
		DynamicObject saleOrg = null;
		if(supplier != null) {
			supplyChannel = supplier.getDynamicObject("salechannel");
			saleOrg = supplier.getDynamicObject("saleorg");
		}
		this.getModel().setValue("saleorg", saleOrg);
		this.getModel().setValue("supplychannelid", supplyChannel);
	}
}
