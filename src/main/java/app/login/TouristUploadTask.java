/*
 * Requests a tourist account by posting the device model, IP, configured channel and platform to a
 * fixed endpoint, then turns the reply into a JSON object with username, password and code. The
 * raw reply is first written to a file in AppConfig.instance.dir, and parsing continues only once
 * that file exists. Results go to the TouristInfo's listener with code 0 on success and 1
 * otherwise. They are delivered on the thread running the task, which must not be Android's main
 * thread because of the network call.
 */
package app.login;

import android.util.Base64;
import android.util.Log;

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

public class TouristUploadTask implements Runnable{
    public final TouristInfo info;

    public TouristUploadTask(TouristInfo touristInfo) {
        this.info = touristInfo;
    }

    @Override
    public void run() {
        URL url = null;
        try {
            url = new URL("https://sdk.game-login.example/api/tourist");
        } catch (MalformedURLException e) {
            info.listener.onResult("url is error", 1);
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
            conn.setConnectTimeout(20000);
            conn.connect();
            JSONObject json = new JSONObject();
            json.put("phone_model", info.phoneModel);
            json.put("phone_IP", info.phoneIp);
            // The "imei" field is always sent empty.
            json.put("imei", "");
            json.put("channel", AppConfig.instance.channel);
            json.put("system", "android");
            out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            out.write(json.toString());
            out.flush();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();//返回是一个字节的流
                BufferedReader buf = new BufferedReader(new InputStreamReader(is));
                StringBuffer bs = new StringBuffer();
                String line = null;
                // Lines are appended without their line breaks, so a multi-line body becomes one
                // string.
                while ((line = buf.readLine()) != null) {
                    bs.append(line);
                }
                is.close();
                buf.close();
                String reply = bs.toString();
                // An empty 200 reply counts as a failure with the message "failed".
                if (!reply.equals("")) {
                    File file = new File(AppConfig.instance.dir, "Importantcount.txt");
                    // The unparsed reply is handed to FileUtils.writeString before any check on
                    // its shape.
                    FileUtils.writeString(file, bs.toString());
                    if (!file.exists()) {
                        info.listener.onResult("file is not exists", 1);
                    } else {
                        // response fields: Base64 username, Base64 password, code
                        String[] fields = bs.toString().split(",");
                        // The reply must split on commas into exactly three parts; any other count
                        // returns the raw reply as a failure.
                        if (fields == null || fields.length != 3) {
                            info.listener.onResult(bs.toString(), 1);
                            return;
                        }
                        // The first part is Base64-decoded with the platform default charset, and
                        // the decoded text must have at least 6 characters because the username is
                        // whatever follows the first 6.
                        String nameuser = new String(Base64.decode(fields[0].getBytes(), Base64.DEFAULT));
                        if (nameuser.length() < 6) {
                            info.listener.onResult("nameuser is null", 1);
                            return;
                        }
                        String passuser = new String(Base64.decode(fields[1].getBytes(), Base64.DEFAULT));
                        // The password is whatever follows the first 4 decoded characters, so
                        // shorter text is rejected.
                        if (passuser.length() < 4) {
                            info.listener.onResult("nameuser is null", 1);
                            return;
                        }
                        // For example, a decoded name "abcdefplayer1" gives username "player1",
                        // and a decoded password "wxyzsecret" gives "secret".
                        String username = nameuser.substring(6);
                        String password = passuser.substring(4);
                        // The code is only the second character of the third part; for example
                        // "x5y" gives "5".
                        String code = fields[2].substring(1, 2);
                        JSONObject userJson = new JSONObject();
                        userJson.put("username", username);
                        userJson.put("password", password);
                        userJson.put("code", code);
                        // The listener receives this rebuilt JSON string with username, password
                        // and code, not the raw reply.
                        info.listener.onResult(userJson.toString(), 0);
                    }
                } else {
                    info.listener.onResult("failed", 1);
                }
            } else {
                InputStream is = conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream();//返回是一个字节的流
                BufferedReader buf = new BufferedReader(new InputStreamReader(is));
                StringBuffer bs = new StringBuffer();
                String line = null;
                while ((line = buf.readLine()) != null) {
                    bs.append(line);
                }
                is.close();
                buf.close();
                info.listener.onResult(bs.toString(), 1);
            }
        } catch (IOException | JSONException e) {
            Log.d("TAG", "upload: " + e);
            info.listener.onResult(e.toString(), 1);
        } finally {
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
