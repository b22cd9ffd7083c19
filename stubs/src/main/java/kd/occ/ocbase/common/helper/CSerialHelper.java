// Stand-in for the base module's serial number lookup: serial records of a channel from the store, as JSON.
package kd.occ.ocbase.common.helper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CSerialHelper {

    private static final String SNMAINFILE = "ococic_snmainfile";

    private static final String[] ID_FIELDS = {"itemid", "auxptyid", "lotid", "channelstockid", "channellocationid",
            "channelstockstatusid", "channelstocktypeid", "ownerid", "keeperid", "projectid"};

    private static final String[] TEXT_FIELDS = {"lotnum", "ownertype", "keepertype"};

    private static final String[] DATE_FIELDS = {"productdate", "effectivedate"};

    private static final String[] ITEM_FIELDS = {"material", "serialunit", "stockunit", "baseunit", "assistunit"};

    public static JSONObject getSerialDataByScanNumber(List<String> serialNumbers, long channelId, String snStatus) {
        return getSerialDataByScanNumber(serialNumbers, channelId, Collections.singletonList(snStatus));
    }

    /**
     * The channel's serial records with these numbers and one of the statuses, as {"data": [...]}: one element
     * per record with the record's dimensions (ids 0 when empty) and its item's material and units.
     */
    public static JSONObject getSerialDataByScanNumber(List<String> serialNumbers, long channelId,
            List<String> snStatuses) {
        String cols = "id,number," + String.join(",", ID_FIELDS) + "," + String.join(",", TEXT_FIELDS) + ","
                + String.join(",", DATE_FIELDS) + ",itemid." + String.join(",itemid.", ITEM_FIELDS);
        QFilter filter = new QFilter("number", "in", new LinkedHashSet<>(serialNumbers))
                .and("channelid", "=", channelId).and("snstatus", "in", snStatuses);
        JSONArray data = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query(SNMAINFILE, cols, filter.toArray())) {
            JSONObject json = new JSONObject();
            json.put("serialno", row.getString("number"));
            json.put("serialid", row.getLong("id"));
            for (String f : ID_FIELDS) {
                json.put(f, row.getLong(f));
            }
            for (String f : TEXT_FIELDS) {
                json.put(f, row.getString(f));
            }
            for (String f : DATE_FIELDS) {
                json.put(f, row.getDate(f));
            }
            for (String f : ITEM_FIELDS) {
                json.put(f, row.getLong("itemid." + f));
            }
            data.add(json);
        }
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }
}
