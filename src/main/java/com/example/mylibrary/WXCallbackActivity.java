/*
 * Receives WeChat's reply to a login request. onCreate hands the intent to the OpenSDK, which
 * calls onReq or onResp; an intent it cannot handle just closes the activity. An approved login's
 * code is exchanged at WeChat's token service, and WxLoginCallback gets the reply.
 */
package com.example.mylibrary;

import android.app.Activity;
import android.os.Bundle;

import app.login.AppConfig;
import app.login.WxLoginCallback;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Takes WeChat's answer to a login: an approved one trades its code for a token, then logs in on the game's server.
 */
public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WXAPIFactory.createWXAPI(this, AppConfig.instance.wxAppId, false).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // The code, app id and secret go into the query unencoded, so the secret must be in
            // AppConfig before the login starts.
            String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + AppConfig.instance.wxAppId
                    + "&secret=" + AppConfig.instance.wxAppSecret + "&code=" + ((SendAuth.Resp) resp).code
                    + "&grant_type=authorization_code";
            // The call is enqueued, so it runs asynchronously; in this branch the activity is
            // handed on, not finished.
            new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new WxLoginCallback(this));
        } else {
            // A cancelled login, for example, has errCode -2, so the game gets "wechat login
            // failed: -2" with code 1.
            AppConfig.instance.callback.onResult("wechat login failed: " + resp.errCode, 1);
            finish();
        }
    }
}
