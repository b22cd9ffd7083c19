/*
 * Tests two conversion plugins by running each scenario through Scenarios.run and parsing the
 * converted bills from the last output line with last. The first test converts two bills into
 * channel out-bills. The other two tests share DELIVERY, which brings its own sale orders, a
 * bill-type parameter and a channel, and convert two bills into delivery records.
 */
package kd.occ.ococic.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.occ.ococic.formplugin.Scenarios;

/** Conversions into the out-bill and the delivery record, run through the runner. */
class BotpConvertTest {

    /**
     * Only the final line holds the JSON array of bills; the whole output is passed as the message
     * of several assertions so a failure shows the full run.
     */
    static JSONArray last(String out) {
        String[] lines = out.trim().split("\n");
        return JSON.parseArray(lines[lines.length - 1]);
    }

    @Test
    void voidSerialOutBillTakesChannelCurrencyAndQtyOneOnFirstRow() {
        // The first bill has two entries with converted quantities 3 and 5; the second bill has no
        // entries at all.
        String out = Scenarios.run("""
            {"convert":{"target":"ococic_channeloutbill","plugin":"kd.occ.ococic.formplugin.botp.SnmainFilePushChannelOutConvertPlugin",
            "bills":[{"billno":"O-4001","outchannelid":10,"billentry":[{"itemid":100,"quantity":3,"unitid":2},{"itemid":200,"quantity":5}]},
             {"billno":"O-4002","outchannelid":20}]}}""");
        JSONArray bills = last(out);
        JSONObject bill = bills.getJSONObject(0);
        assertEquals(1L, bill.getLongValue("currencyid"), out);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("作废序列号", bill.getString("remark"));
        // Compared with compareTo because BigDecimal equals also compares scale, so 1 and 1.00
        // would differ.
        assertEquals(0, bill.getBigDecimal("sumqty").compareTo(java.math.BigDecimal.ONE));
        JSONObject first = bill.getJSONArray("billentry").getJSONObject(0);
        // Each of the four quantity fields on the first row is 1, although the converted quantity
        // was 3.
        for (String qty : new String[] {"quantity", "snquantity", "basequantity", "auxquantity"}) {
            assertEquals(1, first.getIntValue(qty), qty);
        }
        // Units on the first row are 1 even though the source entry gave unitid 2, while the
        // assist unit is 2.
        assertEquals(1L, first.getLongValue("unitid"));
        assertEquals(1L, first.getLongValue("snunit"));
        assertEquals(1L, first.getLongValue("baseunitid"));
        assertEquals(2L, first.getLongValue("auxptyunitid"));
        // further rows are left as converted
        assertEquals(5, bill.getJSONArray("billentry").getJSONObject(1).getIntValue("quantity"));
        // no entries: currency, status and remark only
        JSONObject empty = bills.getJSONObject(1);
        assertEquals("作废序列号", empty.getString("remark"));
        assertEquals(1L, empty.getLongValue("currencyid"));
        // Without entries no total quantity is written.
        assertNull(empty.get("sumqty"), out);
    }

    /**
     * Order 4001 is taxed and holds item entry 4011 with sub-entry 4012; order 4002 holds entry
     * 4021 without sub-entries. The first bill's details point at 4012, at 4021 and at 4999, which
     * matches nothing, and the third one's order channel is 4030, the only channel defined here;
     * the second bill's detail has no source order.
     */
    static final String DELIVERY = """
        {"data":{"ocbsoc_saleorder_btparam":[{"id":4100,"tradetype":"G"}],
        "ocbsoc_saleorder":[{"id":4001,"billtypeid":4100,"saleorgid":1,"settleorgid":1,"salechannelid":20,"istax":true,"settlecurrencyid":1,
          "basecurrencyid":1,"exratedate":"2026-01-01",
          "itementry":[{"id":4011,"taxprice":113,"price":100,"tax":26,"taxrate":13,"discountamount":0,"subentryentity":[{"id":4012}]}]},
         {"id":4002,"billtypeid":4100,"saleorgid":1,"salechannelid":10,"settlecurrencyid":1,
          "itementry":[{"id":4021,"taxprice":226,"price":200,"tax":52,"taxrate":13,"discountamount":4}]}],
        "ocdbd_channel":[{"id":4030,"number":"C4030","enable":"1","status":"C"}]},
        "convert":{"target":"ocbsoc_delivery_record","plugin":"kd.occ.ococic.formplugin.botp.StockOutPushDeliveryRecorderPlugin",
        "bills":[{"billno":"D-4001","deliverydetail":[
         {"mainbillid":4001,"mainbillentryid":4012,"deliverqty":2,"orderchannelid":10},
         {"mainbillid":4002,"mainbillentryid":4021,"deliverqty":1,"orderchannelid":20},
         {"mainbillid":4001,"mainbillentryid":4999,"deliverqty":1,"price":5,"taxprice":6,"taxrate":13,"orderchannelid":4030,"stockid":12}]},
         {"billno":"D-4002","deliverydetail":[{"mainbillid":0,"deliverqty":3,"price":7,"orderchannelid":10}]}]}}""";

    @Test
    void deliveryRecordTakesFirstOrderHeaderEntryPricesAndAmounts() {
        String out = Scenarios.run(DELIVERY);
        JSONArray bills = last(out);
        JSONObject rec = bills.getJSONObject(0);
        assertEquals(1L, rec.getLongValue("saleorgid"), out);
        // Owner 20 and the tax flag come from order 4001's salechannelid and istax, the order of
        // the first detail.
        assertEquals(20L, rec.getLongValue("owner"));
        assertEquals(true, rec.getBoolean("hastax"));
        assertEquals(1L, rec.getLongValue("settlecurrency"));
        assertEquals("G", rec.getString("pursalemodel"));
        JSONArray d = rec.getJSONArray("deliverydetail");
        // matched through the order's sub-entry id, and by entry id on the second order
        assertEquals(113, d.getJSONObject(0).getIntValue("taxprice"));
        assertEquals(26, d.getJSONObject(0).getIntValue("taxamount"));
        assertEquals(4, d.getJSONObject(1).getIntValue("discountamount"));
        assertEquals(226, d.getJSONObject(1).getIntValue("taxprice"));
        // amounts with the first order's tax flag: 2 x 113 = 226 with tax, 200 without
        assertEquals(0, d.getJSONObject(0).getBigDecimal("amountandtax").compareTo(new java.math.BigDecimal(226)));
        assertEquals(0, d.getJSONObject(0).getBigDecimal("amount").compareTo(new java.math.BigDecimal(200)));
        // The second detail uses the first order's flag too, since order 4002 carries no istax of
        // its own: quantity 1 at price 200 gives 200.
        assertEquals(0, d.getJSONObject(1).getBigDecimal("amount").compareTo(new java.math.BigDecimal(200)));
        // no matching order entry: converted prices kept, amounts still computed
        assertEquals(5, d.getJSONObject(2).getIntValue("price"));
        // With tax on, the amount matches quantity 1 x taxprice 6 / 1.13 = 5.3097, rounded to two
        // places; by the same rule the first detail gives 2 x 113 / 1.13 = 200.
        assertEquals("5.31", d.getJSONObject(2).getBigDecimal("amount").toPlainString());
        // no source order: nothing from orders, no amounts
        JSONObject none = bills.getJSONObject(1);
        // The second bill names no source order, so header fields such as the sales org stay
        // empty.
        assertNull(none.get("saleorgid"));
        assertNull(none.getJSONArray("deliverydetail").getJSONObject(0).get("amount"));
    }

    @Test
    void everyDetailGetsOrderChannelsDefaultStockAndLocation() {
        String out = Scenarios.run(DELIVERY);
        JSONArray bills = last(out);
        JSONArray d = bills.getJSONObject(0).getJSONArray("deliverydetail");
        // Channel 10 is not defined in DELIVERY, so its default stock 11 and location 111 come
        // from the shared master data.
        assertEquals(11L, d.getJSONObject(0).getLongValue("stockid"), out);
        assertEquals(111L, d.getJSONObject(0).getLongValue("stockaddrid"));
        // channel 20: default stock 21 without a location
        assertEquals(21L, d.getJSONObject(1).getLongValue("stockid"));
        assertFalse(d.getJSONObject(1).containsKey("stockaddrid"));
        // channel without a default stock keeps its converted stock
        assertEquals(12L, d.getJSONObject(2).getLongValue("stockid"));
        // the cache serves the second bill too
        assertEquals(11L, bills.getJSONObject(1).getJSONArray("deliverydetail").getJSONObject(0).getLongValue("stockid"));
    }
}
