/*
 * Tests the inventory report list and form through Scenarios.run. form starts a new report with
 * org 1, channel 20 and two blank rows before the given steps, set builds one comma-led step that
 * sets a row field, and row reads an entry row from the bill JSON on the last output line. The
 * tests cover the guard on creating a report from the list, the confirmation on a channel change,
 * picker filters and hints, what item, unit, lot and warehouse fill in, and an import that runs
 * the same fill-ins.
 */
package kd.occ.ococic.formplugin.inventoryreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.occ.ococic.formplugin.Scenarios;

/** The inventory report list and form (ococic_inventoryreport). User 1 logs in on channel 10; channel 20 reports. */
class InventoryReportTest {

    /** Lots of item 200 (LOT-B twice, a disabled LOT-A), warehouses of channel 20 with location rows, channel 4030 without any. */
    static final String DATA = """
        "bd_auxproperty":[{"id":4300,"number":"RED"}],"ocdbd_channel":[{"id":4030,"number":"C4030","enable":"1","status":"C"}],
        "ococic_lot":[{"id":4001,"number":"LOT-A","itemid":200,"enable":"1","ococic_lotdate":[{"id":4011,"productdate":"2026-01-01","expiredate":"2027-01-01"}]},
         {"id":4002,"number":"LOT-B","itemid":200,"auxptyid":4300,"enable":"1","ococic_lotdate":[{"id":4012,"productdate":"2026-02-01","expiredate":"2027-02-01"}]},
         {"id":4003,"number":"LOT-B","itemid":200,"enable":"1","ococic_lotdate":[{"id":4013,"productdate":"2026-03-01","expiredate":"2027-03-01"}]},
         {"id":4004,"number":"LOT-A","itemid":200,"enable":"0","ococic_lotdate":[{"id":4014,"productdate":"2026-04-01","expiredate":"2027-04-01"}]}],
        "ococic_warehouse":[{"id":4021,"number":"W4021","ownerchannelid":20,"enable":"1","status":"C","entryentity":[{"id":4031},{"id":4032,"defaultlocation":true}]},
         {"id":4022,"number":"W4022","ownerchannelid":20,"enable":"1","status":"C","entryentity":[{"id":4033},{"id":4034}]}]""";

    /** A new report of org 1 and channel 20 with two rows, then the steps. */
    static String form(String steps) {
        // Steps are appended after the second addrow step, so they must begin with a comma; an
        // empty string adds none.
        return Scenarios.run("{\"data\":{" + DATA + "},\"form\":\"ococic_inventoryreport\",\"steps\":[{\"set\":\"org\",\"value\":1},"
                + "{\"set\":\"reportchannelid\",\"value\":20},{\"addrow\":\"entryentity\"},{\"addrow\":\"entryentity\"}" + steps + "]}");
    }

    static String last(String out) {
        String[] lines = out.trim().split("\n");
        return lines[lines.length - 1];
    }

    static JSONObject row(String out, int i) {
        return JSON.parseObject(last(out)).getJSONArray("entryentity").getJSONObject(i);
    }

    /**
     * JSON.toJSONString quotes strings and keeps numbers and null bare, so set("qty", 1, 5) gives
     * ,{"set":"qty","row":1,"value":5}.
     */
    static String set(String field, int row, Object value) {
        return ",{\"set\":\"" + field + "\",\"row\":" + row + ",\"value\":" + JSON.toJSONString(value) + "}";
    }

    @Test
    void listShowsLoginChannelReportsAndGuardsNew() {
        // USER is replaced per run; user 4001 is given channel 20 as default through
        // ocbase_userchannel, while user 1 stays on channel 10.
        String list = """
            {"data":{"ococic_inventoryreport":[{"id":4001,"reportchannelid":10},{"id":4002,"reportchannelid":20},{"id":4003,"reportchannelid":10}],
             "ocbase_userchannel":[{"id":4001,"user":4001,"channel":20,"isdefault":true}]},
            "user":USER,"list":"ococic_inventoryreport","steps":[{"operate":"cp_new"}]}""";
        // channel 10 is not in report mode: refused
        String out = Scenarios.run(list.replace("USER", "1"));
        // The list shows only the reports of the login user's channel.
        assertTrue(out.contains("list ococic_inventoryreport rows: [4001, 4003]"), out);
        assertTrue(out.contains("error: 当前渠道有仓储职能且库存管理模式为库存上报模式时才能进行库存上报。"), out);
        // After the error the new operation is cancelled rather than opening a form.
        assertTrue(out.contains("operation cp_new cancelled"), out);
        // channel 20 stores in report mode: allowed
        out = Scenarios.run(list.replace("USER", "4001"));
        assertTrue(out.contains("list ococic_inventoryreport rows: [4002]"), out);
        assertFalse(out.contains("error:"), out);
        assertFalse(out.contains("cancelled"), out);
    }

    @Test
    void channelChangeWithRowsAsksNoRestoresYesClears() {
        // Both rows get an item, then the channel changes to 10 and the answer is No.
        String steps = set("itemid", 0, 100) + set("itemid", 1, 200) + ",{\"set\":\"reportchannelid\",\"value\":10},{\"answer\":\"No\"}";
        String out = form(steps);
        // the first choice (20) asked nothing; the change did once
        assertEquals(1, out.split("confirm reportchannelchange: 上报渠道发生变更，确认删除分录吗？", -1).length - 1, out);
        JSONObject bill = JSON.parseObject(last(out));
        assertEquals(20L, bill.getLongValue("reportchannelid"));
        assertEquals(2, bill.getJSONArray("entryentity").size());
        // Repeats the same steps, then changes to 10 again and answers Yes this time.
        bill = JSON.parseObject(last(form(steps + ",{\"set\":\"reportchannelid\",\"value\":10},{\"answer\":\"Yes\"}")));
        assertEquals(10L, bill.getLongValue("reportchannelid"));
        JSONArray rows = bill.getJSONArray("entryentity");
        // Clearing leaves one blank row rather than none.
        assertEquals(1, rows.size());
        assertNull(rows.getJSONObject(0).get("itemid"));
    }

    @Test
    void pickersNarrowedByWhatIsChosen() {
        // Runs with no data of its own; each picker is opened once before and once after the field
        // it depends on is set.
        String out = Scenarios.run("{\"form\":\"ococic_inventoryreport\",\"steps\":[{\"f7\":\"reportchannelid\"},{\"addrow\":\"entryentity\"},"
                + "{\"f7\":\"itemid\",\"row\":0},{\"set\":\"org\",\"value\":1},{\"f7\":\"reportchannelid\"},{\"set\":\"reportchannelid\",\"value\":20},"
                + "{\"f7\":\"unitid\",\"row\":0},{\"f7\":\"assistunitid\",\"row\":0},{\"f7\":\"itemid\",\"row\":0},{\"set\":\"itemid\",\"row\":0,\"value\":200},"
                + "{\"set\":\"warehouseid\",\"row\":0,\"value\":null},{\"f7\":\"locationid\",\"row\":0},{\"f7\":\"unitid\",\"row\":0},"
                + "{\"f7\":\"warehouseid\",\"row\":0},{\"set\":\"warehouseid\",\"row\":0,\"value\":11},{\"f7\":\"locationid\",\"row\":0}]}");
        // Each hint is shown when a picker opens before the field it depends on; the loop checks
        // all four without regard to order.
        for (String tip : new String[] {"请先选择渠道库存组织。", "请先选择上报渠道。", "请先选择商品。", "请先选择仓库。"}) {
            assertTrue(out.contains("tip: " + tip), tip + "\n" + out);
        }
        // Once org 1 is set, the channel picker offers only channel 20.
        assertTrue(out.contains("F7 reportchannelid rows: [20]"), out);
        // The item picker's filters end with goodsbelong != 1, printed right before its rows line.
        assertTrue(out.contains(", goodsbelong != 1]\nF7 itemid rows: "), out);
        assertTrue(out.contains("F7 unitid rows: [1, 2]"), out);
        // Warehouses are limited to those owned by the report channel 20.
        assertTrue(out.contains("F7 warehouseid filters: [ownerchannelid = 20]"), out);
        // Locations 111 and 112 belong to warehouse 11, the one set just before.
        assertTrue(out.contains("F7 locationid rows: [111, 112]"), out);
    }

    @Test
    void itemFillsTheRowAndResetsTheRest() {
        // The switch to channel 4030 is confirmed, clearing the rows, before item 200 is set on
        // the remaining row 0.
        String out = form(set("itemid", 0, 100) + ",{\"set\":\"reportchannelid\",\"value\":4030},{\"answer\":\"Yes\"}" + set("itemid", 0, 200));
        // A second run: row 1 gets quantity 5, then item 200, to show that the item resets the
        // quantity.
        JSONObject prev = row(form(set("qty", 1, 5) + set("itemid", 0, 100) + set("itemid", 1, 200)), 1);
        assertEquals(200L, prev.getLongValue("materialid"));
        assertEquals(1L, prev.getLongValue("unitid"));
        assertEquals(2L, prev.getLongValue("assistunitid"));
        assertEquals(20L, prev.getLongValue("ownerid"));
        assertEquals("ocdbd_channel", prev.getString("keepertype"));
        assertEquals(1042689155454212096L, prev.getLongValue("stockstatusid"));
        assertEquals(21L, prev.getLongValue("warehouseid"));
        // The item change clears the quantity entered before it.
        assertNull(prev.get("qty"));
        // a channel without a default warehouse leaves it empty
        JSONObject none = row(out, 0);
        assertEquals(4030L, none.getLongValue("keeperid"), out);
        assertNull(none.get("warehouseid"), out);
    }

    @Test
    void quantitiesConvertBothWays() {
        // Row 0 has 2 in unit 2 and row 1 has 3 in the assist unit, both for item 200.
        String out = form(set("itemid", 0, 200) + set("itemid", 1, 200) + set("unitid", 0, 2) + set("qty", 0, 2) + set("assistqty", 1, 3));
        JSONObject r0 = row(out, 0);
        // 2 in unit 2 gives base 24, so unit 2 holds 12 base units; the assist quantity comes out
        // as 2 as well.
        assertEquals(24, r0.getIntValue("baseqty"), out);
        assertEquals(2, r0.getIntValue("assistqty"));
        JSONObject r1 = row(out, 1);
        // Assist 3 becomes base 36, which converts to 36 in unit 1.
        assertEquals(36, r1.getIntValue("baseqty"));
        assertEquals(36, r1.getIntValue("qty"));
    }

    @Test
    void typedLotNumberFillsOrOpensPickerAndAuxClearsIt() {
        // LOT-A has one enabled match, as 4004 is disabled; LOT-X has none; LOT-B has two, which
        // opens the lot picker.
        String out = form(set("itemid", 0, 200) + set("itemid", 1, 200) + set("lotnumber", 0, "LOT-A") + set("lotnumber", 1, "LOT-X")
                + set("lotnumber", 1, "LOT-B"));
        JSONObject r0 = row(out, 0);
        assertEquals(4001L, r0.getLongValue("lotnumberid"), out);
        assertEquals("2026-01-01 00:00:00", r0.getString("productdate"));
        assertEquals("2027-01-01 00:00:00", r0.getString("expiredate"));
        assertTrue(out.contains("list ococic_lot filters: [itemid = 200, enable = 1, number = LOT-B]"), out);
        assertTrue(out.contains("list ococic_lot rows: [4002/4012, 4003/4013]"), out);
        // The picker was not answered, so row 1 keeps no lot id.
        assertNull(row(out, 1).get("lotnumberid"));
        // the aux property clears the lot; several matches on a row without item ask for the item
        out = form(set("itemid", 0, 200) + set("lotnumber", 0, "LOT-A") + set("auxptyid", 0, 4300) + set("lotnumber", 1, "LOT-B"));
        assertTrue(out.contains("tip: 请先选择商品。"), out);
        JSONObject cleared = row(out, 0);
        assertNull(cleared.get("lotnumber"));
        assertNull(cleared.get("lotnumberid"));
    }

    @Test
    void lotButtonPickerFillsTheRow() {
        // Row 0 has no item and gets a hint; on row 1 the picker is opened and closed without a
        // choice, then reopened and picker row 1 selected.
        String out = form(",{\"click\":\"lotnumber\",\"row\":0}" + set("itemid", 1, 200) + ",{\"click\":\"lotnumber\",\"row\":1},{\"child\":[{\"close\":true}]}"
                + ",{\"click\":\"lotnumber\",\"row\":1},{\"child\":[{\"select\":[1]},{\"close\":true}]}");
        assertTrue(out.contains("tip: 请先选择商品。"), out);
        assertTrue(out.contains("\"entity\":\"ococic_lot\""), out);
        assertTrue(out.contains("list ococic_lot rows: [4001/4011, 4002/4012, 4003/4013]"), out);
        JSONObject r1 = row(out, 1);
        // Picker row 1 is lot 4002, whose aux property 4300 and date entry 4012 are copied along
        // with its number.
        assertEquals(4002L, r1.getLongValue("lotnumberid"));
        assertEquals("LOT-B", r1.getString("lotnumber"));
        assertEquals(4300L, r1.getLongValue("auxptyid"));
        assertEquals("2027-02-01 00:00:00", r1.getString("expiredate"));
    }

    @Test
    void warehouseFillsDefaultOrFirstLocation() {
        // Warehouse 4021 flags 4032 as its default location; 4022 flags none, so its first
        // location 4033 is taken.
        String out = form(set("warehouseid", 0, 4021) + set("warehouseid", 1, 4022));
        assertEquals(4032L, row(out, 0).getLongValue("locationid"), out);
        assertEquals(4033L, row(out, 1).getLongValue("locationid"));
    }

    @Test
    void importRunsTheCascadesKeepingImportedValues() {
        // References are given by number; row 1 also names its own owner C10.
        String out = Scenarios.run("{\"data\":{" + DATA + "},\"form\":\"ococic_inventoryreport\",\"steps\":[{\"import\":{\"billno\":\"R-4001\","
                + "\"org\":{\"number\":\"ORG1\"},\"reportchannelid\":{\"number\":\"C20\"},\"entryentity\":["
                + "{\"itemid\":{\"number\":\"I200\"},\"unitid\":{\"number\":\"BOX\"},\"qty\":2,\"lotnumber\":\"LOT-A\",\"warehouseid\":{\"number\":\"W4021\"}},"
                + "{\"itemid\":{\"number\":\"I100\"},\"qty\":5,\"warehouseid\":{\"number\":\"W4022\"},\"ownerid\":{\"number\":\"C10\"}}]}}]}");
        // Setting the channel during import asks no confirmation.
        assertFalse(out.contains("confirm"), out);
        JSONObject r0 = row(out, 0);
        assertEquals(200L, r0.getLongValue("materialid"));
        // 2 boxes give base 24, LOT-A resolves to lot 4001 and warehouse W4021 to its default
        // location 4032.
        assertEquals(24, r0.getIntValue("baseqty"));
        assertEquals(4001L, r0.getLongValue("lotnumberid"));
        assertEquals(4032L, r0.getLongValue("locationid"));
        JSONObject r1 = row(out, 1);
        // The imported owner 10 is kept while the keeper follows the report channel 20.
        assertEquals(10L, r1.getLongValue("ownerid"));
        assertEquals(20L, r1.getLongValue("keeperid"));
        assertEquals(4033L, r1.getLongValue("locationid"));
        assertEquals(5, r1.getIntValue("qty"));
    }
}
