/*
 * Receives WeChat's reply to a payment and always closes itself afterwards. Only a PayResp is
 * reported: the text is its prepay id, and a cancel (-2) and an error (-1) both give code 1. Any
 * other reply closes the activity without an answer to the game.
 */
package com.example.mylibrary;

import android.app.Activity;
import android.os.Bundle;

import app.login.AppConfig;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import config.PayConfig;

/**
 * Takes WeChat's answer to a payment and tells the game: 0 when paid, 1 otherwise.
 */
public class WXPayCallbackActivity extends Activity implements IWXAPIEventHandler {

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
        if (resp instanceof PayResp) {
            PayConfig.callback.onResult(((PayResp) resp).prepayId, resp.errCode == BaseResp.ErrCode.ERR_OK ? 0 : 1);
        }
        finish();
    }
}
