package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import stubs.StubServer;

public class GuestLoginTest extends JobSetup {

    @Test
    public void guestLoginSavesTheReplyAndGivesTheSameDeviceTheSameAccount() throws Exception {
        PayLauncher.launch("Pixel 8", "10.1.2.3", results);
        Results.Result first = results.next();
        assertEquals(first.text, 0, first.code);
        JSONObject account = new JSONObject(first.text);
        assertTrue(account.getString("username").startsWith("guest"));
        assertEquals("1", account.getString("code"));
        String saved = new String(Files.readAllBytes(new File(dir.getRoot(), "Importantcount.txt").toPath()), StandardCharsets.UTF_8);
        assertEquals(3, saved.split(",").length);

        PayLauncher.launch("Pixel 8", "10.1.2.3", results);
        JSONObject again = new JSONObject(results.next().text);
        assertEquals(account.getString("username"), again.getString("username"));
        assertEquals(account.getString("password"), again.getString("password"));
        assertEquals("0", again.getString("code"));
    }

    @Test
    public void aReplyThatIsNotThreeFieldsFailsOnce() throws Exception {
        server.stop();
        String[] reply = new String[1];
        HttpsServer malformed = StubServer.httpsServer();
        malformed.createContext("/api/tourist", exchange -> {
            byte[] bytes = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        malformed.start();
        try {
            for (String fields : new String[] {"YWJjZGVmZ3Vlc3Q=,YWJjZHB3", "YWJjZGVmZ3Vlc3Q=,YWJjZHB3,\"1\",\"0\""}) {
                reply[0] = fields;
                PayLauncher.launch("Pixel 8", "10.1.2.3", results);
                Results.Result result = results.next();
                assertEquals(fields, result.text);
                assertEquals(1, result.code);
                assertFalse(results.more());
            }
        } finally {
            malformed.stop(0);
        }
    }
}
