/*
 * Checks that MRGSLog.function(true) writes one entry under the tag MRGService.function whose
 * message starts with the caller's fully qualified class name, its method name and a colon, read
 * back through Robolectric's ShadowLog.
 */
package games.my.mrgs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MRGSLogTest {

    @Test
    public void functionLogsItsCaller() {
        MRGSLog.function(true);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MRGService.function");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith(MRGSLogTest.class.getName() + ".functionLogsItsCaller:"));
    }
}
