/*
 * Posts a username, name and ID card number as JSON to a fixed authentication endpoint and reports
 * the outcome to the AuthInfo's listener, with code 0 for success and 1 for every failure. All
 * network work happens inside run, so the task must run off Android's main thread, and the
 * listener is called on that worker thread. Every path ends in a listener call, including a
 * malformed URL, a non-200 status and I/O or JSON errors, so the listener must be set before run
 * starts.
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

public class AuthUploadTask implements Runnable{
    public final AuthInfo authInfo;

    public AuthUploadTask(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    @Override
    public void run() {
        URL url = null;
        try {
            url = new URL("https://sdk.game-login.example/api/authentication");
        } catch (MalformedURLException e) {
            authInfo.listener.onResult("url is error", 1);
            return;
        }
        HttpURLConnection conn = null;
        OutputStreamWriter out=null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Only the connect timeout is set, at 20000 milliseconds; no read timeout is
            // configured here.
            conn.setConnectTimeout(20000);
            conn.connect();
            JSONObject json = new JSONObject();
            // A null field is left out of the body, since JSONObject.put with a null value removes
            // the key.
            json.put("username", authInfo.username);
            json.put("name", authInfo.name);
            json.put("idcard", authInfo.idCard);
            out=new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
            out.write(json.toString());
            out.flush();
            // readLine strips line breaks, so a multi-line body is joined into one string before
            // it is parsed as JSON.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();//返回是一个字节的流
                BufferedReader buf = new BufferedReader(new InputStreamReader(is));
                StringBuffer bs = new StringBuffer();
                String line = null;
                while ((line = buf.readLine()) != null) {
                    bs.append(line);
                }
                is.close();
                buf.close();
                JSONObject resultJson = new JSONObject(bs.toString());
                // Success needs "errcode" to equal the string "0". Other values return the raw
                // reply with code 1, and a missing key throws JSONException into the catch.
                if (resultJson.getString("errcode").equals("0")) {
                    authInfo.listener.onResult(bs.toString(), 0);
                }else{
                    authInfo.listener.onResult(bs.toString(), 1);
                }
            }else{
                // An error status reads the error stream when it is present; otherwise
                // getInputStream is tried, and an IOException from it is reported by the catch.
                InputStream is = conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream();//返回是一个字节的流
                BufferedReader buf = new BufferedReader(new InputStreamReader(is));
                StringBuffer bs = new StringBuffer();
                String line = null;
                while ((line = buf.readLine()) != null) {
                    bs.append(line);
                }
                is.close();
                buf.close();
                authInfo.listener.onResult(bs.toString(), 1);
            }
        }catch (IOException | JSONException e) {
            Log.d("TAG", "upload: " + e);
            authInfo.listener.onResult(e.toString(), 1);
        }finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
