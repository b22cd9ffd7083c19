package kd.occ.ococic.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

/** Receiving list pushed to channel in-bills, run as the README's example. */
class ChannelInListPushChannelInPluginTest {

    @Test
    void everyEntryGetsTheChannelsDefaultWarehouseAndBlankSerialsGo() throws Exception {
        String out = Runner.run(Files.readString(Path.of("examples/channelinlist-push-channelin.json")));
        String[] lines = out.trim().split("\n");
        JSONArray bills = JSON.parseArray(lines[lines.length - 1]);

        JSONArray first = bills.getJSONObject(0).getJSONArray("billentry");
        // channel 10: the flagged warehouse 12 wins over the converted 13 and the first row 11
        assertEquals(12L, first.getJSONObject(0).getLongValue("warehouse"));
        assertEquals(12L, first.getJSONObject(1).getLongValue("warehouse"));
        assertEquals(List.of("SN-1"), serials(first.getJSONObject(0)));
        assertEquals(List.of("SN-2"), serials(first.getJSONObject(1)));
        // channel 20 has no flagged warehouse: the first one wins
        assertEquals(21L, bills.getJSONObject(1).getJSONArray("billentry").getJSONObject(0).getLongValue("warehouse"));
    }

    private static List<String> serials(JSONObject entry) {
        return entry.getJSONArray("subentryentity").stream()
                .map(row -> ((JSONObject) row).getString("serialnumber")).toList();
    }
}
