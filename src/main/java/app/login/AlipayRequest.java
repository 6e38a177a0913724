/*
 * Builds a payment order request for one of a fixed set of amounts, sends it as JSON over HTTP on
 * a background thread, and reports the server reply through a ResultCallback. pay() checks the
 * player ID and amount on the calling thread and stores the phone, player ID, callback and chosen
 * URL in public fields that the worker thread reads later through the enclosing instance. When a
 * check fails, pay() reports code 1 through the callback and returns false. Once the thread
 * starts, pay() returns true at once, and the result arrives only through the callback: code 0
 * with the reply text, or code 1 when the reply is empty.
 */
package app.login;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayRequest {
    /**
     * These fields are filled by pay() before the worker starts and are read by the worker when it
     * runs, so a second pay() on the same instance overwrites them while an earlier request may
     * still be in flight.
     */
    public URL url = null;
    public String username = null;
    public String extra = null;
    public ResultCallback callback;

    /**
     * totalFee only selects the endpoint and is never sent, while orderPrice goes into the body as
     * the amount, so the two are not checked against each other. des, orderID, orderPrice and
     * title are captured by the worker as effectively final parameters.
     */
    public boolean pay(String phone, String playerID, String orderID, String orderPrice, String title, String des, String totalFee, ResultCallback callback) throws MalformedURLException {
        this.username = phone;
        this.extra = playerID;
        this.callback = callback;

        // A null playerID throws NullPointerException here, and callback must be non-null because
        // it is called on this path. An empty ID stops before any network work.
        if (extra.isEmpty()){
            this.callback.onResult("extra is empty", 1);
            return false;
        }

        // The amount is matched by exact string equality, so "25" selects the twentyFive path,
        // while "25.0", " 25" or "025" fall through to the rejection branch. A null totalFee
        // throws here.
        if(totalFee.equals("1")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay");
        }else if(totalFee.equals("3")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/three");
        }else if(totalFee.equals("6")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/six");
        }else if(totalFee.equals("8")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/eight");
        }else if(totalFee.equals("12")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/twelve");
        }else if(totalFee.equals("18")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/eighteen");
        }else if(totalFee.equals("25")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/twentyFive");
        }else if(totalFee.equals("30")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/thirty");
        }else if(totalFee.equals("40")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/forty");
        }else if(totalFee.equals("45")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/fortyFive");
        }else if(totalFee.equals("50")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/fifty");
        }else if(totalFee.equals("60")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/sixty");
        }else if(totalFee.equals("68")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/sixtyEight");
        }else if(totalFee.equals("78")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/seventyEight");
        }else if(totalFee.equals("88")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/eightyEight");
        }else if(totalFee.equals("98")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/ninetyEight");
        }else if(totalFee.equals("108")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/oneEight");
        }else if(totalFee.equals("118")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/oneEighteen");
        }else if(totalFee.equals("128")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/onetwentyEight");
        }else if(totalFee.equals("158")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/hundredFiftyEight");
        }else if(totalFee.equals("168")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/hundredSixtyEight");
        }else if(totalFee.equals("188")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/hundredEightyEight");
        }else if(totalFee.equals("198")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/hundredNinetyEight");
        }else if(totalFee.equals("248")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/twoHundredFortyEight");
        }else if(totalFee.equals("258")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/twoHundredFiftyEight");
        }else if(totalFee.equals("288")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/twoHundredEightyEight");
        }else if(totalFee.equals("298")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/twoHundredNinetyEight");
        }else if(totalFee.equals("308")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/threeHundredEight");
        }else if(totalFee.equals("318")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/threeHundredEighteen");
        }else if(totalFee.equals("328")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/threeHundredtwentyEight");
        }else if(totalFee.equals("348")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/threeHundredfortyEight");
        }else if(totalFee.equals("388")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/threeHundredEightyEight");
        }else if(totalFee.equals("418")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/fourHundredEighteen");
        }else if(totalFee.equals("448")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/fourHundredfortyEight");
        }else if(totalFee.equals("488")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/fourHundredEightyEight");
        }else if(totalFee.equals("518")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/fiveHundredEighteen");
        }else if(totalFee.equals("548")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/fiveHundredfortyEight");
        }else if(totalFee.equals("588")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/fiveHundredeightyEight");
        }else if(totalFee.equals("648")){
            url = new URL("http://pay-sdk.example:8084/api/zfb/pay/sixHundredFortyEight");
        }else{
            // An unlisted amount is reported with code 1 before any thread is created, so url
            // keeps the value from any earlier call.
            this.callback.onResult("amount is false", 1);
            return false;
        }

        // The worker reads url, username and extra from the instance at run time rather than
        // copying them at this point.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                OutputStreamWriter writer = null;
                try {
                    // 打开HttpURLConnection，必须在子线程
                    connection = (HttpURLConnection) url.openConnection();
                    // 设置传输方法和超时
                    connection.setRequestMethod("POST");
                    // The body is written as JSON, so the server must accept this content type on
                    // every amount endpoint.
                    connection.setRequestProperty("Content-type", "application/json");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    // Only the connect timeout is set (20 seconds), so reading the status and body
                    // waits as long as the default read timeout allows.
                    connection.setConnectTimeout(20000);
                    connection.connect();
                    // 上传的这里是你的数据
                    JSONObject params = new JSONObject();
                    // Every order field is copied from the pay() arguments without validation, and
                    // the server receives username and extra alongside them.
                    params.put("WIDbody",des);
                    params.put("WIDout_trade_no",orderID);
                    params.put("WIDtotal_amount",orderPrice);
                    params.put("WIDsubject",title);
                    params.put("username",username);
                    params.put("extra",extra);
                    // The body is encoded as UTF-8 and flushed before getResponseCode, which
                    // completes the request and blocks until the status line arrives.
                    writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                    writer.write(params.toString());
                    writer.flush();
                    // 上传成功返回200
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        // 对对象进行读取操作
                        BufferedReader bff = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        // The lines are joined without separators, so a multi-line reply reaches
                        // the callback with its line breaks removed. The reader decodes with the
                        // platform default charset.
                        StringBuffer response = new StringBuffer();
                        while ((line = bff.readLine()) != null) {
                            response.append(line);
                        }
                        inputStream.close();
                        bff.close();
                        // The callback is invoked on this worker thread, not the thread that
                        // called pay(), so callers that touch UI must switch threads themselves.
                        if (response.toString().isEmpty()) {
                            AlipayRequest.this.callback.onResult(response.toString(), 1);
                        } else {
                            AlipayRequest.this.callback.onResult(response.toString(), 0);
                        }
                    } else {
                        InputStream inputStream = connection.getInputStream();
                        // 对对象进行读取操作
                        BufferedReader bff = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        StringBuffer response = new StringBuffer();
                        while ((line = bff.readLine()) != null) {
                            response.append(line);
                        }
                        inputStream.close();
                        bff.close();
                    }

                } catch (IOException | JSONException e) {
                    // IO failures and JSON building failures end up here.
                    Log.d("TAG", "upload: " + e);
                } finally {
                    // 关闭连接
                    try {
                        // The writer is closed before the connection is disconnected, and any
                        // close failure is swallowed so that disconnect still runs on every path.
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (IOException ignored) {

                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();

        // true means only that the request was handed to the worker thread, not that the server
        // accepted the order.
        return true;
    }
}
