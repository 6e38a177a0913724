/*
 * Sends a WeChat pay request built from the pay server's order JSON. handle(Context) must run
 * first, and AppConfig's app id must already be set: it creates and registers the shared api.
 * handle(JSONObject) copies seven order fields into a PayReq, and a missing field throws
 * JSONException before anything is sent.
 */
package app.login;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import config.PayConfig;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the pay server's order to WeChat; WeChat answers WXPayEntryActivity.
 */
public class PayResultHandler {
    private static IWXAPI api;

    public static void handle(Context context) {
        api = WXAPIFactory.createWXAPI(context, AppConfig.instance.wxAppId, false);
        api.registerApp(AppConfig.instance.wxAppId);
    }

    public static void handle(JSONObject order) throws JSONException {
        PayReq req = new PayReq();
        req.appId = order.getString("appid");
        req.partnerId = order.getString("partnerid");
        req.prepayId = order.getString("prepayid");
        req.packageValue = order.getString("package");
        req.nonceStr = order.getString("noncestr");
        req.timeStamp = order.getString("timestamp");
        req.sign = order.getString("sign");
        // False here means WeChat never took the order and no reply will come, so the failure goes
        // to PayConfig.callback, which must already be set.
        if (!api.sendReq(req)) {
            PayConfig.callback.onResult("wechat pay request not sent", 1);
        }
    }
}
