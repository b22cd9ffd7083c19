/*
 * Runs the transfer bill form and list with the B2B plugins named in each scenario, reusing run,
 * last, row and eq from TransBillEditTest. The form tests check which side the login channel fills
 * (out or in, depending on the driver parameter), the pre-submit toolbar states and the save that
 * precedes it, and picker filters. The list tests check toolbar hiding and a filter on the login
 * channel. Output is read both as log lines and as the final bill.
 */
package kd.occ.ococic.formplugin.transbill;

import static kd.occ.ococic.formplugin.transbill.TransBillEditTest.eq;
import static kd.occ.ococic.formplugin.transbill.TransBillEditTest.last;
import static kd.occ.ococic.formplugin.transbill.TransBillEditTest.row;
import static kd.occ.ococic.formplugin.transbill.TransBillEditTest.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** B2B transfer bill form and list (TransBillB2bEdit, TransBillB2bList). */
class TransBillB2bTest {

    /**
     * Spliced into each form scenario to select the B2B edit plugin; list scenarios name
     * TransBillB2bList instead.
     */
    private static final String EDIT = "\"plugin\":\"kd.occ.ococic.formplugin.transbill.TransBillB2bEdit\"";

    /**
     * With no parameter seeded, login channel 10 fills the out channel, its header warehouse 3012
     * and the bill channel. Seeding parameter 3001 with driver B moves channel 10 to the in
     * channel instead.
     */
    @Test
    void newBillTakesTheLoginChannel() {
        String out = run("{\"form\":\"ococic_transbill\"," + EDIT + ",\"steps\":[]}");
        JSONObject bill = last(out);
        eq("10", bill.get("outchannelid"), out);
        assertNull(bill.get("inchannelid"), out);
        eq("1", bill.get("settlecurrencyid"), out);
        eq("3012", bill.get("outwarehouseid_h"), out);
        eq("10", bill.get("transbillchannelid"), out);
        // driver B (the scenario's own parameter for bill type 3001): the login channel is the in channel
        out = run("{\"form\":\"ococic_transbill\"," + EDIT + ",\"data\":{\"ococic_transbill_parm\":[{\"id\":3001,"
                + "\"transbilltype\":\"0\",\"transbilldriver\":\"B\"}]},\"steps\":[]}");
        bill = last(out);
        assertNull(bill.get("outchannelid"), out);
        eq("10", bill.get("inchannelid"), out);
        eq("10", bill.get("transbillchannelid"), out);
        // drawn rows keep the channels and take the out channel on both sides
        out = run("{\"form\":\"ococic_transbill\"," + EDIT + """
                ,"status":"EDIT","pk":3803,"data":{"ococic_transbill":[{"id":3803,"billno":"TB-18","billstatus":"A",
                "billtypeid":3001,"saleorgid":1,"settlecurrencyid":1,"outchannelid":10,"inchannelid":20,"transbilldriver":"A",
                "datasources":"ocbsoc_saleorder"}]},"steps":[{"operate":"selecttransgoods"},{"child":[{"operate":"search"},
                {"select":[1,3],"entry":"entryentity"},{"operate":"submit"}]}]}""");
        bill = last(out);
        eq("20", bill.get("inchannelid"), out);
        for (int i = 0; i < 2; i++) {
            JSONObject r = row(bill, i);
            eq("10", r.get("outownerid"), out);
            eq("10", r.get("inownerid"), out);
            eq("10", r.get("inkeeperid"), out);
            eq("3012", r.get("outwarehouseid"), out);
            assertNull(r.get("inwarehouseid"), out);
        }
    }

    @Test
    void preSubmitButtonsAndItsSave() {
        // The system parameter turns pre-submit on for the transfer bill. The first run opens
        // submitted bill 3810 with it, and the second run has no such parameter.
        String sysparam = "\"ocbase_sysparam\":[{\"id\":3001,\"entity\":\"ococic_transbill\",\"presubmit\":true}]";
        // a submitted bill: presubmit shown but disabled, and no automatic save
        String out = run("{\"form\":\"ococic_transbill\"," + EDIT + ",\"status\":\"EDIT\",\"pk\":3810,\"data\":{" + sysparam
                + ",\"ococic_transbill\":[{\"id\":3810,\"billno\":\"TB-19\",\"billstatus\":\"B\",\"billtypeid\":3001,"
                + "\"saleorgid\":1,\"outchannelid\":10}]},\"steps\":[{\"operate\":\"presubmit\"}]}");
        assertTrue(out.contains("visible bar_submit = false"), out);
        assertTrue(out.contains("visible bar_unsubmit = false"), out);
        assertTrue(out.contains("enable bar_presubmit = false"), out);
        // No cp_save line appears at all: the already submitted bill is not saved before presubmit
        // runs.
        assertFalse(out.contains("cp_save"), out);
        assertTrue(out.contains("operate presubmit ococic_transbill [3810]: success"), out);
        // no pre-submit: a saved new bill hides it, and presubmit saves first
        out = run("{\"form\":\"ococic_transbill\"," + EDIT + ",\"steps\":[{\"operate\":\"presubmit\"}]}");
        assertTrue(out.contains("visible bar_presubmit = false"), out);
        assertTrue(out.contains("visible bar_cancelpresubmit = false"), out);
        // The id exists only after the automatic save, and the cp_save line must name that same
        // id.
        Object id = last(out).get("id");
        assertNotNull(id, out);
        assertTrue(out.contains("operate cp_save ococic_transbill [" + id + "]: success"), out);
        // With pre-submit on, the list hides both submit and unsubmit.
        out = run("{\"list\":\"ococic_transbill\",\"plugin\":\"kd.occ.ococic.formplugin.transbill.TransBillB2bList\",\"data\":{"
                + sysparam + "},\"steps\":[]}");
        assertTrue(out.contains("visible tblsubmit = false"), out);
        assertTrue(out.contains("visible tblunsubmit = false"), out);
    }

    @Test
    void pickersAndListFilterFollowTheLoginChannel() {
        // The out picker is limited to 10 and 20, and the in picker to 3010 and 20. The out
        // channel is then cleared before the item picker opens, and the picker still lists rows.
        String out = run("{\"form\":\"ococic_transbill\"," + EDIT + ",\"steps\":[{\"addrow\":\"itementry\"},"
                + "{\"f7\":\"outchannelid\"},{\"f7\":\"inchannelid\"},{\"set\":\"outchannelid\",\"value\":null},{\"f7\":\"itemid\",\"row\":0}]}");
        assertTrue(out.contains("F7 outchannelid filters: [id in [10, 20]]"), out);
        assertTrue(out.contains("F7 inchannelid filters: [id in [3010, 20]]"), out);
        // the item picker skips the transfer bill's out-channel check
        assertTrue(out.contains("F7 itemid rows: "), out);
        out = run("""
                {"list":"ococic_transbill","plugin":"kd.occ.ococic.formplugin.transbill.TransBillB2bList","data":{
                "ococic_transbill":[{"id":3810,"billno":"TB-21","billstatus":"B","outchannelid":10},{"id":3811,"billno":"TB-21b",
                "billstatus":"A","outchannelid":20,"transbillchannelid":10},{"id":3812,"billno":"TB-21c","billstatus":"A",
                "outchannelid":20,"transbillchannelid":20}]},"steps":[]}""");
        // Only bills whose bill channel or out channel is 10 pass: 3810 by its out channel and
        // 3811 by its bill channel, while 3812 has 20 in both.
        assertTrue(out.contains("list ococic_transbill filters: [transbillchannelid = 10 OR outchannelid = 10]"), out);
        assertTrue(out.contains("list ococic_transbill rows: [3810, 3811]"), out);
    }
}
