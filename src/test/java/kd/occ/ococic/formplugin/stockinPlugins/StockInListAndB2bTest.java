/*
 * Runs scenarios through Scenarios.run for three things: the in-bill form under the
 * StockInBillB2bEdit plugin, the in-list entry form with its plugins, and the in-bill and in-list
 * list views. The returned log is checked with substring and absence asserts. B2B tests start from
 * the open prefix B2B, in-list tests go through inList with a plugin array, and list tests seed
 * BILLS through list. They drive selection, operations, answers and child forms. No state is
 * shared between tests beyond these string constants.
 */
package kd.occ.ococic.formplugin.stockinPlugins;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.occ.ococic.formplugin.Scenarios;

/** The B2B in-bill, the in-list forms and the in-bill lists, through the runner. */
class StockInListAndB2bTest {

    /**
     * Every fragment must appear verbatim, with the same key order and spacing as the runner's
     * output.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + "\n--- in ---\n" + out);
        }
    }

    /**
     * The steps array is left open. Callers append steps and close it with "]}", so a test with no
     * steps appends just "]}".
     */
    private static final String B2B = "{\"form\":\"ococic_channelinbill\",\"plugin\":\"kd.occ.ococic.formplugin.stockinPlugins.StockInBillB2bEdit\",\"steps\":[";

    @Test
    void newB2bBillTakesLoginChannelAndSupplyRelation() {
        // With no steps, the B2B bill takes in-channel 10, supply relation 1001 with supply
        // channel 20 and sale org 1, and bill type id 1640633200499768320 in billtypedata.
        has(Scenarios.run(B2B + "]}"), "\"inchannelid\":10,\"billentry\":[],\"supplychannelid\":20,\"saleorg\":1,\"org\":1,"
                + "\"settlecurrencyid\":1,\"intype\":\"1\",\"billtypedata\":1640633200499768320,\"supplierid\":1001}");
    }

    @Test
    void clearingTheSupplyRelationClearsSaleOrgAndSupplyChannel() {
        // Clearing supplierid drops supplychannelid and saleorg from the header. In-channel, org,
        // currency, intype and billtypedata stay.
        has(Scenarios.run(B2B + "{\"set\":\"supplierid\",\"value\":null}]}"), "\"inchannelid\":10,\"billentry\":[],\"org\":1,"
                + "\"settlecurrencyid\":1,\"intype\":\"1\",\"billtypedata\":1640633200499768320}");
    }

    @Test
    void billTypeDataSetsTheBillType() {
        has(Scenarios.run(B2B + "{\"set\":\"billtypedata\",\"value\":1005}]}"), "\"billtypeid\":1005,");
    }

    @Test
    void storedB2bBillAndItsPickers() {
        // Opens stored bill 1001 through the B2B plugin. The supplier picker is limited to order
        // channel 10, and row 1's location picker follows its warehouse 11. The stored bill type
        // shows up in billtypedata.
        String out = Scenarios.run("""
                {"data":{"ococic_channelinbill":[{"id":1001,"billno":"IN1001","billstatus":"A","billtypeid":1640633200499768320,"inchannelid":10,
                 "billentry":[{"id":1001,"itemid":200,"warehouse":12},{"id":1002,"itemid":100,"warehouse":11}]}]},
                 "form":"ococic_channelinbill","plugin":"kd.occ.ococic.formplugin.stockinPlugins.StockInBillB2bEdit","status":"EDIT","pk":1001,
                 "steps":[{"f7":"supplierid"},{"f7":"billtypedata"},{"f7":"itemid","row":0},{"f7":"locationid","row":1},{"f7":"locationid","row":0},
                 {"set":"supplierid","value":1001}]}""");
        has(out, "enable org = false\nenable settlecurrencyid = false", "F7 supplierid filters: [enable = 1 AND orderchannel = 10]",
                "F7 billtypedata filters: [enable = 1 AND status = C]", "F7 itemid filters: [enable = 1 AND status = C AND itemtypeid != 1001]",
                "F7 locationid filters: [warehouseid = 11]", "\"billtypedata\":1640633200499768320",
                // after opening, a supplier change still sets the sale org and supply channel
                "\"supplychannelid\":20");
    }

    /**
     * Seeds material 1001 with isuseauxpty set. Splices plugins, a comma-joined list of quoted
     * class names, into the plugin array.
     */
    private static String inList(String plugins, String steps) {
        return Scenarios.run("{\"data\":{\"bd_material\":[{\"id\":1001,\"number\":\"M1001\",\"isuseauxpty\":true}]},"
                + "\"form\":\"ococic_channelinlist\",\"plugin\":[" + plugins + "],\"steps\":[" + steps + "]}");
    }

    /**
     * Kept quoted so it can be the whole plugin array or be joined with another quoted name.
     */
    private static final String EDIT = "\"kd.occ.ococic.formplugin.stockinPlugins.ChannelInListEdit\"";

    @Test
    void itemSwitchesLotAndSerialFields() {
        // Item 100 makes the serial number required and editable. Item 200 makes the lot and its
        // dates required and editable, and the serial number stops being required. Clearing the
        // item turns the lot fields off again.
        has(inList(EDIT, "{\"set\":\"inchannelid\",\"value\":10},{\"set\":\"itemid\",\"value\":100},{\"set\":\"itemid\",\"value\":200},{\"set\":\"itemid\",\"value\":null}"),
                "mustinput serialnumber = true\nenable serialnumber = true\nenable auxsno = true",
                "mustinput lotnumber = true\nenable lotnumber = true\nenable producedate = true\nenable expirydate = true\nmustinput serialnumber = false",
                "mustinput lotnumber = false\nenable lotnumber = false\nenable producedate = false\nenable expirydate = false");
    }

    @Test
    void materialSwitchesTheAuxProperty() {
        // Material 1001 makes the aux property required and editable. Switching to material 100
        // turns it off.
        String out = inList(EDIT, "{\"set\":\"materialid\",\"value\":1001},{\"set\":\"auxptyid\",\"value\":3001},{\"set\":\"materialid\",\"value\":100}");
        has(out, "mustinput auxptyid = true\nenable auxptyid = true\nmustinput auxptyid = false\nenable auxptyid = false");
        // the old auxiliary property does not stay with a material that has none
        assertFalse(out.contains("\"auxptyid\""), out);
    }

    @Test
    void quantityOrUnitGivesTheBaseQuantity() {
        // With unit 2 and qty 2 but no base unit, baseqty stays "0".
        String steps = "{\"set\":\"inchannelid\",\"value\":10},{\"set\":\"itemid\",\"value\":100},{\"set\":\"materialid\",\"value\":100},"
                + "{\"set\":\"unitid\",\"value\":2},{\"set\":\"qty\",\"value\":2}";
        has(inList(EDIT, steps), "\"baseqty\":\"0\",\"qty\":\"2\"");
        // Once base unit 1 is set, qty 3 in unit 1 gives baseqty 3, a one-to-one conversion.
        has(inList(EDIT, steps + ",{\"set\":\"baseunitid\",\"value\":1},{\"set\":\"qty\",\"value\":3},{\"set\":\"unitid\",\"value\":1}"),
                "\"baseqty\":\"3\"");
    }

    @Test
    void importConvertsQuantityToBaseQuantity() {
        // Imports qty 2 in BOX with base unit PCS for material M100. PCS resolves to base unit 1,
        // and baseqty 24 means each BOX counts as 12 PCS.
        has(inList(EDIT, "{\"import\":{\"billno\":\"L1\",\"inchannelid\":{\"number\":\"C10\"},\"qty\":2,\"unitid\":{\"number\":\"BOX\"},"
                + "\"baseunitid\":{\"number\":\"PCS\"},\"materialid\":{\"number\":\"M100\"}}}"), "\"baseunitid\":1,\"baseqty\":\"24\"");
    }

    @Test
    void pickersNeedTheChannelAndTheItem() {
        // The item picker is cancelled before an in-channel is set, and the unit picker before an
        // item is set. Once both are set, the unit picker offers units 1 and 2.
        String out = inList(EDIT, "{\"f7\":\"itemid\"},{\"f7\":\"inchannelid\"},{\"set\":\"inchannelid\",\"value\":10},{\"f7\":\"unitid\"},"
                + "{\"f7\":\"itemid\"},{\"set\":\"itemid\",\"value\":100},{\"set\":\"baseunitid\",\"value\":1},{\"set\":\"materialid\",\"value\":100},{\"f7\":\"unitid\"}");
        has(out, "message: 请先选择入库渠道\nF7 itemid cancelled", "F7 inchannelid filters: [id in [10, 20]]", "tip: 请先选择商品。\nF7 unitid cancelled",
                "F7 itemid filters: [enable = 1 AND status = C AND itemtypeid != 1001]", "F7 unitid filters: [id in [1, 2]]");
    }

    @Test
    void b2bInListGetsTheLoginChannel() {
        // Running ChannelInListB2bEdit after ChannelInListEdit fills in-channel 10 without any
        // steps.
        has(inList(EDIT + ",\"kd.occ.ococic.formplugin.stockinPlugins.ChannelInListB2bEdit\"", ""), "\"inchannelid\":10");
    }

    /**
     * Three in-bills for channel 10. 1001 has billstatus A, serial item 100, serialqty 2, and
     * serials SN1001 and SN1002. 1002 has billstatus C and a delivery-record row. 1003 has
     * billstatus C and no source. The track for main file 1001 names IN0999. The one for 1002
     * names IN1001 itself.
     */
    private static final String BILLS = """
            {"ococic_channelinbill":[
             {"id":1001,"billno":"IN1001","billstatus":"A","inchannelid":10,"billentry":[{"id":1001,"itemid":100,"serialqty":2,"subentryentity":[{"id":1001,"serialnumber":"SN1001"},{"id":1002,"serialnumber":"SN1002"}]}]},
             {"id":1002,"billno":"IN1002","billstatus":"C","inchannelid":10,"billentry":[{"id":1003,"itemid":200,"srcbillentity":"ocbsoc_delivery_record"}]},
             {"id":1003,"billno":"IN1003","billstatus":"C","inchannelid":10,"billentry":[{"id":1004,"itemid":200}]}],
             "ococic_snmovetrack":[{"id":1001,"snmainfileid":1001,"billentityid":"ococic_channelinbill","billno":"IN0999"},
              {"id":1002,"snmainfileid":1002,"billentityid":"ococic_channelinbill","billno":"IN1001"}]}""";

    private static String list(String steps) {
        return Scenarios.run("{\"data\":" + BILLS + ",\"list\":\"ococic_channelinbill\",\"steps\":[" + steps + "]}");
    }

    @Test
    void submitFromTheListAsksAboutOnWaySerials() {
        // List rows 2 and 1 are bills 1001 and 1002. Only SN1001 is asked about; SN1002, whose
        // track names IN1001, is not listed. No cancels the submit and Yes submits both bills.
        has(list("{\"select\":[2,1]},{\"operate\":\"submit\"},{\"answer\":\"No\"},{\"operate\":\"submit\"},{\"answer\":\"Yes\"}"),
                "confirm submit_checkserialnumber: SN1001\n序列号，在入库渠道是已发出的在途状态，请确认是否重新入库？\noperation submit cancelled\n"
                        + "confirm submit_checkserialnumber: SN1001\n序列号，在入库渠道是已发出的在途状态，请确认是否重新入库？\noperation submit cancelled\n"
                        + "operate submit ococic_channelinbill [1001, 1002]: success\nsuccess: 提交成功。");
    }

    @Test
    void unauditFromTheListDeletesDeliveryRecordBills() {
        // Rows 0 and 1 are bills 1003 and 1002. Both are unaudited, and only 1002, whose row comes
        // from a delivery record, is then deleted.
        has(list("{\"select\":[0,1]},{\"operate\":\"unaudit\"}"),
                "operate unaudit ococic_channelinbill [1003, 1002]: success\noperate delete ococic_channelinbill [1002]: success");
    }

    @Test
    void doubleClickOpensTheBillAndClosingItKeepsTheSerialSearch() {
        // once the opened bill has closed, the list reapplies its cached search, even after a new query
        String out = list("{\"itemclick\":\"batchquerysn\"},{\"child\":[{\"set\":\"sninput\",\"value\":\"SN1001\"},{\"click\":\"btnok\"}]},"
                + "{\"dblclick\":0},{\"child\":[{\"close\":true}]},"
                + "{\"itemclick\":\"batchquerysn\"},{\"child\":[{\"set\":\"sninput\",\"value\":\"SN1002\"},{\"click\":\"btnok\"}]}");
        // Double-click runs modify and shows bill 1001 in EDIT. The final list filter still holds
        // SN1001 from the first batch query, although the second query returned SN1002.
        has(out, "operate modify ococic_channelinbill [1001]: success\nshow ococic_channelinbill EDIT pk 1001",
                "return to parent: [\"SN1002\"]\nclose ococic_batchquerysn\nlist ococic_channelinbill filters: "
                        + "[billentry.serialqty > 0 AND billentry.subentryentity.serialnumber in [SN1001]]");
    }

    @Test
    void inListShowsOnlyAuthorizedChannels() {
        // Seeds in-list rows for channels 10 and 1010. The filter keeps channels 10 and 20, so
        // only row 1001 is shown.
        has(Scenarios.run("{\"data\":{\"ococic_channelinlist\":[{\"id\":1001,\"billno\":\"L1\",\"inchannelid\":10},{\"id\":1002,\"billno\":\"L2\",\"inchannelid\":1010}]},"
                + "\"list\":\"ococic_channelinlist\",\"steps\":[]}"), "filters: [inchannelid in [10, 20]]", "rows: [1001]\n");
    }
}
