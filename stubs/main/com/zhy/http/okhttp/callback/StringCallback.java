/*
 * Stand-in for okhttputils' StringCallback (that library is not served): an okhttp Callback that reads
 * the body as text and hands it, or the failure, to onResponse / onError on the main thread.
 */
package com.zhy.http.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class StringCallback implements Callback {

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(String response);

    @Override
    public void onFailure(Call call, IOException e) {
        new Handler(Looper.getMainLooper()).post(() -> onError(call, e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            String text = body.string();
            new Handler(Looper.getMainLooper()).post(() -> onResponse(text));
        } catch (IOException e) {
            onFailure(call, e);
        }
    }
}
