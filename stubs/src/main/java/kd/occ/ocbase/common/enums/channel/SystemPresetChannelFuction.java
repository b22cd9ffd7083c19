// Stand-in for the base module's preset channel functions, resolved by number from the store.
package kd.occ.ocbase.common.enums.channel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public enum SystemPresetChannelFuction {
    STORAGE("003");

    private final String number;

    SystemPresetChannelFuction(String number) {
        this.number = number;
    }

    /**
     * The id of the preset channel function record with this number, 0 when there is none.
     */
    public long toLong() {
        DynamicObject row = QueryServiceHelper.queryOne("ocdbd_channelfunction", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        return row == null ? 0L : row.getLong("id");
    }
}
