/*
 * Checks that a failed compliance fetch is retried. GDPR is set up while the host points at a
 * closed port, so the first fetch fails and the agreement falls back to version 1. The host is
 * then pointed back at the server, and the test waits for the next attempt to reach it, after
 * which the agreement carries the server's version. The agreement helper turns the
 * shouldShowAgreement callback into a polled result.
 */
package games.my.mrgs.gdpr;

import static games.my.mrgs.gdpr.ConsentTestSupport.AGREEMENT_VERSION;
import static games.my.mrgs.gdpr.ConsentTestSupport.APP_ID;
import static games.my.mrgs.gdpr.ConsentTestSupport.SECRET;
import static games.my.mrgs.gdpr.ConsentTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import games.my.mrgs.MRGService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendServer;

/** Error path: compliance info that can't be fetched is asked for again every 30 s. */
@RunWith(RobolectricTestRunner.class)
public class ComplianceRetryTest {

    /**
     * The reason passed to the callback is ignored; await polls until the callback has stored an
     * agreement.
     */
    private MRGSGDPRAgreement agreement(Activity activity) throws Exception {
        AtomicReference<MRGSGDPRAgreement> agreement = new AtomicReference<>();
        MRGSGDPR.getInstance().shouldShowAgreement(activity, (reason, a) -> agreement.set(a));
        return await(agreement::get);
    }

    @Test
    public void complianceIsFetchedAgainAfterAFailure() throws Exception {
        BackendServer server = ConsentTestSupport.startSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The backend can't be reached when GDPR is set up: the agreement is unknown.
        MRGService.getInstance().setHost("localhost:" + closedPort);
        MRGSGDPR.getInstance().setup(activity, APP_ID, SECRET);
        assertEquals(1, agreement(activity).getVersion());
        // No compliance request reached the server, because the failed attempt went to the closed
        // port.
        assertTrue(server.requests("pub/projectComplianceInfo.php").isEmpty());

        // Once it is back, the next attempt (within 30 s) gets the agreement.
        MRGService.getInstance().setHost(server.host());
        // Each await polls for up to two minutes, and the loop ends as soon as the server has
        // recorded a compliance request.
        for (int i = 0; i < 2 && server.requests("pub/projectComplianceInfo.php").isEmpty(); i++) {
            await(() -> server.requests("pub/projectComplianceInfo.php").isEmpty() ? null : true);
        }
        assertEquals(AGREEMENT_VERSION, agreement(activity).getVersion());
    }
}
