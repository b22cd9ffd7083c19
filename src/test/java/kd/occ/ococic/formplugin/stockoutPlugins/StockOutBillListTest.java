/*
 * Opens the out-bill list for user 2000, clicks batchquerysn and drives the child dialog. The
 * checks follow the logged sequence: list rows newest first, the dialog's serial picker filtered
 * to the user's channel, the numbers returned to the list, and the list refiltered on those serial
 * numbers with snquantity above 0. bill builds the seeded bills.
 */
package kd.occ.ococic.formplugin.stockoutPlugins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.occ.ococic.formplugin.Scenarios;

/** The out-bill list searched by serial numbers through the batchquerysn dialog (BatchQuerySerial). */
class StockOutBillListTest {

    @Test
    void serialSearchDialogFiltersTheListNewestFirst() {
        // Bill 2003 is the newest and holds SN2401, but its snquantity is 0, so the final filter
        // drops it and leaves 2002 and 2001.
        String bills = "\"ococic_channeloutbill\":[" + bill(2001, "2024-01-01", 1, "SN2401") + "," + bill(2002, "2024-02-01", 1, "SN2402")
                + "," + bill(2003, "2024-03-01", 0, "SN2401") + "]";
        String out = Scenarios.run("{\"user\":2000,\"list\":\"ococic_channeloutbill\",\"data\":{"
                + "\"ococic_snmainfile\":[{\"id\":2401,\"number\":\"SN2401\",\"channelid\":2010},{\"id\":2402,\"number\":\"SN2402\",\"channelid\":2010},"
                + "{\"id\":2403,\"number\":\"SN2403\",\"channelid\":10}]," + bills + "},\"steps\":[{\"itemclick\":\"batchquerysn\"},"
                + "{\"child\":[{\"click\":\"btnok\"},{\"f7\":\"sn\"},{\"set\":\"sn\",\"value\":[2401,2402]},{\"click\":\"btnok\"}]}]}");
        String[] expected = {"list ococic_channeloutbill rows: [2003, 2002, 2001]", "show ococic_batchquerysn Floating",
                "F7 sn filters: [channelid in [2010]]\nF7 sn rows: [2401, 2402]", "return to parent: [\"SN2401\",\"SN2402\"]",
                "close ococic_batchquerysn\nlist ococic_channeloutbill filters: [billentry.snquantity > 0 AND "
                        + "billentry.chnloutbill_sn.serialnumber in [SN2401, SN2402]] order: modifytime desc, billno desc\n"
                        + "list ococic_channeloutbill rows: [2002, 2001]"};
        // Each fragment is searched from where the previous one was found, so the log must follow
        // this order.
        int at = 0;
        for (String part : expected) {
            at = out.indexOf(part, at);
            assertTrue(at >= 0, part + "\n" + out);
        }
        // the empty input returned nothing
        assertTrue(out.indexOf("return to parent") == out.lastIndexOf("return to parent"), out);
    }

    /**
     * Builds one bill with a single entry holding one serial. Entry and serial ids are derived
     * from the bill id (+100 and +600), so they stay unique across the seeded bills.
     */
    private static String bill(int id, String modified, int snQty, String sn) {
        return "{\"id\":" + id + ",\"billno\":\"SO-" + id + "\",\"outchannelid\":2010,\"modifytime\":\"" + modified
                + "\",\"billentry\":[{\"id\":" + (id + 100) + ",\"snquantity\":" + snQty + ",\"chnloutbill_sn\":[{\"id\":" + (id + 600)
                + ",\"serialnumber\":\"" + sn + "\"}]}]}";
    }
}
