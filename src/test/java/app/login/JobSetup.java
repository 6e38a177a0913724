/*
 * Before each test a new StubServer starts, and AppConfig.instance gets the same WeChat id and
 * secret, results as callback and a fresh folder; after it the server stops. AppConfig.instance is
 * static, so each setup overwrites every field the last test left.
 */
package app.login;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * What each job's test starts from: the stand-in servers running, and AppConfig set as the game sets it.
 * The servers start inside each test, once Robolectric's TLS provider is in place on both sides.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobSetup {
    static final String WX_APP_ID = "wx5f2c0a9d1e7b3c40";
    static final String WX_APP_SECRET = "4d54ecd66387a98ebc966b0cb704629f";

    /**
     * A new folder per test, so a file saved by one test is gone in the next.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    protected StubServer server;
    protected final Results results = new Results();

    @Before
    public void startStandIns() throws Exception {
        server = StubServer.start(WX_APP_ID, WX_APP_SECRET);
        AppConfig.instance.callback = results;
        AppConfig.instance.phoneModel = "Pixel 8";
        AppConfig.instance.phoneIp = "10.1.2.3";
        AppConfig.instance.channel = "test-channel";
        AppConfig.instance.dir = dir.getRoot();
        AppConfig.instance.wxAppId = WX_APP_ID;
        AppConfig.instance.wxAppSecret = WX_APP_SECRET;
    }

    /** Stops the stand-ins; a login server takes their place that answers path with whatever reply[0] holds. */
    protected HttpsServer replying(String path, String[] reply) throws Exception {
        // Stopping the stub servers frees port 443 for the new server; the pay server on 8084 also
        // stays down for the rest of the test.
        server.stop();
        HttpsServer malformed = StubServer.httpsServer();
        // The handler reads reply[0] on every request, so a test can change the reply between
        // calls.
        malformed.createContext(path, exchange -> {
            byte[] bytes = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // The caller must stop the returned server; the tests do so in a finally block.
        malformed.start();
        return malformed;
    }

    @After
    public void stopStandIns() {
        server.stop();
    }
}
