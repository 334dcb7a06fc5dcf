/*
 * Checks that a recommendation event passed to MRGSRecommendations.trackEvent goes out through the
 * tracker and reaches the local BackendServer as an uploaded event. The single test starts the
 * server and the SDK only if they aren't running yet, so it works whatever ran before it in the
 * same JVM. It then builds an offer-action click event and polls. Each pass flushes the tracker
 * and searches the server's recorded event/tracker/add bodies for that event. The private await
 * helper drains the Robolectric main looper between polls, so work the SDK posts there can run.
 */
package games.my.mrgs.recsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSInitProvider;
import games.my.mrgs.tracker.Tracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

import stub.backend.BackendServer;

/**
 * Recommendations as a game uses them: the SDK started against the stand-in backend, and a
 * recommendation event tracked through MRGSRecommendations.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSRecommendationsTest {

    /**
     * Static, so one server serves every test in the JVM; it is created on first use and never
     * stopped here.
     */
    private static BackendServer server;

    // The event reaches the tracker as mrgs_recsys_event, and with it the server.
    @Test
    public void recSysEventReachesTheTracker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = BackendServer.start();
        }
        // MRGService is a process-wide singleton, so a second start is skipped. On the first start
        // the init provider is set up before service(...), in the same order Android would use.
        if (!MRGService.getInstance().isInitialized()) {
            Robolectric.setupContentProvider(MRGSInitProvider.class, app.getPackageName() + ".mrgsinitprovider");
            // The host is set before service(...) so that the SDK's very first requests already go
            // to the local server.
            MRGService.getInstance().setHost(server.host());
            MRGService.service(app, MRGServiceParams.init("1001", "secret", MRGSPlatform.ANDROID));
        }

        MRGSRecSysEvent event = new MRGSRecSysEvent();
        event.putParam(MRGSRecSysEvent.PARAM_EVENT_NAME, MRGSRecSysEvent.EVENT_OFFER_ACTION);
        event.putParam(MRGSRecSysEvent.PARAM_EVENT_TYPE, MRGSRecSysEvent.ACTION_TYPE_CLICK);
        event.putParam(MRGSRecSysEvent.PARAM_OFFER_ID, "offer-7");
        MRGSRecommendations.getInstance().trackEvent(event);

        // Flushing inside each poll pushes out whatever the tracker has buffered so far. Bodies
        // that don't parse as a JSON array are skipped by the catch. Matching both the event name
        // and offerId "offer-7" picks out this test's event among any others the SDK sent.
        JSONObject sent = await(() -> {
            Tracker.getInstance().flush();
            for (BackendServer.Request request : server.requests("event/tracker/add")) {
                try {
                    JSONArray events = new JSONArray(request.body);
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject json = events.getJSONObject(i);
                        if ("mrgs_recsys_event".equals(json.optString("event")) && "offer-7".equals(json.optString("offerId"))) return json;
                    }
                } catch (Exception ignored) {
                }
            }
            return null;
        });
        assertEquals(MRGSRecSysEvent.EVENT_OFFER_ACTION, sent.getString("eventName"));
        assertEquals(MRGSRecSysEvent.ACTION_TYPE_CLICK, sent.getString("eventType"));
    }

    /**
     * Returns the first non-null value the supplier gives. It idles the main looper before each
     * try and sleeps 50 ms between tries. After 120 s fail throws, so the final return is never
     * reached.
     */
    private static <T> T await(Supplier<T> value) throws Exception {
        // up to two minutes, for a busy machine (the SDK's own requests time out after 10 s and retry after 3, 6 and 9 s)
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(50);
        }
        fail("timed out");
        return null;
    }
}
