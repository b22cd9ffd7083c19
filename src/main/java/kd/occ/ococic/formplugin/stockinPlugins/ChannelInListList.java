/*
 * Limits the channel stock-in list to bills whose receiving channel is one the current user is
 * authorized for.
 */
package kd.occ.ococic.formplugin.stockinPlugins;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.occ.ocbase.common.helper.CUserHelper;

public class ChannelInListList extends AbstractListPlugin{
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		e.addCustomQFilter(CUserHelper.getAuthorizedChannelFilter("inchannelid"));
	}
}
