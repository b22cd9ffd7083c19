/*
 * List logic for inventory reports that shows only the logged-in channel's reports and blocks
 * creating a new report unless that channel qualifies for stock reporting.
 */
package kd.occ.ococic.formplugin.inventoryreport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;
import kd.occ.ococic.business.helper.InventoryReportHelper;

public class InventoryReportList extends OcbaseListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		//获取当前登录渠道 
		long channelId = B2BUserHelper.getLoginChannelId();
		// The custom filter list holds just one condition: the reporting channel equals the
		// logged-in user's channel id.
		List<QFilter> filters = new ArrayList<QFilter>(1);
		filters.add(new QFilter("reportchannelid", "=", channelId));
		e.setCustomQFilters(filters);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);

		AbstractOperate operate = (AbstractOperate) evt.getSource();

		String key = operate.getOperateKey();
		
		// Only cp_new is checked; other operations pass through after the base handling.
		if ("cp_new".equals(key)) {
			//判断上报渠道是否有仓储职能并且库存管理模式为“库存上报模式”
			DynamicObject reportChannelDynObj = InventoryReportHelper.verifyChannelStockFunc(B2BUserHelper.getLoginChannelId());
			
			//如果为0，表示获取不到
			if (DynamicObjectUtils.getPkValue(reportChannelDynObj) == 0) {
				// A primary key of 0 means the helper found no qualifying channel; the error is
				// shown and cancelling the event stops the new report.
				getView().showErrorNotification(
						ResManager.loadKDString("当前渠道有仓储职能且库存管理模式为库存上报模式时才能进行库存上报。", "InventoryReportList_0", "occ-ococic-formplugin", new Object[]{})
						);
				evt.setCancel(true);
			}
			
		}

		
	}
}
