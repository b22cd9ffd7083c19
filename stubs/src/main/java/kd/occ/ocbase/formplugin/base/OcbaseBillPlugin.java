// Replacement for the base module's bill plugin base: the shared helpers plus the owner-channel filter.
package kd.occ.ocbase.formplugin.base;

import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.helper.CUserHelper;

public class OcbaseBillPlugin extends OcbaseBasePlugin {
    /** Audited, enabled channels the current user may work with. */
    public QFilter getCommonOwnerFitler() {
        return new QFilter("id", "in", CUserHelper.getAuthorizedChannelIdList())
                .and("enable", "=", "1")
                .and("status", "=", "C");
    }
}
