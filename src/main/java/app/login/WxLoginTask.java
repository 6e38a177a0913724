/*
 * Logs in with an openid by posting it, together with the device model, IP, channel and platform,
 * to a fixed endpoint, then rebuilds the comma-separated reply into JSON for the listener. The raw
 * reply is written to a file in AppConfig.instance.dir before parsing, and parsing continues only
 * if that file exists. The reply needs at least four parts, and exactly five adds an ID card
 * field. Results use code 0 for success and 1 for failure and are delivered on the worker thread
 * running the task.
 */
package app.login;

import android.util.Base64;
import android.util.Log;

import com.example.mylibrary.WXCallbackActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WxLoginTask implements Runnable {
    public final ResultCallback listener;
    public final String phoneModel;
    public final String phoneIp;
    public final String openId;

    public WxLoginTask(WXCallbackActivity wxCallbackActivity, ResultCallback listener, String phoneModel, String phoneIp, String openId) {
        this.listener = listener;
        this.phoneModel = phoneModel;
        this.phoneIp = phoneIp;
        this.openId = openId;
    }


    @Override
    public void run() {
        URL url = null;
        try {
            url = new URL("https://sdk.game-login.example/api/wx/login");
        } catch (MalformedURLException e) {
            listener.onResult("url is error", 1);
            return;
        }
        HttpURLConnection conn = null;
        OutputStreamWriter out = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Only a 20000-millisecond connect timeout is set; null values passed to put below
            // drop their keys from the body.
            conn.setConnectTimeout(20000);
            conn.connect();
            JSONObject json = new JSONObject();
            json.put("phone_model", phoneModel);  //手机类型
            json.put("phone_IP", phoneIp); //手机ip
            json.put("openid", openId);
            json.put("channel", AppConfig.instance.channel);//应用渠道号
            // The "imei" field is always sent empty.
            json.put("imei", "");
            json.put("system", "android");
            out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            out.write(json.toString());
            out.flush();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();//返回是一个字节的流
                BufferedReader buf = new BufferedReader(new InputStreamReader(is));
                StringBuffer bs = new StringBuffer();
                String line = null;
                // readLine strips line breaks, so a multi-line reply is joined into one string
                // before splitting.
                while ((line = buf.readLine()) != null) {
                    bs.append(line);
                }
                is.close();
                buf.close();
                String reply = bs.toString();
                // An empty 200 reply is a failure reported as "failed".
                if (!reply.equals("")) {
                    // The unparsed reply goes to FileUtils.writeString before any shape check, and
                    // parsing proceeds only if the file then exists.
                    File file = new File(AppConfig.instance.dir, "Importantcount.txt");
                    FileUtils.writeString(file, bs.toString());
                    if (!file.exists()) {
                        listener.onResult("file is not exists", 1);
                    } else {
                        // response fields: Base64 username, Base64 password, code, Rzcode[, IDcard]
                        String[] fields = bs.toString().split(",");
                        // Fewer than four comma-separated parts returns the raw reply as a
                        // failure.
                        if (fields == null || fields.length < 4) {
                            listener.onResult(bs.toString(), 1);
                        } else {
                            // Parts are Base64-decoded with the platform default charset. The
                            // decoded name needs at least 6 characters and the decoded password at
                            // least 4, since those prefixes are dropped.
                            String nameuser = new String(Base64.decode(fields[0].getBytes(), Base64.DEFAULT));
                            if (nameuser.length() < 6) {
                                listener.onResult("nameuser is null", 1);
                                return;
                            }
                            String passuser = new String(Base64.decode(fields[1].getBytes(), Base64.DEFAULT));
                            if (passuser.length() < 4) {
                                listener.onResult("nameuser is null", 1);
                                return;
                            }
                            // For example, a decoded name "abcdefplayer1" gives username
                            // "player1", and "wxyzsecret" gives password "secret".
                            String username = nameuser.substring(6);
                            String password = passuser.substring(4);
                            // Only exactly five parts add IDcard; four parts, or six and more,
                            // yield just username, password, code and Rzcode.
                            if (fields.length == 5) {
                                // code and Rzcode are each the second character of their part, so
                                // "x5y" gives "5".
                                String code = fields[2].substring(1, 2);
                                String rzcode = fields[3].substring(1, 2);
                                String idcard = null;
                                // A fifth part longer than 19 characters keeps the 18 characters
                                // at indices 1 to 18, so a 21-character part loses its first
                                // character and its last two; shorter parts are kept whole.
                                if (fields[4].length() > 19) {
                                    idcard = fields[4].substring(1, 19);
                                } else {
                                    idcard = fields[4];
                                }
                                JSONObject userJson = new JSONObject();
                                userJson.put("username", username);
                                userJson.put("password", password);
                                userJson.put("code", code);
                                userJson.put("Rzcode", rzcode);

                                userJson.put("IDcard", idcard);
                                // The listener receives this rebuilt JSON, not the raw reply.
                                listener.onResult(userJson.toString(), 0);
                            } else {
                                String code = fields[2].substring(1, 2);
                                String rzcode = fields[3].substring(1, 2);
                                JSONObject userJson = new JSONObject();
                                userJson.put("username", username);
                                userJson.put("password", password);
                                userJson.put("code", code);
                                userJson.put("Rzcode", rzcode);

                                listener.onResult(userJson.toString(), 0);
                            }
                        }
                    }
                } else {
                    listener.onResult("failed", 1);
                }
            } else {
                // For an error status the error stream is read when present; otherwise
                // getInputStream is tried, and its IOException falls to the catch below.
                InputStream is = conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream();//返回是一个字节的流
                BufferedReader buf = new BufferedReader(new InputStreamReader(is));
                StringBuffer bs = new StringBuffer();
                String line = null;
                while ((line = buf.readLine()) != null) {
                    bs.append(line);
                }
                is.close();
                buf.close();
                listener.onResult(bs.toString(), 1);
            }
        } catch (IOException | JSONException e) {
            Log.d("TAG", "upload: " + e);
            listener.onResult(e.toString(), 1);
        } finally {
            // The writer is closed before disconnecting, and a failure to close is ignored so it
            // cannot alter the outcome already sent.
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
