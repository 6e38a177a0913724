/*
 * Stand-in for the WeChat app on the phone, under Robolectric: it takes the request that the OpenSDK started
 * (a SendAuth.Req or a PayReq) and answers the game's wxapi activity as WeChat does, through the OpenSDK's own
 * MMessageActV2. A login it approves gets a one-time code from the token service stand-in (StubServer).
 * It is also the billing stand-in: a payment is answered unpaid unless the caller's own call says paid.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WeChatApp {
    /** The game's package, whose wxapi activities WeChat answers. */
    private static final String GAME_PACKAGE = "com.garbelia.hzfslibrary";

    private final StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs WeChat on the phone; its metadata names the screen that takes payments. */
    public WeChatApp(StubServer server) {
        this.server = server;
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Answers the login request that the game sent: approved with a code, or cancelled by the user. */
    public void answerLogin(boolean approve) {
        Intent request = awaitRequest();
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.transaction = req.transaction;
        resp.state = req.state;
        if (approve) {
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.code = server.issueCode(appId(request));
        } else {
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        }
        answer(resp, GAME_PACKAGE + ".wxapi.WXEntryActivity");
    }

    /** Answers the payment request that the game sent: paid only when the caller says so. */
    public void answerPay(boolean paid) {
        PayReq req = new PayReq();
        req.fromBundle(awaitRequest().getExtras());
        PayResp resp = new PayResp();
        resp.transaction = req.transaction;
        resp.prepayId = req.prepayId;
        resp.extData = req.extData;
        resp.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(resp, GAME_PACKAGE + ".wxapi.WXPayEntryActivity");
    }

    private static String appId(Intent request) {
        return Uri.parse(request.getStringExtra("_mmessage_content")).getQueryParameter("appid");
    }

    /** The next activity that the game started for WeChat, waiting for the game's threads up to 10 s. */
    private Intent awaitRequest() {
        for (int i = 0; i < 200; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no request reached WeChat");
    }

    @SuppressWarnings("unchecked")
    private void answer(BaseResp resp, String activity) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = activity;
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(app, args);
        try {
            // Robolectric only records the intent that MMessageActV2.send starts and never
            // launches it, so the wxapi activity is built here from that intent; only create()
            // runs, so the activity gets onCreate but, unlike a launch on a phone, never reaches
            // onStart or onResume.
            Robolectric.buildActivity((Class<Activity>) Class.forName(activity), shadowOf(app).getNextStartedActivity()).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
