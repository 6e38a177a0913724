/*
 * Stand-in for the servers that the library talks to, on this machine: the game's login server
 * (https://sdk.game-login.example), its pay server (http://pay-sdk.example:8084) and WeChat's token service
 * (https://api.weixin.qq.com). stubs/hosts points those names at the loopback address; the HTTPS key is the
 * build's stubs.p12, the same file that the test JVM trusts. Every reply is computed from its request.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StubServer {
    /** The pay paths' words, each with its price in yuan, as the pay server sells them. */
    private static final String PRICES = "=1,three=3,six=6,eight=8,twelve=12,eighteen=18,twentyFive=25,thirty=30,"
            + "forty=40,fortyFive=45,fifty=50,sixty=60,sixtyEight=68,seventyEight=78,eightyEight=88,ninetyEight=98,"
            + "oneEight=108,oneEighteen=118,onetwentyEight=128,hundredFiftyEight=158,hundredSixtyEight=168,"
            + "hundredEightyEight=188,hundredNinetyEight=198,twoHundredFortyEight=248,twoHundredFiftyEight=258,"
            + "twoHundredEightyEight=288,twoHundredNinetyEight=298,threeHundredEight=308,threeHundredEighteen=318,"
            + "threeHundredtwentyEight=328,threeHundredfortyEight=348,threeHundredEightyEight=388,"
            + "fourHundredEighteen=418,fourHundredfortyEight=448,fourHundredEightyEight=488,fiveHundredEighteen=518,"
            + "fiveHundredfortyEight=548,fiveHundredeightyEight=588,sixHundredFortyEight=648";
    private static final String ALIPAY_APP_ID = "2021000000000001";
    private static final String PARTNER_ID = "1900000109";
    private static final SecureRandom RANDOM = new SecureRandom();

    private interface Route {
        String reply(URI uri, String body) throws Exception;
    }

    private static class Account {
        final String username;
        final String password = hex(8);
        String idCard;

        Account(String username) {
            this.username = username;
        }
    }

    private final String wxAppId;
    private final String wxAppSecret;
    private final String payKey = hex(16);
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> guests = new ConcurrentHashMap<>();
    private final Map<String, Account> wechatUsers = new ConcurrentHashMap<>();
    private final Map<String, String> issuedCodes = new ConcurrentHashMap<>();
    private final HttpsServer https;
    private final HttpServer http;

    /** Starts the servers for a game whose WeChat app id and secret are these. */
    public static StubServer start(String wxAppId, String wxAppSecret) throws Exception {
        return new StubServer(wxAppId, wxAppSecret);
    }

    private StubServer(String wxAppId, String wxAppSecret) throws Exception {
        this.wxAppId = wxAppId;
        this.wxAppSecret = wxAppSecret;
        https = httpsServer();
        route(https, "/api/tourist", this::tourist);
        route(https, "/api/authentication", this::authentication);
        route(https, "/api/wx/login", this::wechatLogin);
        route(https, "/sns/oauth2/access_token", this::accessToken);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8084), 0);
        route(http, "/api/zfb/pay", this::alipayOrder);
        route(http, "/api/wx/pay", this::wechatPayOrder);
        https.start();
        http.start();
    }

    /** An HTTPS server on port 443 of this machine, with the build's key; not started. */
    public static HttpsServer httpsServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** WeChat's side of an approved login: a one-time code for this app, for its token service. */
    public String issueCode(String appId) {
        String code = hex(16);
        issuedCodes.put(code, appId);
        return code;
    }

    private static void route(HttpServer server, String path, Route route) {
        server.createContext(path, exchange -> {
            int status = 200;
            String reply;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply = route.reply(exchange.getRequestURI(), body);
            } catch (Exception e) {
                status = 400;
                reply = String.valueOf(e.getMessage());
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** The same device and channel get the same guest account again; code "1" marks a new one. */
    private String tourist(URI uri, String body) throws Exception {
        JSONObject request = new JSONObject(body);
        String device = request.getString("phone_model") + "|" + request.getString("phone_IP") + "|" + request.getString("channel");
        boolean created = !guests.containsKey(device);
        Account account = guests.computeIfAbsent(device, d -> newAccount("guest"));
        return credentials(account) + ",\"" + (created ? 1 : 0) + "\"";
    }

    /** Fields: the credentials, code ("1" for a new account), Rzcode ("1" once the real-name check passed), the id card. */
    private String wechatLogin(URI uri, String body) throws Exception {
        String openId = new JSONObject(body).getString("openid");
        if (openId.isEmpty()) {
            throw new IllegalArgumentException("openid is empty");
        }
        boolean created = !wechatUsers.containsKey(openId);
        Account account = wechatUsers.computeIfAbsent(openId, id -> newAccount("wx"));
        String reply = credentials(account) + ",\"" + (created ? 1 : 0) + "\",\"" + (account.idCard == null ? 0 : 1) + "\"";
        return account.idCard == null ? reply : reply + ",\"" + account.idCard + "\"";
    }

    private String authentication(URI uri, String body) throws Exception {
        JSONObject request = new JSONObject(body);
        String name = request.optString("name");
        String idCard = request.optString("idcard");
        JSONObject reply = new JSONObject().put("errcode", "1");
        if (name.trim().isEmpty()) {
            return reply.put("errmsg", "name is empty").toString();
        }
        if (!validIdCard(idCard)) {
            return reply.put("errmsg", "id card is malformed").toString();
        }
        Account account = accounts.get(request.optString("username"));
        if (account != null) {
            account.idCard = idCard;
        }
        return reply.put("errcode", "0").put("errmsg", "ok").toString();
    }

    /** 17 digits and the check character of GB 11643: weights 2^(17-i) mod 11. */
    static boolean validIdCard(String idCard) {
        if (!idCard.matches("\\d{17}[0-9X]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == idCard.charAt(17);
    }

    private String accessToken(URI uri, String body) throws Exception {
        Map<String, String> query = new TreeMap<>();
        for (String pair : uri.getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String appId = query.getOrDefault("appid", "");
        JSONObject reply = new JSONObject();
        if (!appId.equals(wxAppId)) {
            return reply.put("errcode", 40013).put("errmsg", "invalid appid").toString();
        }
        if (!wxAppSecret.equals(query.get("secret"))) {
            return reply.put("errcode", 40125).put("errmsg", "invalid appsecret").toString();
        }
        if (!"authorization_code".equals(query.get("grant_type"))) {
            return reply.put("errcode", 40002).put("errmsg", "invalid grant_type").toString();
        }
        // A code works once here and never expires, unlike WeChat's codes, which also lapse after
        // about five minutes unused.
        if (!appId.equals(issuedCodes.remove(query.getOrDefault("code", "")))) {
            return reply.put("errcode", 40029).put("errmsg", "invalid code").toString();
        }
        // The openid depends only on the app id, so every login to one app gets the same openid,
        // unlike WeChat, which gives each user a separate openid per app.
        String openId = "o" + UUID.nameUUIDFromBytes(appId.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return reply.put("access_token", hex(32)).put("expires_in", 7200).put("refresh_token", hex(32))
                .put("openid", openId).put("scope", "snsapi_userinfo").toString();
    }

    private String alipayOrder(URI uri, String body) throws Exception {
        JSONObject request = new JSONObject(body);
        JSONObject biz = new JSONObject()
                .put("out_trade_no", request.getString("WIDout_trade_no"))
                .put("total_amount", price(uri, "/api/zfb/pay") + ".00")
                .put("subject", request.getString("WIDsubject"))
                .put("body", request.getString("WIDbody"))
                .put("product_code", "QUICK_MSECURITY_PAY")
                .put("passback_params", request.getString("username") + ":" + request.getString("extra"));
        Map<String, String> order = new TreeMap<>();
        order.put("app_id", ALIPAY_APP_ID);
        order.put("biz_content", biz.toString());
        order.put("charset", "utf-8");
        order.put("method", "alipay.trade.app.pay");
        order.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        order.put("version", "1.0");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : order.entrySet()) {
            text.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        // Orders are signed here with MD5 over the sorted pairs and a key, with no sign_type,
        // unlike Alipay's app-pay orders, which carry an RSA signature and name their sign_type.
        return text.append("sign=").append(sign(order)).toString();
    }

    private String wechatPayOrder(URI uri, String body) throws Exception {
        Map<String, String> order = new TreeMap<>();
        order.put("appid", wxAppId);
        order.put("partnerid", PARTNER_ID);
        order.put("prepayid", "wx" + hex(14));
        order.put("package", "Sign=WXPay");
        order.put("noncestr", hex(16));
        order.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        JSONObject request = new JSONObject(body);
        return new JSONObject(order).put("sign", sign(order)).put("total_fee", price(uri, "/api/wx/pay") * 100)
                .put("attach", request.getString("username") + ":" + request.getString("extra")).toString();
    }

    /** The price of the path's word after base; an unknown word is no product. */
    private static int price(URI uri, String base) {
        String word = uri.getPath().substring(base.length()).replaceFirst("^/", "");
        for (String entry : PRICES.split(",")) {
            String[] wp = entry.split("=");
            if (wp[0].equals(word)) {
                return Integer.parseInt(wp[1]);
            }
        }
        throw new IllegalArgumentException("no product " + word);
    }

    /** MD5 of the sorted key=value pairs, then the merchant key, as WeChat pay signs. */
    private String sign(Map<String, String> sorted) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.append("key=").append(payKey).toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032X", new BigInteger(1, digest));
    }

    private Account newAccount(String prefix) {
        Account account = new Account(prefix + (100000 + accounts.size()));
        accounts.put(account.username, account);
        return account;
    }

    /** Base64 of the username behind a 6-character prefix, and of the password behind a 4-character one. */
    private static String credentials(Account account) {
        return base64(hex(3) + account.username) + "," + base64(hex(2) + account.password);
    }

    private static String base64(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return String.format("%0" + (2 * bytes) + "x", new BigInteger(1, b));
    }
}
