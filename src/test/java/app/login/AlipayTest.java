/*
 * Checks AlipayRequest against the stub pay server: a priced fee gives an order string whose
 * biz_content echoes the order, and bad input gives false and one failing answer.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

public class AlipayTest extends JobSetup {

    @Test
    public void aKnownFeeGivesTheServersOrderForItsPrice() throws Exception {
        assertTrue(new AlipayRequest().pay("13800000000", "player-7", "order-42", "30.00", "Gems", "300 gems", "30", results));
        Results.Result result = results.next();
        assertEquals(result.text, 0, result.code);
        // Prefixing "?" makes the whole order string the query, so getQueryParameter decodes
        // biz_content back to JSON.
        JSONObject biz = new JSONObject(Uri.parse("?" + result.text).getQueryParameter("biz_content"));
        assertEquals("order-42", biz.getString("out_trade_no"));
        // The server sets total_amount from its own price for the fee, not from the price
        // argument.
        assertEquals("30.00", biz.getString("total_amount"));
        assertEquals("Gems", biz.getString("subject"));
        // The phone number and player id come back joined by a colon.
        assertEquals("13800000000:player-7", biz.getString("passback_params"));
    }

    @Test
    public void anEmptyPlayerOrAnUnknownFeeIsRefused() throws Exception {
        assertFalse(new AlipayRequest().pay("13800000000", "", "order-42", "30.00", "Gems", "300 gems", "30", results));
        assertEquals("extra is empty", results.next().text);
        // 31 has no entry in the stub server's price list.
        assertFalse(new AlipayRequest().pay("13800000000", "player-7", "order-42", "31.00", "Gems", "300 gems", "31", results));
        Results.Result result = results.next();
        assertEquals("amount is false", result.text);
        assertEquals(1, result.code);
    }
}
