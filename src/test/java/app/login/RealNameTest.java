/*
 * Tests AuthUploadTask's real-name check against the stub server; check runs the task on its own
 * thread and returns its first answer.
 */
package app.login;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class RealNameTest extends JobSetup {

    private Results.Result check(String name, String idCard) throws Exception {
        AuthInfo info = new AuthInfo();
        info.username = "guest100000";
        info.name = name;
        info.idCard = idCard;
        info.listener = results;
        new Thread(new AuthUploadTask(info)).start();
        return results.next();
    }

    @Test
    public void aWellFormedCardPassesAndOthersAreRefused() throws Exception {
        Results.Result passed = check("Zhang San", "11010519491231002X");
        assertEquals(passed.text, 0, passed.code);
        // The answer's text is the server's JSON; errcode "0" means the card passed.
        assertEquals("0", new JSONObject(passed.text).getString("errcode"));

        // This number differs from the passing one only in its last character, the check
        // character.
        Results.Result wrongCheckCharacter = check("Zhang San", "110105194912310021");
        assertEquals(1, wrongCheckCharacter.code);
        assertEquals("id card is malformed", new JSONObject(wrongCheckCharacter.text).getString("errmsg"));

        assertEquals(1, check("", "11010519491231002X").code);
    }
}
