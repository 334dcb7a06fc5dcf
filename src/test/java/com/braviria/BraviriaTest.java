/*
 * Drives the ad SDK end to end under Robolectric against a local BackendServer, with the ad api
 * registered on it under a path prefix. In setUp each test clears the SDK's static instance and
 * gets a fresh server; tearDown closes the server and the Koin container of any instance the test
 * started. Tests start the SDK through start and wait for asynchronous work with waitFor, which
 * also runs the main looper. Load callbacks are gathered in a Loaded holder, and what the SDK sent
 * is read from the server's recorded requests, with eventNames decoding the event bodies.
 */
package com.braviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.braviria.ads.AdRequest;
import com.braviria.ads.AptError;
import com.braviria.ads.InterstitialAd;
import com.braviria.ads.InterstitialAdLoadCallback;
import com.braviria.ads.InterstitialAdShowListener;
import com.braviria.internal.CacheConfig;
import com.braviria.internal.JsBridge;
import com.braviria.internal.SequencerContinuation;
import com.braviria.internal.ads.ui.BraviriaActivity;
import com.braviria.ads.RewardedAd;
import com.braviria.ads.RewardedAdLoadCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import stub.backend.AdApi;
import stub.backend.BackendServer;

/**
 * The ad SDK's jobs as a game runs them: start, load, show, release; against the stand-in ad API.
 */
@RunWith(RobolectricTestRunner.class)
public class BraviriaTest {
    /**
     * Passed to every initialize and expected back as appKey in the config request.
     */
    private static final String APP_KEY = "v01p01stubkey42";

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The SDK is a process singleton; each test starts a fresh one on its own application.
        Field sdk = Braviria.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        // The field is static, so the target object is null; a null instance makes getInstance
        // build a new one.
        sdk.set(null, null);
        // Each test gets its own server, which tearDown closes again.
        server = BackendServer.start();
        // The core's api shares this server, so the ad api runs under its own prefix.
        AdApi.register(server, "ads");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        // Koin keeps singles in the module definitions, so the next start needs this one closed.
        Field sdk = Braviria.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        Object impl = sdk.get(null);
        // Both checks skip the close when nothing was started: the field may be null, and an
        // instance may have no Koin container.
        if (impl instanceof com.braviria.internal.BraviriaImpl && ((com.braviria.internal.BraviriaImpl) impl).getKoin() != null) {
            ((com.braviria.internal.BraviriaImpl) impl).getKoin().close();
        }
    }

    private void start() throws AptError {
        // The default prefix matches the one the ad api is registered under in setUp.
        start("ads/");
    }

    private void start(String apiUrlPrefix) throws AptError {
        // Points the SDK at the local server's host with the given path prefix, so its requests
        // land on the routes registered there.
        Braviria.getInstance().initialize(app, APP_KEY, new BraviriaConfig(server.host(), apiUrlPrefix, true, null, null),
                new BraviriaParams());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        // The condition is checked first, so one that already holds returns without running the
        // looper.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs callbacks posted to the main thread, which Robolectric otherwise holds back;
            // the sleep then gives background threads time to move on.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void initializeStartsTheSdkAndSendsTheInstallEventOnce() throws Exception {
        start();
        assertTrue(Braviria.getInstance().isInitialized());
        // The config request is the first sign that the start reached the server, and its JSON
        // body carries the key and the action.
        waitFor(() -> !server.requests("ads/v1/config").isEmpty());
        JSONObject config = new JSONObject(server.requests("ads/v1/config").get(0).body);
        assertEquals(APP_KEY, config.getString("appKey"));
        assertEquals("config", config.getString("action"));

        // The queue sends once the app is in the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> eventNames().contains("install") && eventNames().contains("session_start"));
        // Counting, rather than checking with contains, makes sure install went out exactly once.
        assertEquals(1, eventNames().stream().filter("install"::equals).count());
    }

    /**
     * Collects one load outcome. The atomic references make the callback's writes visible to the
     * polling test thread, and done holds once either side is set.
     */
    private static final class Loaded<T> {
        final AtomicReference<T> ad = new AtomicReference<>();
        final AtomicReference<AptError> error = new AtomicReference<>();

        boolean done() {
            return ad.get() != null || error.get() != null;
        }
    }

    private Loaded<InterstitialAd> loadInterstitial() throws Exception {
        return loadInterstitial(new AdRequest.Builder().build());
    }

    private Loaded<InterstitialAd> loadInterstitial(AdRequest request) throws Exception {
        Loaded<InterstitialAd> result = new Loaded<>();
        InterstitialAd.load(request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd advertising) {
                result.ad.set(advertising);
            }

            @Override
            public void onAdFailedLoad(AptError error) {
                result.error.set(error);
            }
        });
        // Load answers only through the callback, so this blocks until one of its two methods has
        // run.
        waitFor(result::done);
        return result;
    }

    @Test
    public void loadsAnInterstitialAndARewardedAdWithTheirFiles() throws Exception {
        start();
        Loaded<InterstitialAd> interstitial = loadInterstitial();
        assertNull(interstitial.error.get());
        assertTrue(interstitial.ad.get().canShowAd());

        Loaded<RewardedAd> rewarded = new Loaded<>();
        // The rewarded load is given a null request and is still expected to succeed.
        RewardedAd.load(null, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd advertising) {
                rewarded.ad.set(advertising);
            }

            @Override
            public void onAdFailedLoad(AptError error) {
                rewarded.error.set(error);
            }
        });
        waitFor(rewarded::done);
        assertNull(rewarded.error.get());
        assertTrue(rewarded.ad.get().canShowAd());

        List<BackendServer.Request> adRequests = server.requests("ads/v1/ad");
        // Exactly two ad requests, in load order, each naming its ad type in params.
        assertEquals(2, adRequests.size());
        assertEquals("interstitial", new JSONObject(adRequests.get(0).body).getJSONObject("params").getString("adType"));
        assertEquals("rewarded", new JSONObject(adRequests.get(1).body).getJSONObject("params").getString("adType"));
        // Each ad has its folder with its data and files, and the prefetched file beside them.
        java.io.File[] bids = new java.io.File(app.getFilesDir(), "braviria_ads").listFiles();
        assertNotNull(bids);
        // Each loaded ad gets one folder, so two loads leave exactly two.
        assertEquals(2, bids.length);
        for (java.io.File bid : bids) {
            assertTrue(new java.io.File(bid, "data.json").isFile());
            assertTrue(new java.io.File(bid, "index.html").isFile());
            assertTrue(new java.io.File(bid, "common.js").isFile());
        }
    }

    @Test
    public void showingAnAdReportsDisplayClickAndFinishToTheListener() throws Exception {
        start();
        InterstitialAd ad = loadInterstitial().ad.get();
        // A copy-on-write list, since listener calls can arrive from threads other than the one
        // asserting.
        List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        ad.setOnAdShowListener(new InterstitialAdShowListener() {
            @Override
            public void onAdDisplayed(InterstitialAd advertising) {
                calls.add("displayed");
            }

            @Override
            public void onAdClicked(InterstitialAd advertising) {
                calls.add("clicked");
            }

            @Override
            public void onAdFinished(InterstitialAd advertising) {
                calls.add("finished");
            }

            @Override
            public void onAdFailedPlay(InterstitialAd advertising, AptError error) {
                calls.add("failed " + error.getCode());
            }
        });
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ad.show(game);
        // show only starts an activity. Robolectric records the intent instead of launching it, so
        // the test builds the ad activity from that intent itself.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(BraviriaActivity.class.getName(), intent.getComponent().getClassName());
        BraviriaActivity activity = Robolectric.buildActivity(BraviriaActivity.class, intent).setup().get();

        // The ad's html is loaded with the SDK's script and served from the ad's folder.
        WebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(webView);
        // Waits until the activity has handed the page to loadDataWithBaseURL, which the shadow
        // records.
        waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
        assertTrue(page.getLastLoadDataWithBaseURL().baseUrl.startsWith("https://appassets.androidplatform.net/"));
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("window[name] = {"));
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Stub ad"));

        // Robolectric's WebView runs no page, so the test fires the client's onPageFinished
        // itself, and the displayed callback follows from it.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadDataWithBaseURL().baseUrl);
        waitFor(() -> calls.contains("displayed"));
        // The page's bridge object is registered under this name, and the test calls its methods
        // as the ad's script would.
        JsBridge env = (JsBridge) page.getJavascriptInterface("APTEnvAndroid");
        env.templateReady();
        // Opening a link counts as the click.
        env.openUrl("https://example.com/landing");
        waitFor(() -> calls.contains("clicked"));
        // Closing from the page ends the ad: finished is reported and the activity finishes.
        env.close();
        waitFor(() -> calls.contains("finished"));
        // The exact list checks the order and that no failure was reported.
        assertEquals(java.util.Arrays.asList("displayed", "clicked", "finished"), calls);
        assertTrue(activity.isFinishing());
        // A shown ad also leaves a view event on the server.
        waitFor(() -> eventNames().contains("ad_view"));
    }

    @Test
    public void aKeyOfTheWrongFormatIsRefusedAndTheSdkStaysStopped() throws Exception {
        try {
            // This key differs from APP_KEY only in its opening characters and is refused with
            // error code 1.
            Braviria.getInstance().initialize(app, "v02p01stubkey42", new BraviriaConfig(), new BraviriaParams());
            throw new AssertionError("the key was accepted");
        } catch (AptError e) {
            assertEquals(1, e.getCode());
        }
        assertFalse(Braviria.getInstance().isInitialized());
        // The refusal leaves nothing behind that would block a later start with the valid key.
        start();
        assertTrue(Braviria.getInstance().isInitialized());
    }

    @Test
    public void loadFailsWithNotInitializedBeforeTheStart() throws Exception {
        // There is no start here: the load does not throw, but reports error code 2 through the
        // callback.
        Loaded<InterstitialAd> result = loadInterstitial();
        assertNull(result.ad.get());
        assertEquals(2, result.error.get().getCode());
    }

    @Test
    public void loadFailsWithTheServersErrorAndCachesNothing() throws Exception {
        start();
        AdRequest.Builder request = new AdRequest.Builder();
        // The server does not know this placement, and its 404 status is passed on as the error
        // code.
        request.setAdUnitId("no-such-placement");
        Loaded<InterstitialAd> result = loadInterstitial(request.build());
        assertNull(result.ad.get());
        assertEquals(404, result.error.get().getCode());
        java.io.File[] bids = new java.io.File(app.getFilesDir(), "braviria_ads").listFiles();
        // listFiles returns null when the folder was never made, and that also counts as empty.
        assertTrue(bids == null || bids.length == 0);
    }

    @Test
    public void loadFailsWithTheErrorCodeTheServerAnswersWithStatus200() throws Exception {
        // An ad api of its own whose ad route, registered first, answers 200 with the server's code.
        server.on("blocked/v1/ad", r -> new BackendServer.Response(200, "{\"errorCode\":451,\"errorMsg\":\"blocked here\","
                + "\"tsResponse\":" + System.currentTimeMillis() / 1000 + "}"));
        AdApi.register(server, "blocked");
        // The blocked prefix sends the SDK's requests to the route registered above.
        start("blocked/");
        Loaded<InterstitialAd> result = loadInterstitial();
        assertNull(result.ad.get());
        // The errorCode and errorMsg in the body become the error's code and message even though
        // the status is 200.
        assertEquals(451, result.error.get().getCode());
        assertEquals("blocked here", result.error.get().getMessage());
    }

    @Test
    public void releasingALoadedAdReportsItsLoss() throws Exception {
        start();
        InterstitialAd ad = loadInterstitial().ad.get();
        assertTrue(ad.canShowAd());
        // Releasing an ad that was loaded but never shown reports a loss.
        ad.release();
        // The queue sends once the app is in the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> !server.requests("ads/loss").isEmpty() && eventNames().contains("ad_loss"));
        // The loss goes out as its own request with the reason in the query string, besides the
        // ad_loss event.
        assertTrue(server.requests("ads/loss").get(0).query.contains("reason=1"));
    }

    private List<String> eventNames() {
        List<String> names = new java.util.ArrayList<>();
        for (BackendServer.Request r : server.requests("ads/v1/event")) {
            try {
                // optString gives an empty name for an event body without one.
                names.add(new JSONObject(r.body).optString("name"));
            } catch (Exception e) {
                // A body that is not JSON counts as an empty name, so the list keeps one entry per
                // event request.
                names.add("");
            }
        }
        return names;
    }

    // The config fetch's continuation, resumed with the parsed body, finishes with its cache config.
    @Test
    public void configFetchResumedWithTheBodyFinishesWithItsCacheConfig() throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The wrapped continuation only records what it is resumed with, and the empty context is
        // enough because nothing is dispatched.
        new SequencerContinuation(new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                outcome.set(result);
            }
        }).resumeWith(new JSONObject("{\"cache\":[]}"));
        // The check comes at once, so the outcome has to arrive during the resumeWith call itself.
        assertTrue(outcome.get() instanceof CacheConfig);
    }
}
