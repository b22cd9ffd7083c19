package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The host's child-form round trips, through the serial dialogs as the platform opens them. */
class SerialDialogTest {

    @Test
    void batchQueryFromTheInBillListNarrowsItsRows() {
        String out = Runner.run("""
                {"user": 1, "data": {"ococic_channelinbill": [
                  {"id": 1, "billno": "IN-1", "billentry": [{"id": 11, "serialqty": 2, "subentryentity": [{"id": 111, "serialnumber": "SN1"}]}]},
                  {"id": 2, "billno": "IN-2", "billentry": [{"id": 21, "serialqty": 1, "subentryentity": [{"id": 211, "serialnumber": "SN2"}]}]}]},
                 "list": "ococic_channelinbill",
                 "steps": [{"itemclick": "batchquerysn"},
                           {"child": [{"set": "sninput", "value": " SN2\\nSN9 "}, {"click": "btnok"}]}]}
                """);
        assertTrue(out.contains("list ococic_channelinbill rows: [2, 1]\nshow ococic_batchquerysn Floating"), out);
        assertTrue(out.contains("close ococic_batchquerysn\nlist ococic_channelinbill filters: [billentry.serialqty > 0"
                + " AND billentry.subentryentity.serialnumber in [SN2, SN9]] order: modifytime desc, billno desc\n"
                + "list ococic_channelinbill rows: [2]\n"), out);
    }

    @Test
    void batchInputReturnsTheSerialsToTheInBill() {
        String out = Runner.run("""
                {"user": 1, "data": {
                   "ocdbd_channel": [{"id": 10, "number": "C10", "enable": "1", "status": "C", "snmanager": "A", "currency": 1}],
                   "bd_currency": [{"id": 1, "number": "CNY"}],
                   "ocbase_userchannel": [{"id": 1, "user": 1, "channel": 10, "isdefault": true}],
                   "ocdbd_iteminfo": [{"id": 100, "number": "I100", "enableserial": true}],
                   "ococic_snmainfile": [{"id": 500, "number": "SN1", "channelid": 10, "itemid": 100, "snstatus": "1"}]},
                 "form": "ococic_channelinbill",
                 "steps": [{"click": "snbatchinput"},
                           {"child": [{"set": "sninput", "value": "SN1\\n\\nSN9"}, {"click": "btnok"}]}]}
                """);
        assertTrue(out.contains("return to parent: [\"SN1\",\"SN9\"]"), out);
        assertTrue(out.contains("\"subentryentity\":[{\"seq\":1,\"serialnumber\":\"SN1\",\"serialid\":500}]"), out);
    }
}
