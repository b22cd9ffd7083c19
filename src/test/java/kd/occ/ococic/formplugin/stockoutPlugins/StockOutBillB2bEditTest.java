/*
 * Runs StockOutBillB2bEdit on the out bill for user 2000 and checks how the order channel sets the
 * out-channel and sale org, with and without an authorization.
 */
package kd.occ.ococic.formplugin.stockoutPlugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.occ.ococic.formplugin.Scenarios;

/** StockOutBillB2bEdit on the out bill. */
class StockOutBillB2bEditTest {

    @Test
    void loginChannelBillTypeMirrorAndOrderChannelSaleOrg() {
        // Authorization 2501 links order channel 2020 to sale channel 2010 and sale org 2002.
        // After two rows are added, setting order channel 2020 must leave billentry empty.
        String out = Scenarios.run("{\"user\":2000,\"form\":\"ococic_channeloutbill\","
                + "\"plugin\":\"kd.occ.ococic.formplugin.stockoutPlugins.StockOutBillB2bEdit\",\"data\":{"
                + "\"ocdbd_channel_authorize\":[{\"id\":2501,\"orderchannel\":2020,\"salechannel\":2010,\"saleorg\":2002,\"enable\":\"1\"}],"
                + "\"bos_org\":[{\"id\":2002,\"number\":\"ORG2002\"}]},\"steps\":[{\"set\":\"billtypedata\",\"value\":2004},"
                + "{\"addrow\":\"billentry\"},{\"addrow\":\"billentry\"},{\"set\":\"orderchannelid\",\"value\":2020}]}");
        // The bill's data is the last output line, so it is parsed as JSON and its fields are read
        // as numbers.
        String[] lines = out.trim().split("\n");
        JSONObject bill = JSONObject.parseObject(lines[lines.length - 1]);
        assertEquals(2010L, bill.getLongValue("outchannelid"));
        assertEquals(2004L, bill.getLongValue("billtypeid"));
        assertTrue(out.contains("enable supplychannelid = false"), out);
        assertTrue(out.contains("enable chnloutbill_sn row 0 = false"), out);
        assertEquals(2002L, bill.getLongValue("saleorg"));
        assertEquals(0, bill.getJSONArray("billentry").size());
        // no authorization for order channel 10: the bill's org
        out = Scenarios.run("{\"user\":2000,\"form\":\"ococic_channeloutbill\","
                + "\"plugin\":\"kd.occ.ococic.formplugin.stockoutPlugins.StockOutBillB2bEdit\",\"steps\":[{\"set\":\"orderchannelid\",\"value\":10}]}");
        // Sale org 1 may be the last field or a middle one, so both positions are accepted.
        assertTrue(out.endsWith("\"saleorg\":1}") || out.contains("\"saleorg\":1,"), out);
    }
}
