/*
 * Drives the channel out-bill edit form through Scenarios.run. The runner takes one JSON scenario
 * (user, form, seeded data tables, an optional status, pk, params or bill, and ordered steps such
 * as addrow, set, click, f7, operate, import and child dialog steps) and returns a text log. Tests
 * check that log in two ways: substring or ordered indexOf searches for logged events such as
 * enable flags, F7 filters, messages and operations, and fields of the final bill, which bill
 * parses from the last log line. run fixes user 2000 and a new bill; other users, statuses or
 * params go straight to Scenarios.run.
 */
package kd.occ.ococic.formplugin.stockoutPlugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.occ.ococic.formplugin.Scenarios;

/** Jobs of StockOutBillEdit on ococic_channeloutbill, each run through the runner (user 2000 owns channel 2010). */
class StockOutBillEditTest {

    /** Runs a new out bill of user 2000 with the given extra data and steps. */
    static String run(String data, String steps) {
        // data is spliced inside the braces of the data object and steps inside the steps array,
        // so callers pass comma-separated JSON members with no outer delimiters. An empty string
        // yields an empty data object or an empty step list, which is how the plain new-bill case
        // is opened.
        return Scenarios.run("{\"user\":2000,\"form\":\"ococic_channeloutbill\",\"data\":{" + data + "},\"steps\":[" + steps + "]}");
    }

    /**
     * Takes the final bill from the log. trim drops trailing whitespace so that the split's last
     * element is the bill's JSON line rather than an empty string. Every test relies on the runner
     * writing the bill as its last line.
     */
    static JSONObject bill(String out) {
        String[] lines = out.trim().split("\n");
        return JSON.parseObject(lines[lines.length - 1]);
    }

    /**
     * Picks the i-th billentry row by position, so indexes follow the order the rows hold in the
     * final bill.
     */
    static JSONObject row(JSONObject bill, int i) {
        return bill.getJSONArray("billentry").getJSONObject(i);
    }

    /**
     * An empty run shows the defaults picked for user 2000: out channel 2010, org 1, currency 1
     * and direction "1". The second run uses user 1, for whom outchannelid stays unset. Passing
     * out as the assertion message puts the whole log into any failure report, a pattern every
     * test here follows.
     */
    @Test
    void newBillTakesFirstAllowedOutChannelOrgCurrencyAndDirection() {
        JSONObject bill = bill(run("", ""));
        assertEquals(2010L, bill.getLongValue("outchannelid"));
        assertEquals(1L, bill.getLongValue("org"));
        assertEquals(1L, bill.getLongValue("currencyid"));
        assertEquals("1", bill.getString("outdirection"));
        // user 1 has no channel of the out-channel kind: nothing is set
        String out = Scenarios.run("{\"user\":1,\"form\":\"ococic_channeloutbill\"}");
        assertNull(bill(out).get("outchannelid"), out);
    }

    /**
     * Stock type 1042808009622820864 is seeded as disabled, which is why stocktypeid ends null on
     * both rows. Setting outdirection to "2" between the two addrow steps makes row 0 a forward
     * row and row 1 a reverse row, so one run checks both warehouse choices.
     */
    @Test
    void newRowsGetOwnerKeeperDeliveryStockLocationAndLoseDisabledDefaults() {
        String out = run("\"ococic_stocktype\":[{\"id\":1042808009622820864,\"number\":\"01\",\"enable\":false}]",
                "{\"addrow\":\"billentry\"},{\"set\":\"outdirection\",\"value\":\"2\"},{\"addrow\":\"billentry\"}");
        JSONObject bill = bill(out);
        // Both rows, whatever their direction, take channel 2010 as owner and keeper, the same
        // stock status and a locked keeperid.
        for (int i = 0; i < 2; i++) {
            JSONObject r = row(bill, i);
            assertEquals("ocdbd_channel", r.getString("ownertype"));
            assertEquals("ocdbd_channel", r.getString("keepertype"));
            assertEquals(2010L, r.getLongValue("ownerid"));
            assertEquals(2010L, r.getLongValue("keeperid"));
            assertEquals(1042689155454212096L, r.getLongValue("stockstatusid"));
            assertNull(r.get("stocktypeid"), out);
            assertTrue(out.contains("enable keeperid row " + i + " = false"), out);
        }
        // forward: the delivery warehouse and its default location; reverse: the return warehouse
        assertEquals(2011L, row(bill, 0).getLongValue("stockid"));
        assertEquals(2111L, row(bill, 0).getLongValue("stockaddrid"));
        assertEquals(2012L, row(bill, 1).getLongValue("stockid"));
        assertNull(row(bill, 1).get("stockaddrid"), out);
    }

    /**
     * Row 0 takes item 100 and keeps it. Row 1 takes item 200, then quantity 4, then a null item,
     * so the second row shows what clearing the item resets and what it leaves.
     */
    @Test
    void itemFillsUnitsMaterialSerialUnitAndClearingResetsTheRow() {
        String out = run("", "{\"addrow\":\"billentry\"},{\"addrow\":\"billentry\"},"
                + "{\"set\":\"itemid\",\"row\":0,\"value\":100},{\"set\":\"itemid\",\"row\":1,\"value\":200},"
                + "{\"set\":\"quantity\",\"row\":1,\"value\":4},{\"set\":\"itemid\",\"row\":1,\"value\":null}");
        JSONObject bill = bill(out);
        JSONObject phone = row(bill, 0);
        assertEquals(100L, phone.getLongValue("materielid"));
        assertEquals(1L, phone.getLongValue("unitid"));
        assertEquals(1L, phone.getLongValue("baseunitid"));
        assertEquals(2L, phone.getLongValue("auxptyunitid"));
        assertEquals(1L, phone.getLongValue("snunit"));
        assertEquals(2011L, phone.getLongValue("stockid"));
        assertTrue(out.contains("enable lotnumber row 0 = false"), out);
        assertTrue(out.contains("enable baseunitid row 1 = false"), out);
        // cleared item: the row is reset, the owner and stock stay
        JSONObject cleared = row(bill, 1);
        assertNull(cleared.get("materielid"), out);
        assertNull(cleared.get("unitid"), out);
        // signum compares with zero regardless of the BigDecimal's scale, so 0 and 0.00 both pass.
        assertEquals(0, cleared.getBigDecimal("quantity").signum());
        assertEquals(2011L, cleared.getLongValue("stockid"));
    }

    /**
     * Item 2003 is seeded with material 200 and stock unit 2 but no base unit. Trace: row 0, item
     * 100 with quantity 2, gets base, serial and send quantities of 2. Row 1, item 200 with
     * quantity 3, switches to unit 2, so base becomes 3 × 12 = 36 and aux becomes 3. Row 2 hits
     * the base-unit message. Row 1's quantity 1000000000000 then hits the precision message and
     * leaves base at 36. Deleting row 2 sums 2 + 1000000000000 = 1000000000002, so the quantity
     * field itself kept the oversized value.
     */
    @Test
    void quantityAndUnitConvertAndTheSumFollows() {
        String out = run("\"ocdbd_iteminfo\":[{\"id\":2003,\"number\":\"I2003\",\"material\":200,\"stockunit\":2,\"enable\":\"1\",\"status\":\"C\"}]",
                "{\"addrow\":\"billentry\"},{\"addrow\":\"billentry\"},{\"addrow\":\"billentry\"},"
                + "{\"set\":\"itemid\",\"row\":0,\"value\":100},{\"set\":\"quantity\",\"row\":0,\"value\":2},"
                + "{\"set\":\"itemid\",\"row\":1,\"value\":200},{\"set\":\"quantity\",\"row\":1,\"value\":3},"
                + "{\"set\":\"unitid\",\"row\":1,\"value\":2},"
                + "{\"set\":\"itemid\",\"row\":2,\"value\":2003},{\"set\":\"quantity\",\"row\":2,\"value\":5},"
                + "{\"set\":\"quantity\",\"row\":1,\"value\":\"1000000000000\"},{\"delrow\":\"billentry\",\"row\":2}");
        JSONObject bill = bill(out);
        JSONObject phone = row(bill, 0);
        // compareTo is used rather than equals, since BigDecimal.equals also compares scale and 2
        // would not equal 2.00.
        assertEquals(0, phone.getBigDecimal("basequantity").compareTo(new java.math.BigDecimal(2)));
        assertEquals(0, phone.getBigDecimal("snquantity").compareTo(new java.math.BigDecimal(2)));
        assertEquals(0, phone.getBigDecimal("sendqty").compareTo(new java.math.BigDecimal(2)));
        // 3 boxes of 12 pieces (the unit change re-derived the base quantity); the oversized quantity stops before it
        JSONObject tea = row(bill, 1);
        assertEquals(0, tea.getBigDecimal("basequantity").compareTo(new java.math.BigDecimal(36)), out);
        assertEquals(0, tea.getBigDecimal("auxquantity").compareTo(new java.math.BigDecimal(3)), out);
        assertTrue(out.contains("message: 数量超出精度限制，请确认数量"), out);
        // the item without a base unit stops after sendqty
        assertTrue(out.contains("message: 基本单位为空，请检查商品是否正确。"), out);
        // deleting that row sums the others, each in its own unit
        assertEquals(0, bill.getBigDecimal("sumqty").compareTo(new java.math.BigDecimal("1000000000002")), out);
    }

    /**
     * Three serial records of channel 2010 and item 100, all with status "2" and lock status "0".
     * 2401 and 2402 sit in warehouse 2011 at location 2111, and 2403 sits in warehouse 2012 with
     * no location. The scan, batch and picker tests depend on this split by warehouse.
     */
    static final String SERIALS = "\"ococic_snmainfile\":["
            + sn(2401, 2011, ",\"channellocationid\":2111") + "," + sn(2402, 2011, ",\"channellocationid\":2111") + "," + sn(2403, 2012, "") + "]";

    /**
     * Builds one serial record as JSON. more is spliced right after channelstockid, so it must be
     * empty or start with a comma. The owner, keeper, stock status and stock type values equal the
     * defaults a new row of channel 2010 gets, which lets row-based serial filters match these
     * records.
     */
    static String sn(int id, int stock, String more) {
        return "{\"id\":" + id + ",\"number\":\"SN" + id + "\",\"channelid\":2010,\"itemid\":100,\"snstatus\":\"2\",\"lockstatus\":\"0\",\"channelstockid\":" + stock
                + more + ",\"ownerid\":2010,\"ownertype\":\"ocdbd_channel\",\"keeperid\":2010,\"keepertype\":\"ocdbd_channel\","
                + "\"channelstockstatusid\":1042689155454212096,\"channelstocktypeid\":1042808009622820864}";
    }

    /**
     * Opens with params instead of steps, flagged isfromchannelinvacc, plus a bill-type parameter
     * 2002 whose direction is "2". The header takes the given bill type, the parameter's
     * direction, sumqty 3 and a fixed remark. Row 0 keeps location 2112 and the product date as
     * passed, and no expiry date is filled.
     */
    @Test
    void billFromInventoryAccountIsFilledFromParameters() {
        String out = Scenarios.run("{\"user\":2000,\"form\":\"ococic_channeloutbill\",\"data\":{"
                + "\"ococic_outbill_parm\":[{\"id\":2002,\"outdirection\":\"2\"}]},\"params\":{\"isfromchannelinvacc\":true,"
                + "\"outchannelid\":2010,\"billtypeid\":2002,\"org\":1,\"currencyid\":1,\"sumqty\":3,\"itemid\":200,\"materielid\":200,"
                + "\"lotnumber\":\"LOT1\",\"productdate\":\"2024-01-05 00:00:00\",\"unitid\":1,\"quantity\":3,\"baseunitid\":1,"
                + "\"basequantity\":3,\"stockid\":2011,\"stockaddrid\":2112,\"ownertype\":\"ocdbd_channel\",\"ownerid\":2010}}");
        JSONObject bill = bill(out);
        assertEquals("库存调减", bill.getString("remark"));
        assertEquals(2002L, bill.getLongValue("billtypeid"));
        assertEquals("2", bill.getString("outdirection"));
        assertEquals(0, bill.getBigDecimal("sumqty").compareTo(new java.math.BigDecimal(3)));
        JSONObject r = row(bill, 0);
        assertEquals(2112L, r.getLongValue("stockaddrid"));
        assertEquals("2024-01-05 00:00:00", r.getString("productdate"));
        assertNull(r.get("expiredate"), out);
    }

    /**
     * The first run opens saved bill 2001 in EDIT with billstatus "B", and the loop requires each
     * lock or hide line to appear somewhere in the log. The second run passes an unsaved bill and
     * clicks bar_save with op save.
     */
    @Test
    void submittedOrPushedBillsAreLockedAndPushedToolbarRunsTheOperation() {
        // entries feeds both runs: row 0 is sourced from ocbsoc_saleorder and row 1 has no source.
        String entries = "\"billentry\":[{\"itemid\":100,\"stockid\":2011,\"quantity\":1,\"srcbillentity\":\"ocbsoc_saleorder\"},"
                + "{\"itemid\":200,\"stockid\":2012,\"quantity\":2}]";
        String out = Scenarios.run("{\"user\":2000,\"form\":\"ococic_channeloutbill\",\"status\":\"EDIT\",\"pk\":2001,\"data\":{"
                + "\"ococic_channeloutbill\":[{\"id\":2001,\"billstatus\":\"B\",\"billtypeid\":2002,\"outchannelid\":2010," + entries + "}]}}");
        for (String line : new String[] {"visible bar_save = false", "enable sn_deleterow = false", "enable chnloutbill_sn = false",
                "enable auxptyid row 0 = false", "enable stockaddrid row 1 = false", "enable billtypeid = false", "enable outdate = false"}) {
            assertTrue(out.contains(line), out);
        }
        // a new bill pushed from a sale order: the click is cancelled and its operation runs
        out = Scenarios.run("{\"user\":2000,\"form\":\"ococic_channeloutbill\",\"bill\":{\"outchannelid\":2010," + entries + "},"
                + "\"steps\":[{\"itemclick\":\"bar_save\",\"op\":\"save\"}]}");
        assertTrue(out.contains("mustinput orderchannelid = true"), out);
        // (?s) lets .* cross newlines. The pattern requires the save operation's success line to
        // be followed directly by the cancellation of the bar_save click, so the operation runs
        // before the click is cancelled. The \d+ inside the brackets accepts whatever id the save
        // assigns.
        assertTrue(out.matches("(?s).*operate save ococic_channeloutbill \\[\\d+\\]: success\nitem bar_save cancelled.*"), out);
    }

    /**
     * Seeds channel 2030. Four rows are added around setting order channel 2020, then the out
     * channel moves to 2030 and the bill type goes to 2004 and then 2002. The final bill has no
     * rows, so the out-channel change removes all four. Org and order channel end null, while
     * currency 1 and direction "1" remain. The chnloutbill_sn lock line is searched across the
     * whole log, so any step may have produced it.
     */
    @Test
    void channelsWipeRowsAndSetOrgCurrencyBillTypeLocksSerials() {
        String out = run("\"ocdbd_channel\":[{\"id\":2030,\"number\":\"C2030\",\"enable\":\"1\",\"status\":\"C\"}]",
                "{\"addrow\":\"billentry\"},{\"addrow\":\"billentry\"},{\"set\":\"orderchannelid\",\"value\":2020},"
                + "{\"addrow\":\"billentry\"},{\"addrow\":\"billentry\"},{\"set\":\"outchannelid\",\"value\":2030},"
                + "{\"set\":\"billtypeid\",\"value\":2004},{\"set\":\"billtypeid\",\"value\":2002}");
        JSONObject bill = bill(out);
        assertEquals(0, bill.getJSONArray("billentry").size());
        assertNull(bill.get("org"), out);
        assertNull(bill.get("orderchannelid"), out);
        assertEquals(1L, bill.getLongValue("currencyid"));
        assertTrue(out.contains("enable chnloutbill_sn row 0 = false"), out);
        assertEquals("1", bill.getString("outdirection"));
    }

    /**
     * Seeds LOT1 (2201) with a date entry and LOT2 (2202) without one, both for item 200, with
     * inventory balances of 5 for LOT1 and 0 for LOT2. Row 0 moves to warehouse 2012 and then back
     * to 2011, and row 1's warehouse is cleared before the items are set.
     */
    @Test
    void warehouseLotAndSerialPickers() {
        String out = run("\"ococic_lot\":[{\"id\":2201,\"number\":\"LOT1\",\"itemid\":200,\"enable\":\"1\",\"ococic_lotdate\":"
                + "[{\"id\":2211,\"productdate\":\"2024-01-05\",\"expiredate\":\"2025-01-05\"}]},"
                + "{\"id\":2202,\"number\":\"LOT2\",\"itemid\":200,\"enable\":\"1\"}],\"ococic_channelinvacc\":["
                + "{\"id\":2301,\"channelid\":2010,\"itemid\":200,\"lotid\":2201,\"baseqty\":5},"
                + "{\"id\":2302,\"channelid\":2010,\"itemid\":200,\"lotid\":2202,\"baseqty\":0}]," + SERIALS,
                "{\"addrow\":\"billentry\"},{\"addrow\":\"billentry\"},{\"set\":\"stockid\",\"row\":0,\"value\":2012},"
                + "{\"set\":\"stockid\",\"row\":0,\"value\":2011},{\"set\":\"stockid\",\"row\":1,\"value\":null},"
                + "{\"set\":\"itemid\",\"row\":0,\"value\":100},{\"set\":\"itemid\",\"row\":1,\"value\":200},"
                + "{\"click\":\"lotnumber\",\"row\":1},{\"set\":\"lotid\",\"row\":1,\"value\":2202},"
                + "{\"set\":\"lotnumber\",\"row\":1,\"value\":\"LOT1\"},{\"set\":\"lotnumber\",\"row\":0,\"value\":\" LOT1\u3000\"},"
                + "{\"click\":\"serialnumber\",\"row\":0},{\"addrow\":\"chnloutbill_sn\"},"
                + "{\"set\":\"serialid\",\"row\":0,\"parentrow\":0,\"value\":2401},{\"addrow\":\"chnloutbill_sn\"},"
                + "{\"set\":\"serialnumber\",\"row\":1,\"parentrow\":0,\"value\":\" SN2402\u3000\"},"
                + "{\"addrow\":\"billentry\"},{\"set\":\"itemid\",\"row\":2,\"value\":200},{\"set\":\"lotnumber\",\"row\":2,\"value\":\" LOT1\u3000\"}");
        // The lock and unlock lines for row 0's location must be adjacent and in that order.
        assertTrue(out.contains("enable stockaddrid row 0 = false\nenable stockaddrid row 0 = true"), out);
        // Only 2201 is offered, because LOT2's balance is 0.
        assertTrue(out.contains("F7 lotid filters: [itemid = 200, enable = 1, id in [2201]]"), out);
        assertTrue(out.contains("F7 serialid filters: [itemid = 100, snstatus = 2, lockstatus = 0, channelid = 2010, channelstockid = 2011, "
                + "channellocationid = 2111, channelstockstatusid = 1042689155454212096"), out);
        // 2403 drops out because it lies in warehouse 2012, not in row 0's 2011.
        assertTrue(out.contains("F7 serialid rows: [2401, 2402]"), out);
        JSONObject bill = bill(out);
        JSONObject phone = row(bill, 0);
        assertEquals(2111L, phone.getLongValue("stockaddrid"));
        assertEquals("LOT1", phone.getString("lotnumber"));
        // Row 0 holds item 100 while both seeded lots are for item 200, so the trimmed LOT1
        // matches no lot and lotid stays null.
        assertNull(phone.get("lotid"), out);
        JSONArray sns = phone.getJSONArray("chnloutbill_sn");
        assertEquals("SN2401", sns.getJSONObject(0).getString("serialnumber"));
        // The typed serial had a leading space and a trailing ideographic space, and it is stored
        // trimmed.
        assertEquals("SN2402", sns.getJSONObject(1).getString("serialnumber"));
        JSONObject tea = row(bill, 1);
        // Row 1 first got lotid 2202 and then the typed LOT1. The typed number wins, giving lot
        // 2201 and the expiry from LOT1's date entry with a time part added.
        assertEquals(2201L, tea.getLongValue("lotid"));
        assertEquals("2025-01-05 00:00:00", tea.getString("expiredate"));
        // a typed number with spaces is trimmed before its lot is looked up
        JSONObject spaced = row(bill, 2);
        assertEquals("LOT1", spaced.getString("lotnumber"));
        assertEquals(2201L, spaced.getLongValue("lotid"), out);
        assertEquals("2025-01-05 00:00:00", spaced.getString("expiredate"));
    }

    /**
     * The steps scan SN2401 twice and then an unknown NOPE. Next the batch dialog opens: its first
     * OK is sent empty, and the second sends three numbers split by a newline and a space.
     */
    @Test
    void serialsByScanAndByBatchDialogGroupIntoRows() {
        String out = run(SERIALS, "{\"set\":\"sninput\",\"value\":\"SN2401\"},{\"set\":\"sninput\",\"value\":\"SN2401\"},"
                + "{\"set\":\"sninput\",\"value\":\"NOPE\"},{\"click\":\"snbatchinput\"},{\"child\":[{\"click\":\"btnok\"},"
                + "{\"set\":\"sninput\",\"value\":\"SN2402\\nSN2403 SN2401\"},{\"click\":\"btnok\"}]}");
        assertTrue(out.contains("tip: 未找到序列号:[NOPE]"), out);
        // The return line follows the dialog's show line directly, so the empty first OK returned
        // nothing to the parent.
        assertTrue(out.contains("show ococic_batchinputserial Modal {}\nreturn to parent: [\"SN2402\",\"SN2403\",\"SN2401\"]"), out);
        JSONObject bill = bill(out);
        assertEquals("", bill.getString("sninput"));
        // Trace of the total 3: row 0 holds SN2401 and SN2402 (quantity 2) and row 1 holds SN2403.
        // The second scan of SN2401 and its repeat in the batch add nothing.
        assertEquals(0, bill.getBigDecimal("sumqty").compareTo(new java.math.BigDecimal(3)));
        JSONObject first = row(bill, 0);
        assertEquals(2, first.getJSONArray("chnloutbill_sn").size());
        assertEquals(0, first.getBigDecimal("quantity").compareTo(new java.math.BigDecimal(2)));
        // SN2402 shares warehouse 2011 and location 2111 with SN2401, so it joins row 0; SN2403 in
        // warehouse 2012 opens row 1.
        assertEquals(2111L, first.getLongValue("stockaddrid"));
        JSONObject second = row(bill, 1);
        assertEquals(2012L, second.getLongValue("stockid"));
        assertEquals("SN2403", second.getJSONArray("chnloutbill_sn").getJSONObject(0).getString("serialnumber"));
        // SN2402 matches row 1, SN2404 the sourced row 2 that holds its one serial: the batch is refused whole
        out = run(SERIALS.replace("]", "," + sn(2404, 2012, "") + "]"), "{\"set\":\"sninput\",\"value\":\"SN2401\"},"
                + "{\"set\":\"sninput\",\"value\":\"SN2403\"},{\"set\":\"srcbillnumber\",\"row\":1,\"value\":\"SO-1\"},"
                + "{\"click\":\"snbatchinput\"},{\"child\":[{\"set\":\"sninput\",\"value\":\"SN2402 SN2404\"},{\"click\":\"btnok\"}]}");
        // The second run adds SN2404 in warehouse 2012 by replacing the only closing bracket in
        // SERIALS, which is at its end. Row 0 then keeps one serial and quantity 1, showing that
        // no part of the refused batch was applied.
        assertTrue(out.contains("tip: 第2行分录，序列号数量已超商品数量！"), out);
        first = row(bill(out), 0);
        assertEquals(1, first.getJSONArray("chnloutbill_sn").size(), out);
        assertEquals(0, first.getBigDecimal("quantity").compareTo(java.math.BigDecimal.ONE), out);
    }

    /**
     * Operations run both before and after rows exist. expected lists log fragments in the order
     * they must appear, and the loop searches each one from where the previous one was found. The
     * bill ends in status "C" after submit, audit and confirm delivery. The last run uses user 1,
     * for whom adding a row is cancelled.
     */
    @Test
    void operationChecksAndSerialLocks() {
        String out = run("", "{\"operate\":\"confirmdelivery\"},{\"operate\":\"newsubentry\"},{\"operate\":\"save\"},{\"operate\":\"audit\"},"
                + "{\"addrow\":\"billentry\"},{\"operate\":\"newsubentry\"},{\"addrow\":\"billentry\"},{\"set\":\"itemid\",\"row\":1,\"value\":200},"
                + "{\"operate\":\"newsubentry\"},{\"set\":\"itemid\",\"row\":0,\"value\":100},{\"operate\":\"submit\"},"
                + "{\"operate\":\"snreinsert\"},{\"operate\":\"save\"},{\"operate\":\"audit\"},{\"operate\":\"confirmdelivery\"}");
        String[] expected = {"message: 审核状态才能确认出库\noperation confirmdelivery cancelled",
                "message: 请先添加分录。\nmessage: 请先添加商品信息。\noperation newsubentry cancelled",
                "message: 至少要有一条分录。\noperation save cancelled", "message: 只允许对提交状态的单据进行审核。\noperation audit cancelled",
                "message: 请先选择商品。\noperation newsubentry cancelled",
                "message: 商品未启用序列号管理，不允许录入序列号。\noperation newsubentry cancelled",
                "enable sn_deleterow = false\nenable chnloutbill_sn = false\noperate snreinsert",
                "enable chnloutbill_sn = true\nenable bar_audit = false",
                "enable bar_audit = true\nvisible bar_save = false\nenable bar_save = false",
                "operate confirmdelivery ococic_channeloutbill"};
        int at = 0;
        for (String part : expected) {
            at = out.indexOf(part, at);
            assertTrue(at >= 0, part + "\n" + out);
        }
        assertEquals("C", bill(out).getString("billstatus"));
        out = Scenarios.run("{\"user\":1,\"form\":\"ococic_channeloutbill\",\"steps\":[{\"addrow\":\"billentry\"}]}");
        assertTrue(out.contains("message: 请先选择出库渠道。\noperation newentry cancelled"), out);
    }

    /**
     * Seeds an authorization tying order channel 2020 to sale channel 2010, which is why the order
     * channel picker is narrowed to 2020. Pickers opened before an item or warehouse is chosen are
     * cancelled with a message or tip. Once row 0 has item 200, the unit picker offers units 1 and
     * 2. The fragment ending in itemtypeid != 1001 checks only the end of the item picker's filter
     * list.
     */
    @Test
    void pickersAreNarrowedAndOutOfOrderPicksCancelled() {
        String out = run("\"ocdbd_channel_authorize\":[{\"id\":2501,\"orderchannel\":2020,\"salechannel\":2010,\"saleorg\":1,\"enable\":\"1\"}]",
                "{\"f7\":\"outchannelid\"},{\"f7\":\"orderchannelid\"},{\"addrow\":\"billentry\"},{\"addrow\":\"billentry\"},"
                + "{\"set\":\"stockid\",\"row\":1,\"value\":null},{\"f7\":\"unitid\",\"row\":0},{\"f7\":\"materielid\",\"row\":0},"
                + "{\"f7\":\"stockaddrid\",\"row\":1},{\"f7\":\"stockid\",\"row\":1},{\"f7\":\"stockaddrid\",\"row\":0},"
                + "{\"set\":\"itemid\",\"row\":0,\"value\":200},{\"f7\":\"unitid\",\"row\":0},{\"f7\":\"itemid\",\"row\":0}");
        String[] expected = {"F7 outchannelid rows: [2010]", "F7 orderchannelid filters: [id in [2020]]",
                "tip: 请先选择商品。\nF7 unitid cancelled", "message: 请先选择商品。\nF7 materielid cancelled",
                "message: 请选择仓库。\nF7 stockaddrid cancelled", "F7 stockid rows: [2011, 2012]",
                "F7 stockaddrid rows: [2111, 2112]", "F7 unitid rows: [1, 2]", "itemtypeid != 1001]"};
        for (String part : expected) {
            assertTrue(out.contains(part), part + "\n" + out);
        }
        out = Scenarios.run("{\"user\":1,\"form\":\"ococic_channeloutbill\",\"steps\":[{\"f7\":\"orderchannelid\"}]}");
        assertTrue(out.contains("message: 请先选择出库渠道。\nF7 orderchannelid cancelled"), out);
    }

    /**
     * dims closes each record with its brace, so each seeded balance is made of its opening fields
     * plus dims, and all three balances sit in warehouse 2011. Trace: row 0, item 100, reads 7.5.
     * Row 1, item 200 in unit 2, reads (20 + 4) / 12 = 2. Row 2, moved to warehouse 2012, has no
     * balance and reads 0.
     */
    @Test
    void availableStockIsQueriedForEveryRow() {
        String dims = ",\"channelstockid\":2011,\"channellocationid\":2111,\"channelstockstatusid\":1042689155454212096,"
                + "\"channelstocktypeid\":1042808009622820864,\"ownerid\":2010,\"ownertype\":\"ocdbd_channel\",\"keeperid\":2010,\"keepertype\":\"ocdbd_channel\"}";
        String out = run("\"ococic_channelinvacc\":[{\"id\":2301,\"channelid\":2010,\"itemid\":100,\"baseqty\":7.5" + dims
                + ",{\"id\":2302,\"channelid\":2010,\"itemid\":200,\"baseqty\":20" + dims + ",{\"id\":2303,\"channelid\":2010,\"itemid\":200,\"baseqty\":4" + dims + "]",
                "{\"addrow\":\"billentry\"},{\"addrow\":\"billentry\"},{\"addrow\":\"billentry\"},{\"set\":\"itemid\",\"row\":0,\"value\":100},"
                + "{\"set\":\"itemid\",\"row\":1,\"value\":200},{\"set\":\"unitid\",\"row\":1,\"value\":2},{\"set\":\"itemid\",\"row\":2,\"value\":200},"
                + "{\"set\":\"stockid\",\"row\":2,\"value\":2012},{\"operate\":\"queryavailableqty\"}");
        JSONObject bill = bill(out);
        assertEquals("7.5", row(bill, 0).getString("availableqty"));
        assertEquals("2", row(bill, 1).getString("availableqty"));
        assertEquals("0", row(bill, 2).getString("availableqty"));
        assertTrue(out.contains("success: 显示可用库存完成。"), out);
    }

    /**
     * Import names items, warehouses and locations by number. Row 0 is imported with location
     * number L2112 yet ends with 2111, its warehouse's default location, while row 1's warehouse
     * 2012 gets no location. sumqty is 2 + 3 = 5.
     */
    @Test
    void importPutsDefaultLocationsAndTheSum() {
        String out = run("", "{\"import\":{\"billno\":\"IMP-2001\",\"billentry\":[{\"itemid\":{\"number\":\"I100\"},"
                + "\"stockid\":{\"number\":\"W2011\"},\"stockaddrid\":{\"number\":\"L2112\"},\"quantity\":2},"
                + "{\"itemid\":{\"number\":\"I200\"},\"stockid\":{\"number\":\"W2012\"},\"quantity\":3}]}}");
        JSONObject bill = bill(out);
        assertEquals(2111L, row(bill, 0).getLongValue("stockaddrid"));
        assertNull(row(bill, 1).get("stockaddrid"), out);
        assertEquals(0, bill.getBigDecimal("sumqty").compareTo(new java.math.BigDecimal(5)));
    }
}
