/*
 * Tests the transfer bill edit form through the Scenarios runner and supplies the helpers run,
 * last, row and eq that TransBillB2bTest imports statically. Each scenario seeds or opens a bill
 * and applies steps such as set, addrow, delrow, f7, click, operate, import and child dialog
 * steps, in order. Each test then checks both log lines and the final bill, which last parses from
 * the log's last line. Rows are itementry entries, serials are their subentryentity, and receipt
 * rows live in recentryentity.
 */
package kd.occ.ococic.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.occ.ococic.formplugin.Scenarios;

/** Transfer bill edit form (TransBillEdit), through the runner. */
class TransBillEditTest {

    /**
     * Thin wrapper over Scenarios.run that TransBillB2bTest imports statically.
     */
    static String run(String scenario) {
        return Scenarios.run(scenario);
    }

    /**
     * The final bill is the last line of the trimmed log, as in the out-bill tests.
     */
    static JSONObject last(String out) {
        String[] lines = out.trim().split("\n");
        return JSON.parseObject(lines[lines.length - 1]);
    }

    /**
     * Rows of the itementry array, taken by position.
     */
    static JSONObject row(JSONObject bill, int i) {
        return bill.getJSONArray("itementry").getJSONObject(i);
    }

    /**
     * Compares as text by matching actual's toString, so a JSON number 20 and the string "20" both
     * pass while 20.00 does not. A null actual passes only for a null expected. Expected strings
     * therefore carry the exact scale the bill holds, such as 3.3333333333.
     */
    static void eq(String expected, Object actual, String out) {
        assertEquals(expected, actual == null ? null : actual.toString(), out);
    }

    /**
     * A blank new bill picks up bill type parameter 3001: transfer type "1", mode A, sale-order
     * source and driver A, with settle org 1, rate table 3001 and base currency 1. exratedate only
     * has to exist as a key, and its value is not checked.
     */
    @Test
    void newBillTakesTheBillTypeParameterSettleOrgAndRateTable() {
        String out = run("""
                {"form":"ococic_transbill","steps":[]}""");
        JSONObject bill = last(out);
        eq("1", bill.get("transbilltype"), out);
        eq("A", bill.get("transmode"), out);
        eq("ocbsoc_saleorder", bill.get("datasources"), out);
        eq("A", bill.get("transbilldriver"), out);
        eq("3001", bill.get("billtypedata"), out);
        eq("1", bill.get("settleorgid"), out);
        eq("3001", bill.get("exchangeratetable"), out);
        eq("1", bill.get("basecurrencyid"), out);
        assertTrue(bill.containsKey("exratedate"), out);
    }

    /**
     * Two rows get items and quantities before any channel exists, and setting out channel 10 and
     * in channel 20 then fills owners, keepers, currency and header warehouses. Row 1's out
     * warehouse is set by hand to 12. The switch to driver B with in channel 3010 comes last, so
     * the rows end with 3010 as in owner and keeper.
     */
    @Test
    void channelsFillRowsCurrencyWarehousesBillChannelAndAddress() {
        String out = run("""
                {"form":"ococic_transbill","steps":[{"addrow":"itementry"},{"addrow":"itementry"},
                {"set":"itemid","row":0,"value":3100},{"set":"approveqty","row":0,"value":2},
                {"set":"itemid","row":1,"value":3200},{"set":"approveqty","row":1,"value":3},
                {"set":"outchannelid","value":10},{"set":"inchannelid","value":20},{"set":"outwarehouseid","row":1,"value":12},
                {"set":"transbilldriver","value":"B"},{"set":"inchannelid","value":3010}]}""");
        JSONObject bill = last(out);
        eq("1", bill.get("settlecurrencyid"), out);
        eq("1", bill.get("exchangerate"), out);
        assertTrue(out.contains("enable exchangerate = false"), out);
        eq("3012", bill.get("outwarehouseid_h"), out);
        eq("3013", bill.get("inwarehouseid_h"), out);
        // driver B: the in channel 3010's parent 20, whose default address is 3001
        eq("20", bill.get("transbillchannelid"), out);
        eq("3001", bill.get("deliveryaddressid"), out);
        for (int i = 0; i < 2; i++) {
            JSONObject r = row(bill, i);
            eq("10", r.get("outownerid"), out);
            eq("10", r.get("outkeeperid"), out);
            eq("3010", r.get("inownerid"), out);
            eq("3010", r.get("inkeeperid"), out);
            eq("3013", r.get("inwarehouseid"), out);
        }
        eq("3012", row(bill, 0).get("outwarehouseid"), out);
        eq("12", row(bill, 1).get("outwarehouseid"), out);
        // repriced for the in channel: 113 with a 10% rate discount, and the any-customer 25
        eq("113", row(bill, 0).get("taxprice"), out);
        // 11.3 is 10% of 113.
        eq("11.3", row(bill, 0).get("discountamount"), out);
        eq("25", row(bill, 1).get("taxprice"), out);
    }

    @Test
    void newRowsTakeOwnersKeepersAndHeaderWarehouses() {
        String out = run("""
                {"form":"ococic_transbill","steps":[{"set":"outchannelid","value":10},{"set":"inchannelid","value":3010},
                {"addrow":"itementry"},{"addrow":"itementry"}]}""");
        JSONObject bill = last(out);
        for (int i = 0; i < 2; i++) {
            JSONObject r = row(bill, i);
            eq("10", r.get("outownerid"), out);
            eq("10", r.get("outkeeperid"), out);
            eq("3010", r.get("inownerid"), out);
            eq("3010", r.get("inkeeperid"), out);
            eq("3012", r.get("outwarehouseid"), out);
            eq("3013", r.get("inwarehouseid"), out);
        }
    }

    /**
     * Row 0: item 3100 becomes 3200, which clears serials and lot, and 2 boxes in the aux unit
     * give base 20; marking the row a gift zeroes price and discount. Row 1: quantity 4 becomes 3,
     * so transrollbackamount is srcrecdiscount 30 × 3 / 4 = 22.5 and credittaxamount is 3 × (25 −
     * 2) = 69. That amount splits into credittax and creditamount, which add up to 69. Receipt row
     * 3501 matches row 1's source entry, giving 2 × 3 = 6, while 3599 matches no row and stays
     * null. sumqty is 20 + 3 = 23.
     */
    @Test
    void rowChangesRecomputeQuantitiesRollbackAmountsTotalsAndPrices() {
        String out = run("""
                {"form":"ococic_transbill","status":"EDIT","pk":3801,"data":{"ococic_transbill":[{"id":3801,"billno":"TB-8",
                "billstatus":"A","billtypeid":3001,"saleorgid":1,"settlecurrencyid":1,"outchannelid":10,"inchannelid":20,
                "transbilldriver":"A","itementry":[{"id":3811,"seq":1,"itemid":3100,"materialid":3100,"unit":2,"baseunit":1,
                "assistunitid":2,"approveqty":1,"approvebaseqty":6,"approveassistqty":1,"lotnumber":"L1",
                "subentryentity":[{"id":3821,"seq":1,"serialnumber":"S1"}]},{"id":3812,"seq":2,"itemid":3200,"materialid":3200,
                "unit":1,"baseunit":1,"assistunitid":2,"approveqty":4,"approvebaseqty":4,"taxrate":13,"srcbillentryid":3501,
                "srcqty":4,"srcrecdiscount":30,"srctaxprice":25,"srcunitdiscount":2}],"recentryentity":[{"id":3831,"seq":1,
                "recsrcbillentryid":3501,"unitrecdiscount":2},{"id":3832,"seq":2,"recsrcbillentryid":3599,"unitrecdiscount":5}]}]},
                "steps":[{"set":"itemid","row":0,"value":3200},{"set":"approveassistqty","row":0,"value":2},
                {"set":"approveqty","row":1,"value":3},{"set":"ispresent","row":0,"value":true}]}""");
        JSONObject bill = last(out);
        JSONObject r0 = row(bill, 0);
        // item change: serials and lot gone, material, unit and tax rate from the new item
        assertEquals(0, r0.getJSONArray("subentryentity").size(), out);
        assertNull(r0.get("lotnumber"), out);
        eq("3200", r0.get("materialid"), out);
        eq("1", r0.get("unit"), out);
        eq("3001", r0.get("taxrateid"), out);
        eq("13", r0.get("taxrate"), out);
        // 2 boxes of 10
        eq("20", r0.get("approvebaseqty"), out);
        eq("20", r0.get("approveqty"), out);
        // gift row
        eq("0", r0.get("taxprice"), out);
        eq("0", r0.get("discountamount"), out);
        JSONObject r1 = row(bill, 1);
        eq("3", r1.get("approvebaseqty"), out);
        eq("22.5", r1.get("transrollbackamount"), out);
        eq("69", r1.get("credittaxamount"), out);
        eq("7.938053097351", r1.get("credittax"), out);
        eq("61.061946902649", r1.get("creditamount"), out);
        eq("20", r1.get("taxprice"), out);
        eq("69", bill.get("returntaxamount"), out);
        eq("6", bill.getJSONArray("recentryentity").getJSONObject(0).get("recrollbackamount"), out);
        assertNull(bill.getJSONArray("recentryentity").getJSONObject(1).get("recrollbackamount"), out);
        eq("23", bill.get("sumqty"), out);
        // Both totals go through eq, so they must print identically.
        eq(bill.getString("sumtaxamount"), bill.get("ordertaxamount"), out);
    }

    @Test
    void selectGoodsSearchesSaleOrdersAndSalesOutAndReturnsRows() {
        // sale orders: channel 10, item 3100; the fully joined detail 3525 (row 3) is refused
        String out = run("""
                {"form":"ococic_transbill","status":"EDIT","pk":3803,"data":{"ococic_transbill":[{"id":3803,"billno":"TB-12",
                "billstatus":"A","billtypeid":3001,"saleorgid":1,"outchannelid":10,"transbilldriver":"A",
                "datasources":"ocbsoc_saleorder"}]},"steps":[{"operate":"selecttransgoods"},{"child":[
                {"set":"selectitemid","value":3100},{"operate":"search"},{"select":[2],"entry":"entryentity"},{"operate":"submit"}]}]}""");
        assertTrue(out.contains("success: 查询完成"), out);
        assertTrue(out.contains("error: 第3行商品,已关联调货退货基本数量大于等于已发货基本数量,不允许调货."), out);
        // sales out: customer 3001 of channel 3020; order row 3713 is already on the bill
        out = run("""
                {"form":"ococic_transbill","status":"EDIT","pk":3804,"data":{"ococic_transbill":[{"id":3804,"billno":"TB-12",
                "billstatus":"A","billtypeid":3002,"saleorgid":1,"settlecurrencyid":1,"outchannelid":3020,"inchannelid":20,
                "transbilldriver":"A","datasources":"sm_salorder","itementry":[{"id":3817,"seq":1,"itemid":3200,"unit":1,
                "approveqty":1,"srcbillid":3701,"srcbillentryid":3713}]}]},"steps":[{"operate":"selecttransgoods"},{"child":[
                {"set":"selectlotnumber","value":"ZZ"},{"operate":"search"},{"set":"selectlotnumber","value":""},
                {"operate":"search"},{"operate":"submit"},{"select":[0,1],"entry":"entryentity"},{"operate":"submit"}]}]}""");
        // In the second run a lot filter of ZZ finds nothing and a blank filter searches again.
        // The first submit has nothing selected, and the second submits rows 0 and 1.
        assertTrue(out.contains("error: 未查到记录"), out);
        // Counts occurrences by splitting on the phrase. Only one return reached the parent, so
        // the empty submit sent nothing.
        assertEquals(1, out.split("return to parent").length - 1, out);
        JSONObject bill = last(out);
        // The bill holds the existing row plus the two drawn rows.
        assertEquals(3, bill.getJSONArray("itementry").size(), out);
        JSONObject r1 = row(bill, 1);
        eq("sm_salorder", r1.get("srcbillentity"), out);
        eq("3711", r1.get("srcbillentryid"), out);
        eq("3100", r1.get("itemid"), out);
        // The source discount is kept at 10 decimal places.
        eq("3.3333333333", r1.get("srcunitdiscount"), out);
        eq("LC", r1.get("lotnumber"), out);
        eq("2024-01-01 00:00:00", r1.get("productdate"), out);
        eq("3020", r1.get("outownerid"), out);
        eq("113", r1.get("taxprice"), out);
        JSONObject r2 = row(bill, 2);
        eq("3712", r2.get("srcbillentryid"), out);
        eq("20", r2.get("taxprice"), out);
    }

    /**
     * In the dialog, rule 3999 is refused as not enabled and 3998 as deleted, and then the working
     * rule is set. A new row 3 for item 100 with quantity 1, together with row 0 raised to 100,
     * makes the first OK fail, naming rows 4 and 1. Setting row 0 back to 5 and row 3 to 0 lets
     * the second OK allocate and close the dialog.
     */
    @Test
    void selectItemAllocatesNewestDeliveriesByItemUnitAndLot() {
        // dialog rows (grouped from the bill): 0 = 3200 lot LA (5), 1 = 3100 (6+6), 2 = 3200 without lot (3)
        String out = run("""
                {"form":"ococic_transbill","status":"EDIT","pk":3802,"data":{"ococic_transbill":[{"id":3802,"billno":"TB-13",
                "billstatus":"A","billtypeid":3001,"saleorgid":1,"settlecurrencyid":1,"outchannelid":10,"inchannelid":20,
                "transbilldriver":"A","itementry":[{"id":3813,"seq":1,"itemid":3100,"materialid":3100,"unit":2,"baseunit":1,
                "approveqty":1,"approvebaseqty":6},{"id":3814,"seq":2,"itemid":3100,"materialid":3100,"unit":2,"baseunit":1,
                "approveqty":1,"approvebaseqty":6},{"id":3815,"seq":3,"itemid":3200,"materialid":3200,"unit":1,"baseunit":1,
                "approveqty":5,"approvebaseqty":5,"lotnumber":"LA"},{"id":3816,"seq":4,"itemid":3200,"materialid":3200,"unit":1,
                "baseunit":1,"approveqty":3,"approvebaseqty":3}]}]},"steps":[{"operate":"selecttransitem"},{"child":[
                {"set":"botprule","value":"3999"},{"operate":"dook"},{"set":"botprule","value":"3998"},{"operate":"dook"},
                {"set":"botprule","value":"1809351124923683840"},{"addrow":"itementry"},{"set":"itemid","row":3,"value":100},
                {"set":"approveqty","row":3,"value":1},{"set":"approvebaseqty","row":3,"value":1},
                {"set":"approvebaseqty","row":0,"value":100},{"operate":"dook"},
                {"set":"approvebaseqty","row":0,"value":5},{"set":"approveqty","row":3,"value":0},{"operate":"dook"}]}]}""");
        assertTrue(out.contains("error: 标识[3999]的转换规则的启用状态不为启用,请启用该转换规则."), out);
        assertTrue(out.contains("error: 标识[3998]的转换规则已删除,请更换转换规则."), out);
        assertTrue(out.contains("error: 第4行未找到符合条件的要货订单发货明细记录，第1行找到的要货订单发货明细可调货数量不满足，请重新输入。"), out);
        // The SQL text is matched exactly, trailing space included, and is followed by its
        // parameter list: the new quantity, then the detail id.
        String sql = "SQL [occ] update t_ocbsoc_delyrecentry set fcurretbaseqty = ? where fdetailid = ? ";
        // 3100 needs 12: the newer 3522 gives its 8 (12 - 4 joined), 3521 the other 4;
        // lot LA takes 3523, the row without lot the newest 3200 detail 3524
        assertTrue(out.contains(sql + "[8, 3522]"), out);
        assertTrue(out.contains(sql + "[4, 3521]"), out);
        assertTrue(out.contains(sql + "[5, 3523]"), out);
        assertTrue(out.contains(sql + "[3, 3524]"), out);
        assertTrue(out.contains("close ococic_selecttransitem"), out);
        // the parent draws the details with the quantities just written (stored: none, 2, 1, none)
        JSONObject bill = last(out);
        // Item 3100 rows use unit 2 of 6 base units, so 4 / 6 = 0.6666666667 and 8 / 6 =
        // 1.3333333333 at 10 places. The 3200 rows are in the base unit, so their quantity equals
        // their base quantity.
        String[] baseQtys = {"4", "8", "5", "3"};
        String[] qtys = {"0.6666666667", "1.3333333333", "5", "3"};
        for (int i = 0; i < 4; i++) {
            eq(baseQtys[i], row(bill, i).get("approvebaseqty"), out);
            eq(qtys[i], row(bill, i).get("approveqty"), out);
        }
    }

    /**
     * Dialog rows 1 and 3 are drawn by the rule and repriced for in channel 20. The bill ends with
     * only these two rows although it opened with one, and each drawn sale-order entry also gets a
     * receipt row. sumqty is 0.3333333333 + 1 = 1.3333333333.
     */
    @Test
    void saleOrderSelectionIsDrawnRepricedAndGetsReceiptRows() {
        String out = run("""
                {"form":"ococic_transbill","status":"EDIT","pk":3803,"data":{"ococic_transbill":[{"id":3803,"billno":"TB-14",
                "billstatus":"A","billtypeid":3001,"saleorgid":1,"settlecurrencyid":1,"outchannelid":10,"inchannelid":20,
                "transbilldriver":"A","datasources":"ocbsoc_saleorder","itementry":[{"id":3818,"seq":1,"itemid":3200,"unit":1,
                "approveqty":1}]}]},"steps":[{"operate":"selecttransgoods"},{"child":[{"operate":"search"},
                {"select":[1,3],"entry":"entryentity"},{"operate":"submit"}]}]}""");
        assertTrue(out.contains("draw 2 rows of ocbsoc_saleorder onto ococic_transbill by rule 1809351124923683840"), out);
        JSONObject bill = last(out);
        assertEquals(2, bill.getJSONArray("itementry").size(), out);
        JSONObject r0 = row(bill, 0);
        eq("3511", r0.get("srcbillentryid"), out);
        eq("2", r0.get("approvebaseqty"), out);
        eq("0.3333333333", r0.get("approveqty"), out);
        eq("20", r0.get("inownerid"), out);
        eq("113", r0.get("taxprice"), out);
        eq("0.6666666666", r0.get("transrollbackamount"), out);
        JSONObject r1 = row(bill, 1);
        eq("LA", r1.get("lotnumber"), out);
        eq("1", r1.get("approveqty"), out);
        eq("20", r1.get("taxprice"), out);
        eq("24", r1.get("credittaxamount"), out);
        JSONObject rec0 = bill.getJSONArray("recentryentity").getJSONObject(0);
        JSONObject rec1 = bill.getJSONArray("recentryentity").getJSONObject(1);
        eq("77", rec0.get("cashpoolid"), out);
        eq("3511", rec0.get("recsrcbillentryid"), out);
        eq("4", rec0.get("recrollbackamount"), out);
        eq("3512", rec1.get("recsrcbillentryid"), out);
        eq("0.5", rec1.get("recrollbackamount"), out);
        eq("1.3333333333", bill.get("sumqty"), out);
    }

    /**
     * A saved bill of type 3002 mirrors that type into billtypedata, but the parameter does not
     * overwrite its stored transfer type 9.
     */
    @Test
    void openingASavedBillMirrorsTheBillTypeWithoutReapplyingIt() {
        String out = run("""
                {"form":"ococic_transbill","status":"EDIT","pk":3805,"data":{"ococic_transbill":[{"id":3805,"billno":"TB-2",
                "billstatus":"A","billtypeid":3002,"transbilltype":"9","saleorgid":1}]},"steps":[]}""");
        JSONObject bill = last(out);
        eq("3002", bill.get("billtypedata"), out);
        eq("9", bill.get("transbilltype"), out);
    }

    /**
     * Choosing 3002 through billtypedata sets billtypeid and applies its parameter: type 0, mode
     * B, source sm_salorder and driver B. The in channel 3010 stays and the bill channel becomes
     * 20. The second run shows that switching back to 3001 clears the in channel and returns the
     * bill channel to out channel 10.
     */
    @Test
    void billTypeChangeAppliesItsParameterAndMayClearTheInChannel() {
        String out = run("""
                {"form":"ococic_transbill","steps":[{"set":"outchannelid","value":10},{"set":"inchannelid","value":3010},
                {"set":"billtypedata","value":3002}]}""");
        JSONObject bill = last(out);
        eq("3002", bill.get("billtypeid"), out);
        eq("0", bill.get("transbilltype"), out);
        eq("B", bill.get("transmode"), out);
        eq("sm_salorder", bill.get("datasources"), out);
        eq("B", bill.get("transbilldriver"), out);
        eq("3010", bill.get("inchannelid"), out);
        eq("20", bill.get("transbillchannelid"), out);
        out = run("""
                {"form":"ococic_transbill","steps":[{"set":"outchannelid","value":10},{"set":"billtypeid","value":3002},
                {"set":"inchannelid","value":3010},{"set":"billtypeid","value":3001}]}""");
        bill = last(out);
        eq("1", bill.get("transbilltype"), out);
        assertNull(bill.get("inchannelid"), out);
        eq("10", bill.get("transbillchannelid"), out);
    }

    /**
     * Sale org 3001 sets settle org 3001 but fills no rate table or base currency. The second run
     * goes from currency 1 to 3002 and gets rate 7.1, and the exchangerate field must be locked
     * and later unlocked, in that order.
     */
    @Test
    void saleOrgAndCurrencySetSettleOrgRateAndItsLock() {
        String out = run("""
                {"form":"ococic_transbill","data":{"bos_org":[{"id":3001,"number":"ORG3001"}]},"steps":[
                {"set":"saleorgid","value":3001},{"set":"settlecurrencyid","value":1}]}""");
        JSONObject bill = last(out);
        eq("3001", bill.get("settleorgid"), out);
        assertNull(bill.get("exchangeratetable"), out);
        assertNull(bill.get("basecurrencyid"), out);
        out = run("""
                {"form":"ococic_transbill","steps":[{"set":"settlecurrencyid","value":1},{"set":"settlecurrencyid","value":3002}]}""");
        bill = last(out);
        eq("1", bill.get("settleorgid"), out);
        eq("3001", bill.get("exchangeratetable"), out);
        eq("1", bill.get("basecurrencyid"), out);
        eq("7.1", bill.get("exchangerate"), out);
        int locked = out.indexOf("enable exchangerate = false");
        // The unlock search starts at the lock's position, so only an unlock after the lock
        // counts.
        assertTrue(locked >= 0 && out.indexOf("enable exchangerate = true", locked) > locked, out);
    }

    /**
     * Header warehouses fill only empty row fields: row 0 keeps out warehouse 12 while row 1 gets
     * 11, and both rows get in warehouse 21. Row 0's in location 111 and row 1's out location 112
     * both end cleared once their warehouse changes.
     */
    @Test
    void headerWarehousesFillEmptyRowsAndRowWarehousesClearLocations() {
        String out = run("""
                {"form":"ococic_transbill","status":"EDIT","pk":3806,"data":{"ococic_transbill":[{"id":3806,"billno":"TB-6",
                "billstatus":"A","billtypeid":3001,"saleorgid":1,"outchannelid":10,"inchannelid":20,"itementry":[{"id":3819,"seq":1,
                "outwarehouseid":12,"inlocationid":111,"inwarehouseid":11},{"id":3820,"seq":2,"outlocationid":112}]}]},
                "steps":[{"set":"outwarehouseid_h","value":11},{"set":"inwarehouseid_h","value":21},
                {"set":"inwarehouseid","row":0,"value":21}]}""");
        JSONObject bill = last(out);
        eq("12", row(bill, 0).get("outwarehouseid"), out);
        eq("21", row(bill, 0).get("inwarehouseid"), out);
        assertNull(row(bill, 0).get("inlocationid"), out);
        eq("11", row(bill, 1).get("outwarehouseid"), out);
        eq("21", row(bill, 1).get("inwarehouseid"), out);
        assertNull(row(bill, 1).get("outlocationid"), out);
    }

    /**
     * Row 0 uses a rate discount: 150 is refused as over 100%, and 12.345678 is stored as 12.3457.
     * Row 1 uses an amount discount on a tax-included bill: 30 exceeds tax price 20 and is
     * refused, and 2.345 is stored as 2.35. After istax goes false, 25 exceeds price 10 and is
     * refused. Row 2 switches to type C: its discount is locked and cleared along with its amount.
     */
    @Test
    void discountsAreRoundedOrRefused() {
        String out = run("""
                {"form":"ococic_transbill","status":"EDIT","pk":3807,"data":{"ococic_transbill":[{"id":3807,"billno":"TB-9",
                "billstatus":"A","billtypeid":3001,"saleorgid":1,"settlecurrencyid":1,"istax":true,"itementry":[{"id":3822,"seq":1,
                "itemid":3200,"unit":1,"approveqty":2,"taxprice":50,"discounttype":"A","discount":5},{"id":3823,"seq":2,"itemid":3200,
                "unit":1,"approveqty":2,"taxprice":20,"price":10,"discounttype":"B","discount":1},{"id":3824,"seq":3,"itemid":3200,
                "unit":1,"approveqty":1,"taxprice":20,"discounttype":"A","discount":5,"discountamount":1}]}]},"steps":[
                {"set":"discount","row":0,"value":150},{"set":"discount","row":0,"value":12.345678},{"set":"discount","row":1,"value":30},
                {"set":"discount","row":1,"value":2.345},{"set":"istax","value":false},{"set":"discount","row":1,"value":25},
                {"set":"discounttype","row":2,"value":"C"}]}""");
        assertTrue(out.contains("tip: 折扣方式为折扣率时，单位折扣（率）不能大于100%。"), out);
        assertTrue(out.contains("tip: 折扣方式为单位折扣额时，单位折扣（率）不能大于含税单价。"), out);
        assertTrue(out.contains("tip: 折扣方式为单位折扣额时，单位折扣（率）不能大于单价。"), out);
        assertTrue(out.contains("enable discount row 2 = false"), out);
        JSONObject bill = last(out);
        eq("12.3457", row(bill, 0).get("discount"), out);
        eq("2.35", row(bill, 1).get("discount"), out);
        assertNull(row(bill, 2).get("discount"), out);
        assertNull(row(bill, 2).get("discountamount"), out);
    }

    /**
     * Clicking the lot before an item is chosen gives a tip. After item 3200 is set, the list
     * opens and its first lot is selected, filling lot, aux property and dates from the lot's date
     * entry. Row 1 types NOPE and then LT2.
     */
    @Test
    void lotIsPickedFromTheListOrTyped() {
        String out = run("""
                {"form":"ococic_transbill","steps":[{"addrow":"itementry"},{"addrow":"itementry"},{"click":"lotnumber","row":0},
                {"set":"itemid","row":0,"value":3200},{"click":"lotnumber","row":0},{"child":[{"select":[0]},{"close":true}]},
                {"set":"itemid","row":1,"value":3200},{"set":"lotnumber","row":1,"value":"NOPE"},{"set":"lotnumber","row":1,"value":"LT2"}]}""");
        assertTrue(out.contains("tip: 请先选择商品编码。"), out);
        assertTrue(out.contains("\"entry\":\"ococic_lotdate\""), out);
        assertTrue(out.contains("list ococic_lot filters: [itemid = 3200, enable = 1]"), out);
        // LT2 matches two lots: the list opens a second time
        assertEquals(3, out.split("list ococic_lot filters").length, out);
        JSONObject bill = last(out);
        JSONObject r0 = row(bill, 0);
        eq("3901", r0.get("lotid"), out);
        eq("LT1", r0.get("lotnumber"), out);
        eq("3001", r0.get("auxptyid"), out);
        eq("2024-01-01 00:00:00", r0.get("productdate"), out);
        eq("2025-01-01 00:00:00", r0.get("expiredate"), out);
        // Row 1 ends without a lotid, because the typed LT2 was not resolved to a single lot.
        assertNull(row(bill, 1).get("lotid"), out);
    }

    /**
     * The first run scans TS1 and TS2, sends a batch of TS1 and TS3, types an unknown NOPE, and
     * picks a serial into row 1's serial grid. Row 0 still holds one serial, and row 1 ends with
     * TS3 and TS2, serial and approve quantities of 2, and sumqty 1 + 2 = 3.
     */
    @Test
    void serialsAreScannedPastedAndPicked() {
        String out = run("""
                {"form":"ococic_transbill","status":"EDIT","pk":3808,"data":{"ococic_transbill":[{"id":3808,"billno":"TB-11",
                "billstatus":"A","billtypeid":3001,"saleorgid":1,"settlecurrencyid":1,"outchannelid":10,"inchannelid":20,
                "inwarehouseid_h":21,"transbilldriver":"A","itementry":[{"id":3825,"seq":1,"itemid":100,"materialid":100,"unit":1,
                "baseunit":1,"serialunitid":1,"approveqty":1,"serialqty":1,"srcbillnumber":"SO-3501","outwarehouseid":12,
                "outownerid":10,"outownertype":"ocdbd_channel","outkeeperid":10,"outkeepertype":"ocdbd_channel",
                "subentryentity":[{"id":3826,"seq":1,"serialnumber":"OLD"}]}]}]},"steps":[{"set":"sninput","value":"TS1"},
                {"set":"sninput","value":"TS2"},{"click":"snbatchinput"},{"child":[{"set":"sninput","value":"TS1 TS3"},
                {"click":"btnok"}]},{"set":"sninput","value":"NOPE"},{"click":"serialnumber","row":0},
                {"set":"serialid","row":0,"parentrow":1,"value":3953}]}""");
        // TS3 belongs to the sourced row 1, which already holds its one serial
        assertTrue(out.contains("tip: 第1行分录，序列号数量已超商品数量！"), out);
        assertTrue(out.contains("tip: 未找到序列号:[NOPE]"), out);
        assertTrue(out.contains("F7 serialid filters: [itemid = 100, snstatus = 2, lockstatus = 0, channelid = 10, channelstockid = 12"), out);
        JSONObject bill = last(out);
        assertEquals(1, row(bill, 0).getJSONArray("subentryentity").size(), out);
        JSONObject r1 = row(bill, 1);
        eq("11", r1.get("outwarehouseid"), out);
        eq("1042689155454212096", r1.get("instockstatus"), out);
        eq("ocdbd_channel", r1.get("inownertype"), out);
        eq("2", r1.get("serialqty"), out);
        eq("2", r1.get("approveqty"), out);
        eq("0.1666666667", r1.get("approveassistqty"), out);
        eq("TS3", r1.getJSONArray("subentryentity").getJSONObject(0).get("serialnumber"), out);
        eq("TS2", r1.getJSONArray("subentryentity").getJSONObject(1).get("serialnumber"), out);
        eq("", bill.get("sninput"), out);
        eq("3", bill.get("sumqty"), out);
        // TS1 matches the hand-entered row 1, TS3 the full sourced row 2: the batch is refused whole
        out = run("""
                {"form":"ococic_transbill","status":"EDIT","pk":3808,"data":{"ococic_transbill":[{"id":3808,"billno":"TB-11",
                "billstatus":"A","billtypeid":3001,"saleorgid":1,"settlecurrencyid":1,"outchannelid":10,"inchannelid":20,
                "transbilldriver":"A","itementry":[{"id":3824,"seq":1,"itemid":100,"materialid":100,"unit":1,"baseunit":1,
                "serialunitid":1,"outwarehouseid":11,"outlocationid":111,"outstockstatusid":1042689155454212096,
                "outstocktypeid":1042808009622820864,"outownerid":10,"outownertype":"ocdbd_channel","outkeeperid":10,
                "outkeepertype":"ocdbd_channel"},{"id":3825,"seq":2,"itemid":100,"materialid":100,"unit":1,"baseunit":1,
                "serialunitid":1,"approveqty":1,"serialqty":1,"srcbillnumber":"SO-3501","outwarehouseid":12,"outownerid":10,
                "outownertype":"ocdbd_channel","outkeeperid":10,"outkeepertype":"ocdbd_channel",
                "subentryentity":[{"id":3826,"seq":1,"serialnumber":"OLD"}]}]}]},"steps":[{"click":"snbatchinput"},
                {"child":[{"set":"sninput","value":"TS1 TS3"},{"click":"btnok"}]}]}""");
        // In the second run row 0 is hand-entered while row 1 is sourced and full. Refusing the
        // batch leaves row 0 with no serials and no serial quantity.
        assertTrue(out.contains("tip: 第2行分录，序列号数量已超商品数量！"), out);
        bill = last(out);
        assertTrue(row(bill, 0).getJSONArray("subentryentity").isEmpty(), out);
        assertNull(row(bill, 0).get("serialqty"), out);
    }

    /**
     * Pickers opened without their prerequisite give the listed tips. Once channels and warehouses
     * are set, each picker is filtered to them, and the final inchannelid filter comes after the
     * bill type switches to 3002.
     */
    @Test
    void pickersAreNarrowedOrRefused() {
        String out = run("""
                {"form":"ococic_transbill","steps":[{"addrow":"itementry"},{"f7":"inchannelid"},{"f7":"unit","row":0},
                {"f7":"inwarehouseid_h"},{"set":"outchannelid","value":10},{"f7":"outchannelid"},{"f7":"inchannelid"},
                {"f7":"itemid","row":0},{"set":"itemid","row":0,"value":3100},{"f7":"unit","row":0},{"f7":"outwarehouseid_h"},
                {"set":"outwarehouseid","row":0,"value":null},{"f7":"outlocationid","row":0},{"f7":"inlocationid","row":0},
                {"f7":"deliveryaddressid"},{"set":"inchannelid","value":20},{"f7":"inwarehouseid","row":0},
                {"set":"outwarehouseid","row":0,"value":11},{"f7":"outlocationid","row":0},{"set":"billtypeid","value":3002},
                {"f7":"inchannelid"}]}""");
        for (String tip : new String[]{"请先选择调出渠道。", "请先选择商品编码。", "请先选择调入渠道。", "请先选择调出仓库。", "请先选择调入仓库。"}) {
            assertTrue(out.contains("tip: " + tip), out);
        }
        assertTrue(out.contains("F7 outchannelid filters: [id in [10, 20] AND enable = 1 AND status = C]"), out);
        // authorized 10 and 20, 20's child 3010, minus the out channel
        assertTrue(out.contains("F7 inchannelid rows: [20, 3010]"), out);
        assertTrue(out.contains("F7 unit filters: [id in [1, 2]]"), out);
        assertTrue(out.contains("F7 outwarehouseid_h filters: [ownerchannelid = 10]"), out);
        assertTrue(out.contains("F7 deliveryaddressid filters: [orderchannel = 10]"), out);
        assertTrue(out.contains("F7 inwarehouseid filters: [ownerchannelid = 20]"), out);
        assertTrue(out.contains("F7 outlocationid filters: [warehouseid = 11]"), out);
        // internal transfer: only the out channel
        assertTrue(out.contains("F7 inchannelid filters: [id = 10]"), out);
    }

    /**
     * Deleting row 0 drops its receipt row for source entry 3511. The remaining 3512 is rebuilt
     * with unitrecdiscount 0.5 and rollback 0.5 × 3 = 1.5. returntaxamount goes from 99 to 30,
     * matching 3 × srctaxprice 10, and sumqty is 3 + 4 = 7.
     */
    @Test
    void deletingARowRebuildsReceiptRowsAndTheTotal() {
        String out = run("""
                {"form":"ococic_transbill","status":"EDIT","pk":3809,"data":{"ococic_transbill":[{"id":3809,"billno":"TB-16",
                "billstatus":"A","billtypeid":3001,"saleorgid":1,"settlecurrencyid":1,"outchannelid":10,"itementry":[{"id":3827,
                "seq":1,"itemid":3100,"approveqty":2,"srcbillid":3501,"srcbillentryid":3511},{"id":3828,"seq":2,"itemid":3200,
                "approveqty":3,"approvebaseqty":3,"srctaxprice":10,"srcbillid":3501,"srcbillentryid":3512},{"id":3829,"seq":3,"itemid":3200,"approveqty":4}],
                "returntaxamount":99,
                "recentryentity":[{"id":3833,"seq":1,"recsrcbillentryid":3511},{"id":3834,"seq":2,"recsrcbillentryid":3512}]}]},
                "steps":[{"delrow":"itementry","row":0}]}""");
        JSONObject bill = last(out);
        assertEquals(1, bill.getJSONArray("recentryentity").size(), out);
        eq("3512", bill.getJSONArray("recentryentity").getJSONObject(0).get("recsrcbillentryid"), out);
        eq("0.5", bill.getJSONArray("recentryentity").getJSONObject(0).get("unitrecdiscount"), out);
        eq("1.5", bill.getJSONArray("recentryentity").getJSONObject(0).get("recrollbackamount"), out);
        eq("30", bill.get("returntaxamount"), out);
        eq("7", bill.get("sumqty"), out);
    }

    /**
     * Import gives sumqty 2 + 5 = 7 but skips the new-bill defaults, so transfer type and
     * billtypedata stay null.
     */
    @Test
    void importSkipsDefaultsAndSumsQuantities() {
        String out = run("""
                {"form":"ococic_transbill","steps":[{"import":{"billno":"TB-17","billtypeid":3001,"itementry":[
                {"itemid":3100,"approveqty":2},{"itemid":3200,"approveqty":5}]}}]}""");
        JSONObject bill = last(out);
        eq("7", bill.get("sumqty"), out);
        assertNull(bill.get("transbilltype"), out);
        assertNull(bill.get("billtypedata"), out);
    }
}
