/*
 * Drives the transfer-bill list for a B2B channel user: it shows either the presubmit or the
 * submit toolbar items by the ococic_transbill presubmit parameter, and limits rows to bills that
 * involve the login channel.
 */
package kd.occ.ococic.formplugin.transbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.SysParamsUtil;

/**
 * 调拨单列表插件(b2b)
 */
public class TransBillB2bList extends AbstractListPlugin {
	
	/**
	 * 启用状态转态变更
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		if(SysParamsUtil.isEnablePreSubmit("ococic_transbill")) {//开启预提交
			getView().setVisible(true,new String[]{"bar_presubmit","bar_cancelpresubmit"});
			getView().setVisible(false,new String[]{"tblsubmit","tblunsubmit"});
		}else {
			getView().setVisible(false,new String[]{"bar_presubmit","bar_cancelpresubmit"});
			getView().setVisible(true,new String[]{"tblsubmit","tblunsubmit"});
		}
	}
	
	/**
	 * 设置过滤条件，使渠道只能看到自己单据
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		long orderChannelId =B2BUserHelper.getLoginChannelId();
		//调拨渠道或调出渠道为当前渠道的单据，渠道登录显示
		List<QFilter> filters = new ArrayList<>();
		// Keeps a bill when transbillchannelid or outchannelid equals the login channel, e.g.
		// channel 5 sees bills it sends and bills assigned to it; the list is set before
		// super.setFilter runs.
		QFilter filter = new QFilter("transbillchannelid","=",orderChannelId);
		filter.or("outchannelid", "=", orderChannelId);
		filters.add(filter);
		e.setCustomQFilters(filters);
		super.setFilter(e);
	}
}
