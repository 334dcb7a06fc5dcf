/*
 * Checks checkIntegration's answer at two points: before any start it reports FAILED, and after
 * start(false) it reports DISABLED with a hint about debug mode. The result is read straight after
 * each call, so the callback has to run before checkIntegration returns.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Other answers: FAILED before the SDK starts, DISABLED in a game that is not debuggable. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationCheckStatesTest {

    @Test
    public void checkFailsBeforeStartAndIsDisabledWhenNotDebuggable() throws Exception {
        AtomicReference<MRGSIntegrationCheckResult> result = new AtomicReference<>();
        MRGService.getInstance().checkIntegration(result::set);
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, result.get().getStatus());

        // start(false) only takes effect if no earlier test in this JVM already started the SDK.
        CoreTestSupport.start(false);
        MRGService.getInstance().checkIntegration(result::set);
        assertEquals(MRGSIntegrationCheckResult.Status.DISABLED, result.get().getStatus());
        assertTrue(result.get().getCheckResult().contains("enable debug mode"));
    }
}
