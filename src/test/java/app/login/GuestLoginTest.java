/*
 * Tests the guest login that PayLauncher.launch starts. The first launch creates an account and
 * saves the reply in AppConfig's folder. A second launch from the same model, IP and channel gets
 * that account back. A reply with the wrong field count or a short name gives exactly one failing
 * answer.
 */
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

        // The stub server keys guests by model, IP and channel, so this finds the first account,
        // and code "0" marks it as not new.
        PayLauncher.launch("Pixel 8", "10.1.2.3", results);
        JSONObject again = new JSONObject(results.next().text);
        // StubServer.credentials puts a fresh random prefix before each field, so these match only
        // if the prefix is dropped.
        assertEquals(account.getString("username"), again.getString("username"));
        assertEquals(account.getString("password"), again.getString("password"));
        assertEquals("0", again.getString("code"));
    }

    @Test
    public void aReplyThatIsNotThreeFieldsOrHasAShortNameFailsOnce() throws Exception {
        String[] reply = new String[1];
        HttpsServer malformed = replying("/api/tourist", reply);
        try {
            // Each case pairs a reply with the expected text: the two-field and four-field replies
            // come back unchanged, and the three-field reply with a short first field gives
            // "nameuser is null".
            String[][] cases = {
                {"YWJjZGVmZ3Vlc3Q=,YWJjZHB3", "YWJjZGVmZ3Vlc3Q=,YWJjZHB3"},
                {"YWJjZGVmZ3Vlc3Q=,YWJjZHB3,\"1\",\"0\"", "YWJjZGVmZ3Vlc3Q=,YWJjZHB3,\"1\",\"0\""},
                {"YWJj,YWJjZHB3,\"1\"", "nameuser is null"},
            };
            for (String[] c : cases) {
                reply[0] = c[0];
                PayLauncher.launch("Pixel 8", "10.1.2.3", results);
                Results.Result result = results.next();
                assertEquals(c[1], result.text);
                assertEquals(1, result.code);
                // more() waits half a second, so any second answer fails the case.
                assertFalse(results.more());
            }
        } finally {
            malformed.stop(0);
        }
    }
}
