/*
 * Drives MRGSBroadcastReceiver's vendor path directly: the vendor string comes back as utm_source,
 * and after removeReferralParams only the _mrgs_removed key is left. setUp gives the SDK the
 * Application before each test, since the SDK itself is never started here.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.internal.MRGServiceImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MRGSBroadcastReceiverTest {

    @Before
    public void setUp() {
        // As MRGSInitProvider does at process start.
        MRGServiceImpl.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void referralParamsAreKeptUntilRemovedThenOnlyTheMarkerStays() {
        // The value holds a space and an ampersand and must come back unchanged, not split like a
        // query string.
        MRGSBroadcastReceiver.onVendorReceive(RuntimeEnvironment.getApplication(), "vendor shop&co");

        Map<String, String> params = MRGSBroadcastReceiver.retrieveReferralParams();
        assertEquals("vendor shop&co", params.get("utm_source"));

        MRGSBroadcastReceiver.removeReferralParams();
        params = MRGSBroadcastReceiver.retrieveReferralParams();
        assertEquals(1, params.size());
        assertTrue(params.containsKey("_mrgs_removed"));
    }
}
