/*
 * Tests the channel inventory account list against one data set, DATA, of four account rows and
 * six serial records, opened through list with UI steps. Assertions read the runner's text lines
 * (sort order, row ids, filters, shown forms) and the JSON rows on the last line. They cover
 * sorting, the serial count and abnormal status of each row, the two hyperlink columns that open
 * serial records or a prefilled out- or in-bill, and a portal list plugin that limits rows to the
 * login channel or to the authorized channels.
 */
package kd.occ.ococic.formplugin.invacc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.occ.ococic.formplugin.Scenarios;

/** The channel inventory account list (ococic_channelinvacc) and its portal variant. */
class ChannelInvAccListTest {

    /**
     * Dimension fields shared by accounts 4001 to 4003 and every serial record; account 4004 and
     * the portal data lack them.
     */
    private static final String DIMS = "\"saleorgid\":1,\"ownertype\":\"ocdbd_channel\",\"ownerid\":10,\"keepertype\":\"ocdbd_channel\",\"keeperid\":10,"
            + "\"channelstockstatusid\":1042689155454212096,\"channelstocktypeid\":1042808009622820864";
    /**
     * Written into DATA in place of the text "ACC " including its trailing space, so the fields
     * join the JSON without a gap.
     */
    private static final String ACC = "\"materialid\":100,\"stockunitid\":1,\"baseunitid\":1,\"assistunitid\":2,\"assistqty\":1,";

    /** Account rows 4001 (stock 2 = 2 serials), 4002 (3 > 1), 4003 (lot L1: 0 < 2), 4004 (item without serials). */
    static final String DATA = ("""
        "bos_billtype":[{"id":1640631427215145984,"number":"ococic_out_sys003","enable":"1","status":"C"}],
        "ococic_channelinvacc":[
         {"id":4001,"channelid":10,"itemid":100,ACC DIMS,"channelstockid":11,"stockqty":2,"productdate":"2026-01-05","modifytime":"2026-03-01"},
         {"id":4002,"channelid":10,"itemid":100,ACC DIMS,"channelstockid":12,"stockqty":3,"exceptionhandling":"C","modifytime":"2026-03-03"},
         {"id":4003,"channelid":10,"itemid":100,ACC DIMS,"channelstockid":11,"lotnum":"L1","stockqty":0,"modifytime":"2026-03-02"},
         {"id":4004,"channelid":10,"itemid":200,"channelstockid":11,"stockqty":5,"exceptionhandling":"C","modifytime":"2026-02-01"}],
        "ococic_snmainfile":[
         {"id":4101,"itemid":100,"channelid":10,DIMS,"channelstockid":11,"productdate":"2026-01-05","snstatus":"2"},
         {"id":4102,"itemid":100,"channelid":10,DIMS,"channelstockid":11,"productdate":"2026-01-05","snstatus":"2"},
         {"id":4103,"itemid":100,"channelid":10,DIMS,"channelstockid":11,"productdate":"2026-01-05","snstatus":"3"},
         {"id":4104,"itemid":100,"channelid":10,DIMS,"channelstockid":12,"snstatus":"2"},
         {"id":4105,"itemid":100,"channelid":10,DIMS,"channelstockid":11,"lotnum":"L1","snstatus":"2"},
         {"id":4106,"itemid":100,"channelid":10,DIMS,"channelstockid":11,"lotnum":"L1","snstatus":"2"}]""")
            .replace("ACC ", ACC).replace("DIMS", DIMS);

    /**
     * Steps are spliced raw into a JSON array: an empty string gives no steps, and several steps
     * must already be comma-separated.
     */
    static String list(String steps) {
        return Scenarios.run("{\"data\":{" + DATA + "},\"list\":\"ococic_channelinvacc\",\"steps\":[" + steps + "]}");
    }

    /**
     * Last non-blank output line, which holds the list's rows as JSON.
     */
    static String last(String out) {
        String[] lines = out.trim().split("\n");
        return lines[lines.length - 1];
    }

    /**
     * First output line starting with start; when none does, the test fails with the whole output
     * as the message.
     */
    static String line(String out, String start) {
        return Arrays.stream(out.split("\n")).filter(l -> l.startsWith(start)).findFirst().orElseThrow(() -> new AssertionError(out));
    }

    @Test
    void newestChangeFirst() {
        String out = list("");
        // Sorted by modifytime descending: 4002 (03-03), 4003 (03-02), 4001 (03-01), 4004 (02-01).
        assertTrue(out.contains("order: modifytime desc,createtime desc"), out);
        assertTrue(out.contains("rows: [4002, 4003, 4001, 4004]"), out);
    }

    @Test
    void rowsShowSerialCountAbnormalStatusAndHandling() {
        String out = list("");
        // Rows of abnormal accounts get their handling recomputed even when loaded with another
        // value: 4002 was stored with C and shows A.
        JSONArray rows = JSON.parseArray(last(out));
        // 4002: stock 3, one serial in stock -> abnormal, insert
        assertRow(rows.getJSONObject(0), 4002, 1, "B", "A");
        // 4003: stock 0, two serials of lot L1 -> abnormal, delete
        assertRow(rows.getJSONObject(1), 4003, 2, "B", "B");
        // 4001: two serials in stock (the one out of stock not counted) -> normal, handling as loaded
        assertRow(rows.getJSONObject(2), 4001, 2, "A", null);
        // non-serial item untouched
        JSONObject plain = rows.getJSONObject(3);
        assertNull(plain.get("serialqty"), out);
        assertEquals("C", plain.getString("exceptionhandling"));
    }

    /**
     * Passing null for handling expects the field to be absent or null, as getString returns null
     * for a missing key.
     */
    private static void assertRow(JSONObject row, long id, int serials, String abnormal, String handling) {
        assertEquals(id, row.getLongValue("id"));
        assertEquals(serials, row.getIntValue("serialqty"), row.toString());
        assertEquals(abnormal, row.getString("abnormalstatus"));
        assertEquals(handling, row.getString("exceptionhandling"));
    }

    @Test
    void serialCountOpensTheMatchingSerialRecords() {
        // Row numbers are display positions after sorting: row 2 is account 4001 and row 1 is
        // account 4003.
        String out = list("{\"hyperlink\":\"serialqty\",\"row\":2},{\"hyperlink\":\"serialqty\",\"row\":1}");
        assertTrue(out.contains("show bos_list MainNewTabPage"), out);
        // Serial 4103 of account 4001 is left out because its status is 3.
        assertTrue(out.contains("list ococic_snmainfile rows: [4101, 4102]"), out);
        assertTrue(out.contains("list ococic_snmainfile rows: [4105, 4106]"), out);
        // Only the first filters line of the serial list is checked.
        assertTrue(line(out, "list ococic_snmainfile filters").contains("snstatus = 2"), out);
    }

    @Test
    void exceptionHandlingOpensPrefilledOutOrInBill() {
        // Rows 2, 0 and 1 are accounts 4001 (stock 2, two serials), 4002 (stock 3, one serial) and
        // 4003 (stock 0, two serials).
        String out = list("{\"hyperlink\":\"exceptionhandling\",\"row\":2},{\"hyperlink\":\"exceptionhandling\",\"row\":0},"
                + "{\"hyperlink\":\"exceptionhandling\",\"row\":1}");
        // equal counts (row 2) open nothing: only the two bills below are shown
        assertEquals(2, Arrays.stream(out.split("\n")).filter(l -> l.startsWith("show ")).count(), out);
        JSONObject outParams = params(line(out, "show ococic_channeloutbill Modal"));
        // The out-bill quantity is the surplus of account 4002: 3 - 1 = 2.
        assertEquals(2, outParams.getIntValue("quantity"));
        // the assist quantity is the same 2 pieces in boxes (12 a box), not the account's whole assist quantity
        assertEquals("0.1666666667", outParams.getString("auxquantity"), outParams.toString());
        // The only bill type in DATA.
        assertEquals(1640631427215145984L, outParams.getLongValue("billtypeid"));
        JSONObject inParams = params(line(out, "show ococic_channelinbill Modal"));
        // serial quantities are the difference too
        assertEquals(2, inParams.getIntValue("qty"));
        assertEquals(2, inParams.getIntValue("serialqty"));
        // carried on into the opened bills
        JSONObject outBill = open("ococic_channeloutbill", outParams);
        assertEquals("库存调减", outBill.getString("remark"));
        JSONObject o = outBill.getJSONArray("billentry").getJSONObject(0);
        assertEquals(2, o.getIntValue("quantity"));
        // Stock 12 is account 4002's channel stock.
        assertEquals(12L, o.getLongValue("stockid"));
        assertEquals(1L, o.getLongValue("snunit"));
        assertEquals(2, o.getIntValue("snquantity"));
        JSONObject inBill = open("ococic_channelinbill", inParams);
        assertEquals("库存入库", inBill.getString("comment"));
        JSONArray inRows = inBill.getJSONArray("billentry");
        assertEquals(1, inRows.size());
        JSONObject i = inRows.getJSONObject(0);
        // Lot L1 and warehouse 11 are account 4003's lot and channel stock.
        assertEquals("L1", i.getString("lotnumber"));
        assertEquals(2, i.getIntValue("qty"));
        assertEquals(11L, i.getLongValue("warehouse"));
        assertEquals(1L, i.getLongValue("serialunit"), inBill.toString());
        assertEquals(2, i.getIntValue("serialqty"));
    }

    private static JSONObject params(String showLine) {
        // Takes the JSON from the first opening brace of the show line to its end.
        return JSON.parseObject(showLine.substring(showLine.indexOf('{')));
    }

    private static JSONObject open(String form, JSONObject params) {
        // Uses the same DATA, so the form sees the same accounts and bill type as the list did.
        String out = Scenarios.run("{\"data\":{" + DATA + "},\"form\":\"" + form + "\",\"params\":" + params + "}");
        return JSON.parseObject(last(out));
    }

    @Test
    void portalListShowsLoginChannelUntilASearchNamesAChannel() {
        // Accounts sit on channels 10, 20 and 2010; the steps search by item, by an empty channel
        // value, by channel 20 and then with no search at all.
        String out = Scenarios.run("""
            {"data":{"ococic_channelinvacc":[{"id":4001,"channelid":10,"itemid":200},{"id":4005,"channelid":20,"itemid":200},
             {"id":4006,"channelid":2010,"itemid":200}]},
            "list":"ococic_channelinvacc","plugin":"kd.occ.ococic.formplugin.invacc.ChannelInvAccB2bList",
            "steps":[{"search":{"itemid.number":["I200"]}},{"search":{"channelid.number":[]}},{"search":{"channelid.number":["20"]}},{"search":{}}]}""");
        // Five rows lines are expected: one when the list opens and one after each of the four
        // searches.
        String[] rows = Arrays.stream(out.split("\n")).filter(l -> l.startsWith("list ococic_channelinvacc rows")).toArray(String[]::new);
        // open, an item search and an empty channel value: login channel 10 only
        assertTrue(rows[0].endsWith("[4001]") && rows[1].endsWith("[4001]") && rows[2].endsWith("[]"), out);
        // a channel named: all authorized channels (10, 20) from then on
        assertTrue(out.contains("channelid in [10, 20]"), out);
        // Channel 2010 is not authorized, so account 4006 never shows; once a channel was named,
        // clearing the search shows both authorized channels.
        assertTrue(rows[3].endsWith("[4005]") && rows[4].endsWith("[4001, 4005]"), out);
    }

    @Test
    void portalFilterPanelOffersAuthorizedChannelsDefaultLogin() {
        // Opens the picker of the channel filter field with only the master data loaded.
        String out = Scenarios.run("""
            {"list":"ococic_channelinvacc","plugin":"kd.occ.ococic.formplugin.invacc.ChannelInvAccB2bList","steps":[{"f7":"channelid.number"}]}""");
        // The filter defaults to the login channel 10 while its items and the picker filter both
        // cover the authorized channels 10 and 20.
        assertTrue(out.contains("filter channelid.number default 10"), out);
        assertTrue(out.contains("filter channelid.number items: [10 North store, 20 South store]"), out);
        assertTrue(out.contains("filter F7 channelid.number filters: [id in [10, 20]]"), out);
    }
}
