/*
 * Tests WechatPayRequest: pay returns true once the order is requested, and the answer the game
 * gets follows WeChatApp's reply.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.WeChatApp;

public class WeChatPayTest extends JobSetup {

    private Results.Result pay(WeChatApp wechat, boolean paid) throws Exception {
        assertTrue(new WechatPayRequest().pay(RuntimeEnvironment.getApplication(), "13800000000", "player-7", "6", results));
        wechat.answerPay(paid);
        return results.next();
    }

    @Test
    public void theOrderGoesToWeChatAndItsAnswerToTheGame() throws Exception {
        WeChatApp wechat = new WeChatApp(server);
        Results.Result unpaid = pay(wechat, false);
        assertEquals(1, unpaid.code);
        // Even an unpaid answer carries the prepay id, which the stub pay server starts with "wx".
        assertTrue(unpaid.text, unpaid.text.startsWith("wx"));
        assertEquals(0, pay(wechat, true).code);
    }

    @Test
    public void withoutWeChatThePaymentFails() throws Exception {
        // No WeChatApp exists in this test, so nothing answers as WeChat; pay still returns true,
        // and the answer is a failure.
        assertTrue(new WechatPayRequest().pay(RuntimeEnvironment.getApplication(), "13800000000", "player-7", "6", results));
        assertEquals(1, results.next().code);
    }
}
