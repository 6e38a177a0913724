/*
 * Receives the string reply of an okhttp-utils request, pulls out the openid and hands it to
 * WxLoginTask on a new thread; every outcome finishes the WXCallbackActivity.
 */
package app.login;

import android.util.Log;

import com.example.mylibrary.WXCallbackActivity;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class WxLoginCallback extends StringCallback {

    public final WXCallbackActivity activity;

    public WxLoginCallback(WXCallbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Call call, Exception e) {
        AppConfig.instance.callback.onResult(e.toString(), 1);
        activity.finish();
    }

    @Override
    public void onResponse(String response) {
        Log.e("-----", "onResponse");
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Both "openid" and "access_token" must be present; otherwise the raw response is
            // reported as a failure.
            String openId = jsonObject.getString("openid").trim();
            String access_token = jsonObject.getString("access_token").trim();
            //then login to service with openid
            new Thread(new WxLoginTask(activity, AppConfig.instance.callback, AppConfig.instance.phoneModel, AppConfig.instance.phoneIp, openId)).start();
        } catch (JSONException e) {
            e.printStackTrace();
            AppConfig.instance.callback.onResult(response, 1);
        }
        // Finishing does not wait for the login thread, whose result goes to
        // AppConfig.instance.callback.
        activity.finish();
    }
}
