/*
 * Checks that U2Monitor writes one log line per call under the tag "TAG", naming the method, in
 * call order; ShadowLog keeps Robolectric's log for reading.
 */
package com.garbelia.u2monitor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class U2MonitorTest {

    @Test
    public void eachCallIsLogged() {
        // The context is set before initMonitor, as the example also does.
        U2Monitor.setContext(RuntimeEnvironment.getApplication());
        U2Monitor.initMonitor();
        U2Monitor.onResume();
        U2Monitor.onRegister("guest100000", true);
        U2Monitor.onPurchase("order-42", "charge-1", "CNY", "6", true, 0);
        U2Monitor.onPause();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            lines.add(item.msg);
        }
        // Exact equality also means nothing else was logged under that tag.
        assertEquals(List.of("U2Monitor.initMonitor", "U2Monitor.onResume", "U2Monitor.onRegister",
                "U2Monitor.onPurchase", "U2Monitor.onPause"), lines);
    }
}
