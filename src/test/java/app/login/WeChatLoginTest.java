/*
 * Tests WeChat login end to end. sendLogin makes the game's request and WeChatApp answers it.
 * WXCallbackActivity and the library then take the code through the stub token service and login
 * server. The stub gives every login of one app id the same openid, so a second login finds the
 * same account.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.WeChatApp;

public class WeChatLoginTest extends JobSetup {
    private WeChatApp wechat;

    @Before
    public void installWeChat() {
        wechat = new WeChatApp(server);
    }

    /** The game's part: a login request through the OpenSDK. */
    private void sendLogin() {
        IWXAPI api = WXAPIFactory.createWXAPI(RuntimeEnvironment.getApplication(), WX_APP_ID, false);
        api.registerApp(WX_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        assertTrue(api.sendReq(req));
    }

    @Test
    public void anApprovedLoginGivesTheAccountAndItsRealNameOnceChecked() throws Exception {
        sendLogin();
        wechat.answerLogin(true);
        Results.Result first = results.next();
        assertEquals(first.text, 0, first.code);
        JSONObject account = new JSONObject(first.text);
        assertTrue(account.getString("username").startsWith("wx"));
        assertEquals("0", account.getString("Rzcode"));
        assertFalse(account.has("IDcard"));

        // Run on the test thread, so the upload is done before the second login; the stub server
        // stores the card on this account because the username now exists there.
        AuthInfo info = new AuthInfo();
        info.username = account.getString("username");
        info.name = "Zhang San";
        info.idCard = "11010519491231002X";
        info.listener = results;
        new AuthUploadTask(info).run();
        assertEquals(0, results.next().code);

        sendLogin();
        wechat.answerLogin(true);
        JSONObject again = new JSONObject(results.next().text);
        assertEquals(account.getString("username"), again.getString("username"));
        // Rzcode "1" and IDcard appear only once a card is stored on the account.
        assertEquals("1", again.getString("Rzcode"));
        assertEquals("11010519491231002X", again.getString("IDcard"));
    }

    @Test
    public void aCancelledLoginFails() throws Exception {
        sendLogin();
        wechat.answerLogin(false);
        Results.Result result = results.next();
        assertEquals(1, result.code);
        assertFalse(results.more());
    }

    @Test
    public void aRefusedOrFailedTokenExchangeFailsOnce() throws Exception {
        // Only AppConfig changes, and the server still expects the real secret, so the token
        // service replies errcode 40125, "invalid appsecret".
        AppConfig.instance.wxAppSecret = "not the secret";
        sendLogin();
        wechat.answerLogin(true);
        Results.Result refused = results.next();
        assertEquals(1, refused.code);
        assertTrue(refused.text, refused.text.contains("invalid appsecret"));
        assertFalse(results.more());

        // With the servers stopped, the token request cannot connect, and that too must give
        // exactly one failure.
        server.stop();
        sendLogin();
        wechat.answerLogin(true);
        assertEquals(1, results.next().code);
        assertFalse(results.more());
    }

    @Test
    public void aLoginReplyWithAShortNameFailsOnce() throws Exception {
        // A four-field reply whose first field is short. WxLoginTask runs directly with the openid
        // o1, so WeChat and the token service are left out.
        HttpsServer malformed = replying("/api/wx/login", new String[] {"YWJj,YWJjZHB3,\"1\",\"0\""});
        try {
            new WxLoginTask(null, results, "Pixel 8", "10.1.2.3", "o1").run();
            assertEquals("nameuser is null", results.next().text);
            assertFalse(results.more());
        } finally {
            malformed.stop(0);
        }
    }
}
