/*
 * On a new channel stock-in bill, fills the receiving channel with the logged-in channel unless a
 * value is already there.
 */
package kd.occ.ococic.formplugin.stockinPlugins;

import java.util.EventObject;

import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

public class ChannelInListB2bEdit extends OcbaseBasePlugin{
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object f7Value = getF7Value("inchannelid");
		if (f7Value==null) {
			setValue("inchannelid", B2BUserHelper.getLoginChannelId());
		}
	}
}
