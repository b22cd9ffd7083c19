/*
 * Sets up the transfer-bill edit form for a channel user logged in through the B2B portal, on top
 * of TransBillEdit. A new bill gets its channels from the login channel, then takes the out
 * channel's currency, sales org and default delivery stock on the header and every item row. On
 * display it shows either the presubmit buttons or the submit buttons, saves a saved bill before
 * presubmit, and narrows the channel and item pickers.
 */
package kd.occ.ococic.formplugin.transbill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.SysParamsUtil;

/**
 * 调拨单编辑界面(b2b)
 *
 */
public class TransBillB2bEdit extends TransBillEdit {
	
	/**
	 * 初始化数据
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// Channel defaults are filled only when the page cache has no isfrombotp entry; otherwise
		// the channels already on the bill are kept.
		if(getView().getPageCache().get("isfrombotp") == null) {
			
			long orderChannelId = B2BUserHelper.getLoginChannelId();
			String transbillDriver = (String) getModel().getValue("transbilldriver");
			// With driver B the login channel receives and the out channel is left empty; any
			// other driver makes the login channel the sender, and it also receives only when
			// transbilltype is 0.
			if("B".equals(transbillDriver)) {
				setValue("outchannelid",null);
				setValue("inchannelid",orderChannelId);
			}else {
				setValue("outchannelid",orderChannelId);
				String transbillType = (String) getModel().getValue("transbilltype");
				setValue("inchannelid","0".equals(transbillType) ? orderChannelId : null);
			}
		}
		
		
		// Read after the defaults above, so it sees the channel just set; when it is empty,
		// currency, sales org and stock are all written as 0.
		DynamicObject channelDynObj = getF7Value("outchannelid");
		DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
		long settleCurrencyId = 0l;
		long saleOrgId = 0l;
		long stockId = 0l;
		if(channelDynObj != null) {
			settleCurrencyId = channelDynObj.getLong("currency_id");
			saleOrgId = channelDynObj.getLong("saleorg_id");
			stockId = ChannelHelper.getChannelDefaultDeliveryStockId(channelDynObj.getLong("id"), false, true, false);
		}
		setValue("settlecurrencyid",settleCurrencyId);
		setValue("outwarehouseid_h",stockId);
		setValue("saleorgid",saleOrgId);
		//循环给单据体赋值
		int size = entryColl.size();
		// Each row gets the out channel as owner and keeper on both sides, the default stock as
		// out warehouse, and an empty in warehouse.
		for(int i = 0; i < size; i ++) {
			setValue("outownerid",channelDynObj,i);
			setValue("outkeeperid",channelDynObj,i);
			setValue("outwarehouseid",stockId,i);
			setValue("inownerid",channelDynObj,i);
			setValue("inkeeperid",channelDynObj,i);
			setValue("inwarehouseid",null,i);
		}
		super.setTransBillChannel();
	}
	
	/**
	 * 界面刷新时，初始化启用状态
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		if(SysParamsUtil.isEnablePreSubmit("ococic_transbill")) {//开启预提交
			getView().setVisible(true,new String[]{"bar_presubmit","bar_cancelpresubmit"});
			getView().setVisible(false,new String[]{"bar_submit","bar_unsubmit"});
			
			// Presubmit stays visible but is disabled unless billstatus matches Status.SAVED,
			// ignoring case.
			if(!(Status.SAVED.toString().equalsIgnoreCase((String) getModel().getValue("billstatus")))){
				getView().setEnable(false,new String[]{"bar_presubmit"});
			}
		}else {
			getView().setVisible(false,new String[]{"bar_presubmit","bar_cancelpresubmit"});
			getView().setVisible(true,new String[]{"bar_submit","bar_unsubmit"});
		}
	}
	
	
	/**
	 * 预提交前处理
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		AbstractOperate operate = (AbstractOperate) e.getSource();
		String key = operate.getOperateKey();
		switch(key) {
			case "presubmit":
				//若果单据状态为已保存,自动保存单据
				if(!(Status.SAVED.toString().equalsIgnoreCase((String) getModel().getValue("billstatus")))) {
					break;
				}
				// Saves first so presubmit works on stored data; a failed save cancels the event,
				// though the parent handler below still receives it.
				OperationResult result = getView().invokeOperation("cp_save");
				if(!result.isSuccess()) {
					e.setCancel(true);
				}
				break;
		}
		super.beforeDoOperation(e);
	}
	/***
	 * 过滤出货渠道为授权渠道，商品按分销商品过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		
		// Only fields without their own case reach the parent, so parent filters for outchannelid
		// or itemid are not applied here.
		switch(key) {
		case "outchannelid":{
			F7Utils.addF7Filter(e, new QFilter("id","in",CUserHelper.getAuthorizedChannelIdList()));
			break;
		}
		case "itemid" :{//商品过滤
			F7Utils.addF7Filter(e, ItemBusinessHelper.getDpItemFilter());
			break;
			
		}
		default : {
			super.beforeF7Select(e);
			break;
		}
		}
	}
}
