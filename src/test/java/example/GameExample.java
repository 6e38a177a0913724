/*
 * Runs every job once against a StubServer, in an order each step relies on: guest login, a
 * real-name check for the guest's username, WeChat login, an Alipay order, WeChat pay, then
 * U2Monitor's calls. Each answer is read with results.next(), which waits up to 10 s, and is
 * printed. The finally block stops the servers even if a step fails.
 */
package example;

import android.app.Application;

import app.login.AlipayRequest;
import app.login.AppConfig;
import app.login.AuthInfo;
import app.login.AuthUploadTask;
import app.login.PayLauncher;
import app.login.Results;
import app.login.WechatPayRequest;

import com.garbelia.u2monitor.U2Monitor;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;
import stubs.WeChatApp;

/**
 * The game's part, under Robolectric with the stand-ins from stubs/ running: each job on its own input
 * (-Dname=value on the command line, plain defaults otherwise), and each result printed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * A -D property overrides the fallback; for example, -DtotalFee=12 also makes the default
     * orderPrice "12.00".
     */
    private static String arg(String name, String fallback) {
        return System.getProperty(name, fallback);
    }

    private static void print(String job, Results.Result result) {
        System.out.println(job + ": " + result);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String wxAppId = arg("wxAppId", "wx5f2c0a9d1e7b3c40");
        String phone = arg("phone", "13800000000");
        String playerId = arg("playerId", "player-7");
        String totalFee = arg("totalFee", "6");
        String wxAppSecret = arg("wxAppSecret", "4d54ecd66387a98ebc966b0cb704629f");
        // The same id and secret go to the server and to AppConfig, so -D overrides keep them
        // matched and the token exchange is accepted.
        StubServer server = StubServer.start(wxAppId, wxAppSecret);
        try {
            Results results = new Results();
            AppConfig.instance.callback = results;
            AppConfig.instance.phoneModel = arg("phoneModel", "Pixel 8");
            AppConfig.instance.phoneIp = arg("phoneIp", "10.1.2.3");
            AppConfig.instance.channel = arg("channel", "example");
            // A new temporary folder, so no file from an earlier run is present.
            AppConfig.instance.dir = Files.createTempDirectory("game").toFile();
            AppConfig.instance.wxAppId = wxAppId;
            AppConfig.instance.wxAppSecret = wxAppSecret;

            PayLauncher.launch(AppConfig.instance.phoneModel, AppConfig.instance.phoneIp, results);
            Results.Result guest = results.next();
            print("guest login", guest);

            AuthInfo authInfo = new AuthInfo();
            // If guest login failed, the check still runs, with an empty username.
            authInfo.username = guest.code == 0 ? new JSONObject(guest.text).getString("username") : "";
            authInfo.name = arg("name", "Zhang San");
            authInfo.idCard = arg("idCard", "11010519491231002X");
            authInfo.listener = results;
            new Thread(new AuthUploadTask(authInfo)).start();
            print("real-name check", results.next());

            // WeChatApp is created before the login request goes out, as in the tests.
            WeChatApp wechat = new WeChatApp(server);
            IWXAPI api = WXAPIFactory.createWXAPI(app, wxAppId, false);
            api.registerApp(wxAppId);
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "example";
            api.sendReq(req);
            wechat.answerLogin(true);
            print("wechat login", results.next());

            new AlipayRequest().pay(phone, playerId, arg("orderId", "order-42"), arg("orderPrice", totalFee + ".00"),
                    arg("title", "Gems"), arg("des", "A bag of gems"), totalFee, results);
            print("alipay order", results.next());

            // WeChat is told to answer only when pay reports that the order was requested.
            if (new WechatPayRequest().pay(app, phone, playerId, totalFee, results)) {
                wechat.answerPay(false);
            }
            print("wechat pay (the billing stand-in answers unpaid)", results.next());

            // Set before U2Monitor's calls, so their log lines are printed too.
            ShadowLog.stream = System.out;
            U2Monitor.setContext(app);
            U2Monitor.initMonitor();
            U2Monitor.onResume();
            U2Monitor.onRegister(authInfo.username, true);
            U2Monitor.onPurchase(arg("orderId", "order-42"), "wechat", "CNY", totalFee, false, 1);
            U2Monitor.onPause();
            System.out.println("monitor: platform " + U2Monitor.getPlatform() + ", channel " + U2Monitor.getChannel());
        } finally {
            server.stop();
        }
    }
}
