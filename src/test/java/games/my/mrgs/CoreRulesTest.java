package games.my.mrgs;

import static games.my.mrgs.CoreTestSupport.await;
import static games.my.mrgs.CoreTestSupport.awaitAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import games.my.mrgs.metrics.MetricsCenter;

import java.net.ServerSocket;
import java.util.List;
import java.util.TimeZone;

import stub.backend.BackendServer;

/** The rules and error paths the core's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private BackendServer server;
    private ActivityController<Activity> game;

    @Before
    public void setUp() {
        server = CoreTestSupport.start();
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        MRGService.getInstance().setHost(server.host());
        game.pause().stop().destroy();
    }

    // A legacy request that could not reach the server stays queued and goes once the server is there.
    @Test
    public void unsentRequestIsSentAgainLater() throws Exception {
        // A port that takes the request's connection and drops it, then closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            socket.setSoTimeout(60_000);
            MRGService.getInstance().setHost("localhost:" + socket.getLocalPort());
            // Sent at once (SEND_NOW), into the port.
            MRGService.mmCookieSend(new String[]{"retry=1"});
            socket.accept().close();
        }

        MRGService.getInstance().setHost(server.host());
        JSONObject cookie = awaitAction("mmCookieSend", d -> d.optJSONObject("cookie") != null
                && "retry=1".equals(d.optJSONObject("cookie").optString("0"))).getJSONObject("cookie");
        assertEquals("retry=1", cookie.getString("0"));
    }

    // An API token the server doesn't know is refused (405): the SDK drops it, asks for a new one and sends again.
    @Test
    public void refusedTokenIsRenewedAndTheRequestSentAgain() throws Exception {
        for (int i = 0; i < 5; i++) MRGSMetrics.addMetric(7, 1, 0, i);
        CoreTestSupport.awaitRequest(r -> r.path.endsWith("event/metrics/add/") && r.body.contains("\"metricId\":7"));

        try (BackendServer other = BackendServer.start()) {
            MRGService.getInstance().setHost(other.host());
            for (int i = 0; i < 5; i++) MRGSMetrics.addMetric(8, 1, 0, i);
            await(() -> other.requests("event/metrics/add").size() >= 2 ? true : null);
            List<BackendServer.Request> requests = other.requests;
            int refused = indexOf(requests, "event/metrics/add", 0);
            int token = indexOf(requests, "oauth/token", refused);
            assertTrue(refused >= 0 && token > refused && indexOf(requests, "event/metrics/add", token) > token);
        }
    }

    // Metrics wait in the store until five are there to send, and each keeps the time it was made at.
    @Test
    public void storedMetricKeepsTheTimeItWasMadeAt() throws Exception {
        MetricsCenter.getInstance().flush();
        for (int i = 0; i < 4; i++) MRGSMetrics.addMetric(9, 1, 0, i);
        int made = MRGS.timeUnix();
        await(() -> MRGS.timeUnix() > made ? true : null);
        MRGSMetrics.addMetric(9, 1, 0, 4);
        JSONArray events = new JSONArray(CoreTestSupport.awaitRequest(r -> r.path.endsWith("event/metrics/add/")
                && r.body.contains("\"metricId\":9")).body);
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            assertTrue(event.getInt("objectId") == 4 || event.getInt("eventTime") <= made);
        }
    }

    // The 3-argument start needs assets/MRGService.xml: without it the game is told so.
    @Test
    public void startFromXmlWithoutTheFileIsRefused() {
        try {
            MRGService.service(game.get(), CoreTestSupport.APP_ID, "secret");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("MRGService.xml"));
        }
    }

    // The options are saved as JSON, which the notification center reads back: they come back as
    // they were set, and a saving without the payment tracking key keeps its default.
    @Test
    public void serviceParamsComeBackFromTheirJson() throws Exception {
        MRGServiceParams params = MRGServiceParams.init(CoreTestSupport.APP_ID, "secret", MRGSPlatform.ANDROID);
        params.setUserAnonymizationEnabled(true);
        params.setClearNotificationTrayEnabled(false);
        JSONObject json = params.toJson();
        MRGServiceParams back = MRGServiceParams.from(json);
        assertTrue(back.isUserAnonymizationEnabled());
        assertFalse(back.isClearNotificationTrayEnabled());
        json.remove("automatic_payment_tracking");
        assertTrue(MRGServiceParams.from(json).isAutomaticPaymentTracking());
    }

    // The device's time zone as an offset: hours and minutes, both without their own sign.
    @Test
    public void timeZoneWithNegativeHalfHourOffset() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Marquesas"));
            assertEquals("-0930", MRGSDevice.getInstance().getTimeZone());
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("+0530", MRGSDevice.getInstance().getTimeZone());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static int indexOf(List<BackendServer.Request> requests, String path, int from) {
        for (int i = Math.max(from, 0); i < requests.size(); i++) {
            if (requests.get(i).path.contains(path)) return i;
        }
        return -1;
    }
}
