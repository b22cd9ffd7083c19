/*
 * These tests drive the in-bill write-back plugin through Scenarios.run. Each run takes a JSON
 * scenario of stored records and a writeback block naming the source entity, the operation, the
 * plugin class and the primary keys, and it returns printed output. Each test builds one scenario
 * with an OP placeholder and reruns it for audit, unaudit or another operation. The records are
 * then read from the last output line, in pks order followed by show order.
 */
package kd.occ.ococic.formplugin.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.occ.ococic.formplugin.Scenarios;

/** The in-bill's write-back to delivery records and sale orders on audit and unaudit. */
class StockInBillWriteBackPluginTest {

    /**
     * Earlier output lines are log text, such as the "read source fields" and "saved ..." lines
     * that the tests search with contains, so only the final line is parsed as the resulting
     * record array.
     */
    static JSONArray last(String out) {
        String[] lines = out.trim().split("\n");
        return JSON.parseArray(lines[lines.length - 1]);
    }

    /**
     * Walks record, then deliverydetail[detail], then subentryentity[sub]; getBoolean gives null
     * when issign is absent, which lets the tests tell an untouched serial from one written as
     * false.
     */
    static Boolean issign(JSONObject record, int detail, int sub) {
        return record.getJSONArray("deliverydetail").getJSONObject(detail).getJSONArray("subentryentity").getJSONObject(sub).getBoolean("issign");
    }

    @Test
    void deliveryRecordsGetStatusSignerAndSignedSerials() {
        // In-bill 4001 points its entry at delivery record 4001 with SN-A and SN-B. In-bill 4002
        // also uses sourceid 4001, but its srcbillentity is the sale order, so SN-C is expected
        // not to match.
        String scenario = """
            {"data":{"ocbsoc_delivery_record":[
             {"id":4001,"closestatus":"A","billstatus":"B","deliverydetail":[{"id":4011,"deliverqty":3,"signqty":2,"subentryentity":[
               {"id":4111,"serialnumber":"SN-A"},{"id":4112,"serialnumber":"SN-B"},{"id":4113,"serialnumber":"SN-C"}]},{"id":4012,"deliverqty":1,"refuseqty":1}]},
             {"id":4002,"closestatus":"B","billstatus":"C","signer":1,"signtime":"2026-01-01","deliverydetail":[{"id":4021,"deliverqty":1}]},
             {"id":4003,"closestatus":"B","billstatus":"B","deliverydetail":[{"id":4031,"deliverqty":1,"refuseqty":1}]}],
            "ococic_channelinbill":[
             {"id":4001,"billentry":[{"id":4011,"sourceid":4001,"srcbillentity":"ocbsoc_delivery_record","subentryentity":[{"id":4111,"serialnumber":"SN-A"},{"id":4112,"serialnumber":"SN-B"}]}]},
             {"id":4002,"billentry":[{"id":4021,"sourceid":4001,"srcbillentity":"ocbsoc_saleorder","subentryentity":[{"id":4121,"serialnumber":"SN-C"}]}]}]},
            "writeback":{"source":"ocbsoc_delivery_record","op":"OP","plugin":"kd.occ.ococic.formplugin.wb.StockInBillWriteBackPlugin","pks":[4001,4002,4003]}}""";
        String out = Scenarios.run(scenario.replace("OP", "audit"));
        // The logged field list is checked verbatim, order included.
        assertTrue(out.contains("read source fields: [signqty, refuseqty, deliverqty, closestatus, billstatus]"), out);
        JSONArray recs = last(out);
        JSONObject signed = recs.getJSONObject(0);
        // Record 4001 has signqty 2 of deliverqty 3 on its first detail, and the expected result
        // is status D with signer 1 and a non-null signtime.
        assertEquals("D", signed.getString("billstatus"));
        assertEquals(1L, signed.getLongValue("signer"));
        assertTrue(signed.getString("signtime") != null);
        assertEquals(Boolean.TRUE, issign(signed, 0, 0));
        assertEquals(Boolean.TRUE, issign(signed, 0, 1));
        // SN-C came in on a bill from another source
        assertNull(issign(signed, 0, 2));
        // nothing signed or refused: back to B without signer
        assertEquals("B", recs.getJSONObject(1).getString("billstatus"));
        // Record 4002 is stored with signer and signtime, so this checks that the write-back
        // clears them rather than leaving them.
        assertNull(recs.getJSONObject(1).get("signer"));
        assertNull(recs.getJSONObject(1).get("signtime"));
        // refused only, not closed: C
        assertEquals("C", recs.getJSONObject(2).getString("billstatus"));
        // unaudit unsigns the serials
        JSONObject unsigned = last(Scenarios.run(scenario.replace("OP", "unaudit"))).getJSONObject(0);
        // FALSE rather than null, so unaudit is expected to write the flag explicitly.
        assertEquals(Boolean.FALSE, issign(unsigned, 0, 0));
        // another operation writes nothing back
        out = Scenarios.run(scenario.replace("OP", "submit"));
        // No "saved" line means nothing was written, so record 4002 keeps its stored status C.
        assertFalse(out.contains("saved"), out);
        assertEquals("C", last(out).getJSONObject(1).getString("billstatus"));
    }

    @Test
    void saleOrdersGetSignAndBillStatusAndUpstreamTotals() {
        // Rows 4011 and 4012 of order 4001 both link to entry 4021 of upstream order 4002. Row
        // 4013 carries a combinationid and links to the non-"G" order 4003. Order 4005 has no
        // itementry at all.
        String scenario = """
            {"data":{"ocbsoc_saleorder":[
             {"id":4001,"billstatus":"C","signstatus":"A","itementry":[
              {"id":4011,"entryclosestatus":"A","approvebaseqty":10,"totaloutstockbaseqty":10,"totalinstockbaseqty":10,"totalsignedbaseqty":10,
               "srcbillentity":"ocbsoc_saleorder","srcbillid":4002,"srcbillentryid":4021},
              {"id":4012,"entryclosestatus":"B","approvebaseqty":6,"totaloutstockbaseqty":4,"totalinstockbaseqty":4,"totalsignedbaseqty":4,
               "srcbillentity":"ocbsoc_saleorder","srcbillid":4002,"srcbillentryid":4021},
              {"id":4013,"entryclosestatus":"A","combinationid":100,"approvebaseqty":99,"srcbillid":4003,"srcbillentryid":4031}]},
             {"id":4002,"pursalemodel":"G","billstatus":"C","itementry":[{"id":4021,"entryclosestatus":"A","approvebaseqty":14,"totaloutstockbaseqty":14}]},
             {"id":4003,"pursalemodel":"A","billstatus":"C","itementry":[{"id":4031,"entryclosestatus":"A","approvebaseqty":1}]},
             {"id":4004,"billstatus":"C","signstatus":"A","itementry":[{"id":4041,"entryclosestatus":"A","approvebaseqty":10,"totaloutstockbaseqty":5,"totalinstockbaseqty":3}]},
             {"id":4005,"billstatus":"C","signstatus":"A"}]},
            "writeback":{"source":"ocbsoc_saleorder","op":"OP","plugin":"kd.occ.ococic.formplugin.wb.StockInBillWriteBackPlugin",
             "pks":[4001,4004,4005],"show":[4002,4003]}}""";
        String out = Scenarios.run(scenario.replace("OP", "audit"));
        JSONArray orders = last(out);
        // open 10/10 and closed 4/4 (the combined row 4013 not counted): complete
        assertStatus(orders.getJSONObject(0), "D", "F");
        // out 5 of 10: partly out, not complete
        assertStatus(orders.getJSONObject(1), "C", "D");
        // no entries: not saved
        assertStatus(orders.getJSONObject(2), "A", "C");
        // Order 4005 must keep its stored A and C and produce no save.
        assertFalse(out.contains("saved ocbsoc_saleorder 4005"), out);
        // upstream "G" order: totals of the linked rows, then its own status
        JSONObject upstream = orders.getJSONObject(3);
        JSONObject e = upstream.getJSONArray("itementry").getJSONObject(0);
        // 14 is 10 from row 4011 plus 4 from row 4012, both linked to 4021; the signed total sums
        // the same way.
        assertEquals(14, e.getIntValue("totalinstockbaseqty"));
        assertEquals(14, e.getIntValue("totalsignedbaseqty"));
        // With 14 of its approved 14 now in and signed, the upstream order reaches the same D/F as
        // a fully signed order.
        assertStatus(upstream, "D", "F");
        // upstream order that is not "G": skipped
        assertFalse(out.contains("saved ocbsoc_saleorder 4003"), out);
        assertEquals("C", orders.getJSONObject(4).getString("billstatus"));
        orders = last(Scenarios.run(scenario.replace("OP", "unaudit")));
        // After unaudit the sign status drops to B, while the bill status stays at what audit
        // produced: F for 4001 and D for 4004.
        assertStatus(orders.getJSONObject(0), "B", "F");
        assertStatus(orders.getJSONObject(1), "B", "D");
    }

    /**
     * Passing the whole order JSON as the message shows both statuses when either check fails.
     */
    private static void assertStatus(JSONObject order, String sign, String bill) {
        assertEquals(sign, order.getString("signstatus"), order.toString());
        assertEquals(bill, order.getString("billstatus"), order.toString());
    }
}
