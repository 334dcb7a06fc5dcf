/*
 * Robolectric tests of what the SDK keeps and sends on its own: the on-disk sending queue and the
 * remote debug log. Each test resets the SDK singleton and starts a local BackendServer. It may
 * override routes before AdApi.register adds the ads API, then starts the SDK and polls. queued
 * reads the queue directory directly, so a test can see what is still pending. stopSdk lets a
 * later start in the same test read the same directory again.
 */
package com.braviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.braviria.ads.AdRequest;
import com.braviria.ads.AptError;
import com.braviria.ads.InterstitialAd;
import com.braviria.ads.InterstitialAdLoadCallback;
import com.braviria.internal.BraviriaImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.backend.AdApi;
import stub.backend.BackendServer;

/**
 * The ad SDK's own traffic: the event queue (kept on disk, retried or dropped by the answer) and the buffered
 * remote debug log.
 */
@RunWith(RobolectricTestRunner.class)
public class EventQueueAndDebugLogTest {
    private static final String APP_KEY = "v01p01stubkey42";

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        resetSdk();
        // The SDK's own log tells when a pass of its queue leaves a message for later.
        ShadowLog.setLoggable("braviria", Log.DEBUG);
        server = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        stopSdk();
    }

    private static void resetSdk() throws Exception {
        Field sdk = Braviria.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        sdk.set(null, null);
    }

    /** What the process's end does to the SDK: its Koin graph is closed and the next start builds a new one. */
    private static void stopSdk() throws Exception {
        Field sdk = Braviria.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        Object impl = sdk.get(null);
        if (impl instanceof BraviriaImpl && ((BraviriaImpl) impl).getKoin() != null) {
            ((BraviriaImpl) impl).getKoin().close();
        }
        // Unlike the teardown in the other tests, this also clears the field, so a later start in
        // the same test builds a new instance.
        sdk.set(null, null);
    }

    private void start() throws AptError {
        Braviria.getInstance().initialize(app, APP_KEY, new BraviriaConfig(server.host(), "ads/", null, null, null),
                new BraviriaParams());
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.call()) {
            // The failure message lists every recorded request, to show how far the SDK got.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; requests: " + server.requests);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private List<String> eventNames() throws Exception {
        List<String> names = new ArrayList<>();
        // Here a body that is not JSON throws and fails the wait.
        for (BackendServer.Request r : server.requests("ads/v1/event")) names.add(new JSONObject(r.body).optString("name"));
        return names;
    }

    /** The messages waiting in the SDK's sending queue on disk. */
    private List<JSONObject> queued() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        // Queue files live in SendingQueue under the app's private braviria dir. If that directory
        // does not exist yet, the result is an empty list.
        File[] files = new File(app.getDir("braviria", Context.MODE_PRIVATE), "SendingQueue").listFiles();
        if (files == null) return list;
        for (File f : files) {
            // Files ending in .tmp are not counted as queued messages.
            if (f.getName().endsWith(".tmp")) continue;
            try {
                // Each file holds one message as Base64 text without line wraps, which decodes to
                // UTF-8 JSON.
                list.add(new JSONObject(new String(Base64.decode(Files.readAllBytes(f.toPath()), Base64.NO_WRAP), "UTF-8")));
            } catch (java.nio.file.NoSuchFileException sentMeanwhile) {
                // the queue sent and removed it while the directory was read
            }
        }
        return list;
    }

    @Test
    public void eventsQueuedBeforeAnEndAreSentAfterTheRestart() throws Exception {
        AdApi.register(server, "ads");
        start();
        // In the background nothing is sent: the install event waits on disk.
        waitFor(() -> !server.requests("ads/v1/config").isEmpty() && !queued().isEmpty());
        assertTrue(eventNames().isEmpty());
        // This closes the Koin graph and clears the singleton, but the queue files stay on disk.
        stopSdk();

        // The second start finds the queue left by the first, and with an activity up the saved
        // install is sent.
        start();
        Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> eventNames().contains("install") && eventNames().contains("session_start"));
        // Exactly one install arrives, although two starts ran.
        assertEquals(1, eventNames().stream().filter("install"::equals).count());
        // Sent messages are deleted, so the queue drains to empty.
        waitFor(() -> queued().isEmpty());
    }

    @Test
    public void anEventTheServerRefusesIsKeptWithItsCountAndOneItRateLimitsIsDropped() throws Exception {
        // The server knows no such route for the install event, and asks the session's events to slow down.
        server.on("ads/v1/event", r -> {
            try {
                String name = new JSONObject(r.body).optString("name");
                return new BackendServer.Response("install".equals(name) ? 404 : 429, "");
            } catch (Exception e) {
                // A body that is not JSON is answered with 400.
                return new BackendServer.Response(400, "");
            }
        });
        AdApi.register(server, "ads");
        start();
        Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> eventNames().contains("install") && eventNames().contains("session_start"));
        // After the first pass, the install that got 404 is kept with failedAttempts 1, while the
        // session_start that got 429 is gone.
        waitFor(() -> queued().size() == 1 && queued().get(0).optInt("failedAttempts") == 1);
        JSONObject kept = queued().get(0);
        assertEquals("install", kept.getJSONObject("postParams").getString("name"));
        // lastSendTime records when the failed try happened.
        assertTrue(kept.getLong("lastSendTime") > 0);
        // Ten minutes a failure before the next try: the next passes leave it alone.
        int tries = server.requests("ads/v1/event").size();
        // This SDK log line shows that a later pass saw the message and deferred it.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Message is scheduled for another time")));
        assertEquals(1, eventNames().stream().filter("install"::equals).count());
        // One request beyond the count taken before the wait is allowed, for a send already under
        // way.
        assertTrue(server.requests("ads/v1/event").size() <= tries + 1);
    }

    @Test
    public void theDebugLogIsSentWhenTheServerEnablesItAndTheAppGoesToTheBackground() throws Exception {
        // The config turns debugRemoteEnabled on, and tsResponse is the current time in seconds.
        server.on("ads/v1/config", r -> new BackendServer.Response(200,
                "{\"config\":{\"debugRemoteEnabled\":true},\"tsResponse\":" + System.currentTimeMillis() / 1000 + "}"));
        AdApi.register(server, "ads");
        start();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        // The SDK keeps the config once it is in force: the debug log is on before the game goes to the background.
        waitFor(() -> new File(app.getFilesDir(), "braviria_config.json").isFile() && !server.requests("ads/v1/event").isEmpty());
        // Pausing and stopping the only activity sends the app to the background, which is what
        // triggers the debug send.
        game.pause().stop();
        waitFor(() -> !server.requests("ads/v1/debug").isEmpty());
        JSONObject debug = new JSONObject(server.requests("ads/v1/debug").get(0).body);
        assertEquals("debug", debug.getString("action"));
        // Each buffered line carries a millisecond timestamp and non-empty text.
        JSONObject line = debug.getJSONObject("params").getJSONArray("messages").getJSONObject(0);
        assertTrue(line.getLong("tsMs") > 0);
        assertTrue(line.getString("msg").length() > 0);
    }

    @Test
    public void anAdRequestTheServerRefusesIsReportedWhenTheConfigAsks() throws Exception {
        // The config switches on the two error-reporting flags this test relies on.
        server.on("ads/v1/config", r -> new BackendServer.Response(200, "{\"config\":{\"eventsErrorServerCallEnabled\":true,"
                + "\"eventsBackgroundUrlErrorsEnabled\":true},\"tsResponse\":" + System.currentTimeMillis() / 1000 + "}"));
        AdApi.register(server, "ads");
        start();
        Robolectric.buildActivity(Activity.class).setup();
        // The SDK keeps the config once it is in force.
        waitFor(() -> new File(app.getFilesDir(), "braviria_config.json").isFile());
        AdRequest.Builder request = new AdRequest.Builder();
        // An unknown placement makes the ad route answer 404.
        request.setAdUnitId("no-such-placement");
        // The load's own outcome is ignored here; only the reported event is checked.
        InterstitialAd.load(request.build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd advertising) {
            }

            @Override
            public void onAdFailedLoad(AptError error) {
            }
        });
        waitFor(() -> eventNames().contains("error_server_call"));
        for (BackendServer.Request r : server.requests("ads/v1/event")) {
            JSONObject event = new JSONObject(r.body);
            if (!"error_server_call".equals(event.optString("name"))) continue;
            // Every error_server_call event must name the ad route and carry its 404.
            assertTrue(event.getJSONObject("params").getString("url").endsWith("v1/ad"));
            assertEquals(404, event.getJSONObject("params").getInt("errorCode"));
        }
    }
}
