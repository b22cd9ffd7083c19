/*
 * Drives the channel in-bill edit form through Scenarios.run and checks the returned text for
 * expected fragments. Each test builds a scenario of seed data, the form key ococic_channelinbill,
 * an optional status and pk, and a list of steps such as addrow, set, click, f7, operate, answer,
 * child and import. The runner returns a log of messages, enable switches, F7 filters and the
 * bill's data as JSON. has then asserts that every expected fragment appears in that log. Tests
 * share only the TWO_ROWS step string and the STORED seed data.
 */
package kd.occ.ococic.formplugin.stockinPlugins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.occ.ococic.formplugin.Scenarios;

/** The jobs of the channel in-stock bill's edit form (StockInBillEdit), through the runner. */
class StockInBillEditTest {

    /**
     * Adds two bill rows and sets row 0 to item 200 and row 1 to item 100. Tests append more steps
     * after it with a leading comma, so it must stay a comma-joined list without brackets. Other
     * tests show that item 100 takes serial numbers and a serial unit and item 200 does not.
     */
    private static final String TWO_ROWS = """
            {"addrow":"billentry"},{"addrow":"billentry"},{"set":"itemid","row":0,"value":200},{"set":"itemid","row":1,"value":100}""";

    /**
     * Uses an empty seed object, so only the runner's own data backs the steps.
     */
    private static String run(String steps) {
        return run("{}", steps);
    }

    /**
     * Splices data and steps into the scenario JSON as raw text with no escaping. data must be a
     * JSON object, and steps a comma-joined list of step objects, which may be empty.
     */
    private static String run(String data, String steps) {
        return Scenarios.run("{\"data\":" + data + ",\"form\":\"ococic_channelinbill\",\"steps\":[" + steps + "]}");
    }

    /**
     * Fragments are matched as plain substrings, so key order and spacing in expected JSON must
     * match the runner's output exactly. A failure message shows the missing fragment followed by
     * the whole output.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + "\n--- in ---\n" + out);
        }
    }

    @Test
    void newBillTakesTheAuthorizedChannelAndItsDefaults() {
        // Seeds a parameter row for the bill type with indirection "2" and runs no steps. The
        // expected header carries channel 10, org and sale org 1, currency 1 and inway "2", the
        // same value as the seeded indirection.
        has(run("{\"ococic_inbill_parm\":[{\"id\":1640633200499768320,\"indirection\":\"2\"}]}", ""),
                "enable settlecurrencyid = false",
                "\"inchannelid\":10,\"billentry\":[],\"saleorg\":1,\"org\":1,\"settlecurrencyid\":1,\"intype\":\"1\",\"inway\":\"2\"");
    }

    @Test
    void changingOrClearingTheInChannelRefreshesTheHeader() {
        // Clearing the in-channel after two item rows exist must empty billentry and reset sumqty
        // to "0". Only status, bill type and intype are left in the header.
        String out = run(TWO_ROWS + ",{\"set\":\"inchannelid\",\"value\":null}");
        has(out, "{\"billstatus\":\"A\",\"billtypeid\":1640633200499768320,\"billentry\":[],\"intype\":\"1\",\"sumqty\":\"0\"}");
    }

    @Test
    void billFromTheInventoryAccountIsPrefilled() {
        // Passes isfromchannelinvacc with header and row values as form params and runs no steps.
        // The expected output copies the row values into billentry seq 1, with quantities as
        // strings. It also sets sumqty to the passed 5 and adds a fixed comment.
        String out = Scenarios.run("""
                {"form":"ococic_channelinbill","params":{"isfromchannelinvacc":true,"inchannelid":10,"billtypeid":1640633200499768320,
                 "org":1,"settlecurrencyid":1,"saleorg":1,"sumqty":5,"itemid":200,"materialid":200,"unitid":1,"lotnumber":"LOT1",
                 "producedate":"2024-01-01 00:00:00","qty":5,"baseunitid":1,"baseqty":5,"warehouse":11,"locationid":112,
                 "stockstatus":1001,"ownertype":"ocdbd_channel","ownerid":10},"steps":[]}""");
        has(out, "\"billentry\":[{\"seq\":1,\"itemid\":200,\"materialid\":200,\"unitid\":1,\"lotnumber\":\"LOT1\","
                + "\"producedate\":\"2024-01-01 00:00:00\",\"qty\":\"5\",\"baseunitid\":1,\"baseqty\":\"5\",\"warehouse\":11,"
                + "\"locationid\":112,\"stockstatus\":1001,\"ownertype\":\"ocdbd_channel\",\"ownerid\":10",
                "\"comment\":\"库存入库\",\"sumqty\":\"5\"");
    }

    @Test
    void storedBillLocksItsCurrencyBillTypeAndPerRowFields() {
        // Opens stored bill 1001 in EDIT status with billstatus C. Material 1001 is seeded with
        // isuseauxpty, yet the aux property is locked in both rows, whose items are 100 and 200.
        // Row 0 is in warehouse 12, which the warehouse test shows has its location field locked.
        String out = Scenarios.run("""
                {"data":{"bd_material":[{"id":1001,"number":"M1001","isuseauxpty":true}],
                 "ococic_channelinbill":[{"id":1001,"billno":"IN1001","billstatus":"C","billtypeid":1640633200499768320,"inchannelid":10,
                 "billentry":[{"id":1001,"itemid":100,"warehouse":12},{"id":1002,"itemid":200,"warehouse":11}]}],
                 "ocdbd_iteminfo":[]},
                 "form":"ococic_channelinbill","status":"EDIT","pk":1001,"steps":[]}""");
        has(out, "enable settlecurrencyid = false\nenable billtypeid = false\nenable auxptyid row 0 = false\n"
                + "enable auxptyid row 1 = false\nenable locationid row 0 = false\n");
    }

    @Test
    void newRowNeedsAnInChannelThenGetsOwnerWarehouseAndStockDefaults() {
        // The first row is added with no in-channel and is refused: two messages, then the
        // cancelled newentry. Channel 10 is then set and two rows are added. Row 1 gets its owner
        // and keeper fields locked. Its data, seq 2, defaults owner and keeper to channel 10,
        // warehouse 11, location 111, and stock status and type 1001.
        String out = run("{\"set\":\"inchannelid\",\"value\":null},{\"addrow\":\"billentry\"},{\"set\":\"inchannelid\",\"value\":10},"
                + "{\"addrow\":\"billentry\"},{\"addrow\":\"billentry\"}");
        has(out, "message: 请先选择入库渠道\nmessage: 请先维护销售组织。\noperation newentry cancelled",
                "enable ownertype row 1 = false\nenable ownerid row 1 = false\nenable keepertype row 1 = false\nenable keeperid row 1 = false",
                "{\"seq\":2,\"ownertype\":\"ocdbd_channel\",\"ownerid\":10,\"keepertype\":\"ocdbd_channel\",\"keeperid\":10,"
                        + "\"warehouse\":11,\"locationid\":111,\"stockstatus\":1001,\"stocktype\":1001");
    }

    @Test
    void itemFillsUnitsMaterialAndSerialUnit() {
        String out = run(TWO_ROWS);
        // Setting items 200 and 100 fills material, units and zero quantities, and locks row 1's
        // material, aux property and units. Only item 100 gets serialunit 1. Only item 200 gets an
        // empty lotnumber.
        has(out, "enable materialid row 1 = false\nenable auxptyid row 1 = false\nenable baseunitid row 1 = false\nenable assistunitid row 1 = false",
                "\"itemid\":200,\"subentryentity\":[],\"materialid\":200,\"unitid\":1,\"baseunitid\":1,\"assistunitid\":2,\"qty\":\"0\","
                        + "\"baseqty\":\"0\",\"assistqty\":\"0\",\"serialqty\":\"0\",\"lotnumber\":\"\"}",
                "\"itemid\":100,\"subentryentity\":[],\"materialid\":100,\"unitid\":1,\"baseunitid\":1,\"assistunitid\":2,\"qty\":\"0\","
                        + "\"baseqty\":\"0\",\"assistqty\":\"0\",\"serialunit\":1,\"serialqty\":\"0\"");
    }

    @Test
    void quantityAndUnitGiveBaseAssistSerialQtyAndTheTotal() {
        // Setting qty on row 0 before it has an item gives a message. Then items 100 and 200 are
        // set, qty 24 and 2, and unit 2 on row 1.
        String out = run("{\"addrow\":\"billentry\"},{\"set\":\"qty\",\"row\":0,\"value\":3},{\"addrow\":\"billentry\"},"
                + "{\"set\":\"itemid\",\"row\":0,\"value\":100},{\"set\":\"itemid\",\"row\":1,\"value\":200},"
                + "{\"set\":\"qty\",\"row\":0,\"value\":24},{\"set\":\"qty\",\"row\":1,\"value\":2},{\"set\":\"unitid\",\"row\":1,\"value\":2}");
        // The values imply unit 2 holds 12 base units. Row 1's qty 2 in unit 2 gives baseqty 24,
        // and assist unit 2 turns row 0's 24 base units into assistqty 2. Only serial item 100
        // copies baseqty into serialqty. sumqty is 24 + 2 = 26, a sum of qty and not of baseqty,
        // which would be 48.
        has(out, "message: 请先选择商品\n",
                "\"qty\":\"24\",\"itemid\":100,", "\"baseqty\":\"24\",\"assistqty\":\"2\",\"serialunit\":1,\"serialqty\":\"24\"",
                "\"qty\":\"2\",\"baseqty\":\"24\",\"assistqty\":\"2\",\"serialqty\":\"0\"", "\"sumqty\":\"26\"");
        // A qty of 1000000000000 on item 100 gives the precision message and leaves baseqty and
        // assistqty at "0".
        has(run("{\"addrow\":\"billentry\"},{\"set\":\"itemid\",\"row\":0,\"value\":100},{\"set\":\"qty\",\"row\":0,\"value\":1000000000000}"),
                "message: 数量超出精度限制，请确认\n", "\"baseqty\":\"0\",\"assistqty\":\"0\"");
    }

    @Test
    void warehouseClearsTheLocationAndFillsItsDefault() {
        // Row 0, item 200, moves to warehouse 12 and then 11. Row 1, item 100, moves to warehouse
        // 12.
        String out = run(TWO_ROWS + ",{\"set\":\"warehouse\",\"row\":0,\"value\":12},{\"set\":\"warehouse\",\"row\":0,\"value\":11},"
                + "{\"set\":\"warehouse\",\"row\":1,\"value\":12}");
        // Warehouse 12 locks the location field and warehouse 11 unlocks it. Moving back to 11
        // fills location 111. Row 1 in warehouse 12 shows no locationid at all.
        has(out, "enable locationid row 0 = false\nenable locationid row 0 = true\nenable locationid row 1 = false\n",
                "\"itemid\":200,\"subentryentity\":[],\"materialid\":200,", "\"warehouse\":11,\"locationid\":111,\"stockstatus\":1001,\"stocktype\":1001,\"itemid\":200",
                "\"keeperid\":10,\"warehouse\":12,\"stockstatus\":1001,\"stocktype\":1001,\"itemid\":100");
    }

    @Test
    void lotPickedOrTypedFillsLotIdAndDates() {
        // Seeds three lots of item 200: LOT1 is enabled with dates, LOT2 is disabled, and LOT3 is
        // enabled without dates. Row 0 types LOT1. Row 1 opens the lot picker, picks id 1003, and
        // then types LOT2.
        String out = run("""
                {"ococic_lot":[{"id":1001,"number":"LOT1","itemid":200,"enable":"1","ococic_lotdate":[{"id":1001,"productdate":"2024-01-01","expiredate":"2025-01-01"}]},
                 {"id":1002,"number":"LOT2","itemid":200,"enable":"0"},{"id":1003,"number":"LOT3","itemid":200,"enable":"1"}]}""",
                "{\"addrow\":\"billentry\"},{\"addrow\":\"billentry\"},{\"set\":\"itemid\",\"row\":0,\"value\":200},{\"set\":\"itemid\",\"row\":1,\"value\":200},"
                        + "{\"set\":\"lotnumber\",\"row\":0,\"value\":\"LOT1\"},{\"click\":\"lotnumber\",\"row\":1},"
                        + "{\"set\":\"lotnumberid\",\"row\":1,\"value\":1003},{\"set\":\"lotnumber\",\"row\":1,\"value\":\"LOT2\"}");
        // The picker offers only the enabled lots 1001 and 1003. Typing the disabled LOT2 gives a
        // message naming item I200 and the lot. Typing LOT1 fills its id, and its dates become
        // date-times at midnight.
        has(out, "F7 lotnumberid filters: [id in [1001, 1003]]",
                "message: 商品I200的批号LOT2被禁用，请先启用此批号",
                "\"lotnumberid\":1001,\"lotnumber\":\"LOT1\",\"producedate\":\"2024-01-01 00:00:00\",\"expirydate\":\"2025-01-01 00:00:00\"");
    }

    @Test
    void serialPickedFromOnWayUnlockedSerialsOrTyped() {
        // Both sub-rows are under row 1, whose item 100 takes serials. A typed " SN9 " is stored
        // trimmed with no serialid. Picking id 1001 fills the number SN1001.
        String out = run(TWO_ROWS + ",{\"addrow\":\"subentryentity\",\"parentrow\":1},{\"addrow\":\"subentryentity\",\"parentrow\":1},"
                + "{\"set\":\"serialnumber\",\"row\":0,\"parentrow\":1,\"value\":\" SN9 \"},{\"click\":\"serialnumber\",\"row\":1,\"parentrow\":1},"
                + "{\"set\":\"serialid\",\"row\":1,\"parentrow\":1,\"value\":1001}");
        // The serial picker is limited to ids 1001 and 1002.
        has(out, "F7 serialid filters: [id in [1001, 1002]]",
                "\"subentryentity\":[{\"seq\":1,\"serialnumber\":\"SN9\"},{\"seq\":2,\"serialid\":1001,\"serialnumber\":\"SN1001\"}]");
    }

    @Test
    void scannedSerialsMergeIntoTheMatchingRowOrAreRefused() {
        // Scans SN1002, the unknown SN1003, SN1002 again with spaces, and SN1001.
        String out = run(TWO_ROWS + ",{\"set\":\"sninput\",\"value\":\"SN1002\"},{\"set\":\"sninput\",\"value\":\"SN1003\"},"
                + "{\"set\":\"sninput\",\"value\":\" SN1002 \"},{\"set\":\"sninput\",\"value\":\"SN1001\"}");
        // SN1003 is refused with a tip. The repeated SN1002 adds no third sub-row. Both known
        // serials land under item 100 with their ids. The row's qty follows the serial count: 2
        // base units, and assistqty 2/12 shown as 0.1666666667. sninput is cleared afterwards.
        has(out, "tip: 序列号:[SN1003]不存在或者非“在途、渠道出库、退货出库”状态。",
                "\"itemid\":100,\"subentryentity\":[{\"seq\":1,\"serialnumber\":\"SN1002\",\"serialid\":1002},"
                        + "{\"seq\":2,\"serialnumber\":\"SN1001\",\"serialid\":1001}],",
                "\"qty\":\"2\",\"baseqty\":\"2\",\"assistqty\":\"0.1666666667\",\"serialunit\":1,\"serialqty\":\"2\"", "\"sumqty\":\"2\",\"sninput\":\"\"");
        // Once row 1 has a source code, scanning SN1001 is refused with a tip for the second row.
        out = run(TWO_ROWS + ",{\"set\":\"sourcecode\",\"row\":1,\"value\":\"SRC1\"},{\"set\":\"sninput\",\"value\":\"SN1001\"}");
        has(out, "tip: 第2行分录，序列号数量已超商品数量！");
        // SN1002 matches row 1, SN1004 the sourced row 2 in warehouse 12: the batch is refused whole
        out = run("""
                {"ococic_snmainfile":[{"id":1004,"number":"SN1004","channelid":10,"itemid":100,"snstatus":"1","lockstatus":"0","lotnum":"",
                 "channelstockid":12,"channelstockstatusid":1001,"channelstocktypeid":1001,"ownertype":"ocdbd_channel","ownerid":10,
                 "keepertype":"ocdbd_channel","keeperid":10}]}""", """
                {"addrow":"billentry"},{"addrow":"billentry"},{"set":"itemid","row":0,"value":100},{"set":"itemid","row":1,"value":100},
                {"set":"warehouse","row":1,"value":12},{"set":"sourcecode","row":1,"value":"SRC1"},{"click":"snbatchinput"},
                {"child":[{"set":"sninput","value":"SN1002 SN1004"},{"click":"btnok"}]}""");
        // The first row, item 100 in warehouse 11 with location 111, still has no sub-rows, so
        // SN1002 was not added either.
        has(out, "tip: 第2行分录，序列号数量已超商品数量！", "\"warehouse\":11,\"locationid\":111,\"stockstatus\":1001,\"stocktype\":1001,"
                + "\"itemid\":100,\"subentryentity\":[],");
        // the batch popup splits its text and drops empty pieces
        out = run(TWO_ROWS + ",{\"click\":\"snbatchinput\"},{\"child\":[{\"set\":\"sninput\",\"value\":\"SN1002\\n\\nSN9\"},{\"click\":\"btnok\"}]}");
        // The popup hands both non-empty pieces back to the parent. SN1002 is merged with its id,
        // but SN9 is not added to the row.
        has(out, "return to parent: [\"SN1002\",\"SN9\"]",
                "\"itemid\":100,\"subentryentity\":[{\"seq\":1,\"serialnumber\":\"SN1002\",\"serialid\":1002}],");
    }

    @Test
    void serialSubRowsOnlyUnderASerialItem() {
        // Adds serial sub-rows in four cases: with no bill row, under a row with no item, under
        // item 200, and under item 100.
        String out = run("{\"addrow\":\"subentryentity\"},{\"addrow\":\"billentry\"},{\"addrow\":\"subentryentity\",\"parentrow\":0},"
                + "{\"set\":\"itemid\",\"row\":0,\"value\":200},{\"addrow\":\"subentryentity\",\"parentrow\":0},"
                + "{\"addrow\":\"billentry\"},{\"set\":\"itemid\",\"row\":1,\"value\":100},{\"addrow\":\"subentryentity\",\"parentrow\":1}");
        // The first three attempts are cancelled, each after its own message. Only item 100 ends
        // with a sub-row.
        has(out, "message: 请先添加分录！\noperation newsubentry cancelled", "message: 请先选择商品。\noperation newsubentry cancelled",
                "message: 商品未启用序列号管理，不允许录入序列号。\noperation newsubentry cancelled",
                "\"itemid\":100,\"subentryentity\":[{\"seq\":1}]");
    }

    /**
     * Draft bill 1001 (billstatus A). Its row 1001 has srcbillentity ocbsoc_delivery_record and
     * holds serials SN1001 and SN1002. The move-track rows tie serial main files 1001 and 1002 to
     * other in-bills, IN0999 and IN0998.
     */
    private static final String STORED = """
            {"ococic_channelinbill":[{"id":1001,"billno":"IN1001","billstatus":"A","billtypeid":1640633200499768320,"inchannelid":10,"saleorg":1,
              "billentry":[{"id":1001,"itemid":100,"warehouse":12,"srcbillentity":"ocbsoc_delivery_record","subentryentity":[
                {"id":1001,"serialnumber":"SN1001"},{"id":1002,"serialnumber":"SN1002"}]},{"id":1002,"itemid":200,"warehouse":11}]}],
             "ococic_snmovetrack":[{"id":1001,"snmainfileid":1001,"billentityid":"ococic_channelinbill","billno":"IN0999"},
              {"id":1002,"snmainfileid":1002,"billentityid":"ococic_channelinbill","billno":"IN0998"}]}""";

    @Test
    void saveAndSubmitAskAboutOnWaySerials() {
        // Save asks about both serials and is answered No, which cancels it. Submit asks the same
        // and is answered Yes, so it runs.
        String out = Scenarios.run("{\"data\":" + STORED + ",\"form\":\"ococic_channelinbill\",\"status\":\"EDIT\",\"pk\":1001,"
                + "\"steps\":[{\"operate\":\"save\"},{\"answer\":\"No\"},{\"operate\":\"submit\"},{\"answer\":\"Yes\"}]}");
        // The confirm id differs by operation: save_checkserialnumber versus
        // submit_checkserialnumber. The serial numbers are joined with \r\n before the message.
        // Only the second operation reaches the success line.
        has(out, "confirm save_checkserialnumber: SN1001\r\nSN1002\n序列号，在入库渠道是已发出的在途状态，请确认是否重新入库？\noperation save cancelled\n"
                + "confirm submit_checkserialnumber: SN1001\r\nSN1002\n序列号，在入库渠道是已发出的在途状态，请确认是否重新入库？\noperation submit cancelled\n"
                + "operate submit ococic_channelinbill [1001]: success\nsuccess: 提交成功。\n");
    }

    @Test
    void unauditOfADeliveryRecordBillDeletesAndClosesIt() {
        // Unaudit is followed by a delete of the same bill and then by closing the form.
        String out = Scenarios.run("{\"data\":" + STORED + ",\"form\":\"ococic_channelinbill\",\"status\":\"EDIT\",\"pk\":1001,"
                + "\"steps\":[{\"operate\":\"unaudit\"}]}");
        has(out, "operate unaudit ococic_channelinbill [1001]: success\noperate delete ococic_channelinbill [1001]: success\nclose ococic_channelinbill");
    }

    @Test
    void pickersAreNarrowedAndNeedTheirParentField() {
        // Opens each picker on the two-row bill. Then it clears row 1's warehouse and retries its
        // location, adds an item-less row 2 and opens its unit picker, and clears the in-channel
        // before the supply-channel and sale-org pickers.
        String out = run(TWO_ROWS + ",{\"f7\":\"inchannelid\"},{\"f7\":\"warehouse\",\"row\":0},{\"f7\":\"locationid\",\"row\":1},"
                + "{\"f7\":\"supplychannelid\"},{\"f7\":\"saleorg\"},{\"f7\":\"itemid\",\"row\":0},{\"f7\":\"unitid\",\"row\":0},"
                + "{\"set\":\"warehouse\",\"row\":1,\"value\":null},{\"f7\":\"locationid\",\"row\":1},"
                + "{\"addrow\":\"billentry\"},{\"f7\":\"unitid\",\"row\":2},{\"set\":\"inchannelid\",\"value\":null},{\"f7\":\"supplychannelid\"},{\"f7\":\"saleorg\"}");
        // The in-channel picker keeps authorized channels 10 and 20 among its other conditions and
        // shows only row 10. Row 1's location picker follows its warehouse 11. Each picker whose
        // parent field is empty is cancelled after a message or tip.
        has(out, "F7 inchannelid filters: [isinnerorg = false, status = C, enable = true, channelfunctions.fbasedataid.number = 003, id in [10, 20], invcontrolmode = A]\n"
                        + "F7 inchannelid rows: [10]\nF7 warehouse filters: [id in [11, 12",
                "F7 locationid filters: [warehouseid = 11]\nF7 locationid rows: [111, 112]\n"
                        + "F7 supplychannelid filters: [enable = 1, id in [20]]\nF7 supplychannelid rows: [20]\n"
                        + "F7 saleorg filters: [enable = 1, id in [1]]",
                "F7 itemid filters: [enable = 1 AND status = C AND itemtypeid != 1001]", "F7 unitid filters: [id in [1, 2]]",
                "message: 请先选择仓库\nF7 locationid cancelled", "tip: 请先选择商品。\nF7 unitid cancelled",
                "message: 请先选择入库渠道\nF7 supplychannelid cancelled\nmessage: 请先选择入库渠道\nF7 saleorg cancelled");
    }

    @Test
    void importNeedsALocationForLocationWarehousesThenTakesTheDefault() {
        // IN1002 has a W12 row with no location and a W11 row. IN1003 has a W11 row with location
        // number L112 and a W12 row.
        String out = run("{\"import\":{\"billno\":\"IN1002\",\"billentry\":[{\"warehouse\":{\"number\":\"W12\"},\"qty\":1},{\"warehouse\":{\"number\":\"W11\"},\"qty\":3}]}},"
                + "{\"import\":{\"billno\":\"IN1003\",\"billentry\":[{\"warehouse\":{\"number\":\"W11\"},\"locationid\":{\"number\":\"L112\"},\"qty\":3},"
                + "{\"warehouse\":{\"number\":\"W12\"},\"qty\":1}]}}");
        // One import is cancelled with a row 1 error. IN1003 is taken: its W11 row ends with
        // location 111, and sumqty adds 3 and 1 to 4.
        has(out, "import cancelled: [row 1: 仓库启用仓位，仓位不存在，请修改.]",
                "\"billentry\":[{\"seq\":1,\"locationid\":111,\"qty\":\"3\",\"warehouse\":11,", "\"billno\":\"IN1003\",\"sumqty\":\"4\"");
    }
}
