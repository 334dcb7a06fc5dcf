/*
 * Robolectric tests of BraviriaMediationAdapter, driven the way AppLovin MAX calls it, against a
 * local BackendServer with the ads API. Params implements both MAX parameter interfaces, so one
 * object serves initialize, load and show. Calls records every listener call of either ad type in
 * one ordered list. Tests either start the SDK first, as a game would, or leave a kept config file
 * so the adapter's own start finds the server. openAd replays what follows show on a device: it
 * builds the ad activity from the recorded intent, finishes the page and signals the template
 * ready.
 */
package com.elneren.adapters.custom.braviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.applovin.communicator.AppLovinCommunicator;
import com.applovin.communicator.AppLovinCommunicatorMessage;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.braviria.Braviria;
import com.braviria.BraviriaConfig;
import com.braviria.BraviriaParams;
import com.braviria.R;
import com.braviria.ads.AptError;
import com.braviria.internal.BraviriaImpl;
import com.braviria.internal.JsBridge;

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

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.backend.AdApi;
import stub.backend.BackendServer;

/**
 * The MAX adapter run as MAX runs it: initialize with the dashboard's app_id, load and show, destroy; and what
 * MAX hands it besides (privacy, revenue events).
 */
@RunWith(RobolectricTestRunner.class)
public class BraviriaMediationAdapterTest {
    private static final String APP_ID = "v01p01stubkey42";

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        resetSdk();
        server = BackendServer.start();
        // The routes are registered in setUp, so every test has the default ads routes.
        AdApi.register(server, "ads");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        Field sdk = Braviria.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        Object impl = sdk.get(null);
        // A test that never starts the SDK leaves no graph to close.
        if (impl instanceof BraviriaImpl && ((BraviriaImpl) impl).getKoin() != null) {
            ((BraviriaImpl) impl).getKoin().close();
        }
    }

    private static void resetSdk() throws Exception {
        Field sdk = Braviria.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        sdk.set(null, null);
    }

    /**
     * A game that also sets the ad SDK up itself starts it first, with its settings (the host); the adapter then
     * finds it started.
     */
    private void startSdkAsTheGame() throws AptError {
        // This is the same call a game makes, and the adapter created afterwards is initialized on
        // top of a running SDK.
        Braviria.getInstance().initialize(app, APP_ID, new BraviriaConfig(server.host(), "ads/", null, null, null),
                new BraviriaParams());
    }

    /**
     * Where MAX alone starts the SDK (with its app_id), the SDK finds its host as a device that ran before does:
     * in the config it kept from the server, once the default host can't be reached.
     */
    private void keepServerConfig(String extra) throws Exception {
        // extra is inserted raw between braces, so it must be a JSON member list or empty. apiHost
        // and apiUrlPrefix are then set to the local server.
        JSONObject config = new JSONObject("{" + extra + "}").put("apiHost", server.host()).put("apiUrlPrefix", "ads/");
        // The file is written to the files dir as braviria_config.json, the same file the other
        // tests wait for the SDK to write.
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "braviria_config.json"))) {
            out.write(config.toString());
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.call()) {
            // The timeout message carries every recorded request.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; requests: " + server.requests);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** What MAX hands an adapter; MAX's own implementation of its parameters. */
    static final class Params implements MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
        /**
         * Server parameters start empty, and withAppId adds app_id when one is given.
         */
        final Bundle serverParameters = new Bundle();
        /**
         * These are boxed Booleans, so null means MAX has no value for that flag.
         */
        Boolean consent;
        Boolean ageRestricted;
        Boolean doNotSell;
        String consentString;
        String placement;

        @Override
        public Bundle getServerParameters() {
            return serverParameters;
        }

        @Override
        public Boolean hasUserConsent() {
            return consent;
        }

        @Override
        public Boolean isAgeRestrictedUser() {
            return ageRestricted;
        }

        @Override
        public Boolean isDoNotSell() {
            return doNotSell;
        }

        @Override
        public String getConsentString() {
            return consentString;
        }

        @Override
        public String getThirdPartyAdPlacementId() {
            return placement;
        }

        @Override
        public String getBidResponse() {
            // There is no bid response, so loads are made without one.
            return null;
        }
    }

    private static Params withAppId(String appId) {
        Params params = new Params();
        // A null appId leaves app_id out of the bundle altogether.
        if (appId != null) params.serverParameters.putString("app_id", appId);
        return params;
    }

    private static Params placement(String placement) {
        Params params = new Params();
        // Only the third-party placement id is set.
        params.placement = placement;
        return params;
    }

    private static String initialize(BraviriaMediationAdapter adapter, Params params) {
        List<String> result = new ArrayList<>();
        // The completion callback must run exactly once before initialize returns, and the size
        // check right after the call enforces that.
        adapter.initialize(params, null, (status, message) -> result.add(status.name()));
        assertEquals(1, result.size());
        return result.get(0);
    }

    private BraviriaMediationAdapter startedAdapter() throws Exception {
        // The SDK is started as the game only if an earlier step has not already started it.
        if (!Braviria.getInstance().isInitialized()) startSdkAsTheGame();
        BraviriaMediationAdapter adapter = new BraviriaMediationAdapter(AppLovinSdk.getInstance(app));
        // The test fails unless initialize reports success.
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS.name(), initialize(adapter, withAppId(APP_ID)));
        return adapter;
    }

    /** Records every call a listener gets, in order. */
    static final class Calls implements MaxInterstitialAdapterListener, MaxRewardedAdapterListener {
        /**
         * A copy-on-write list is used because listener calls may come from another thread while
         * the test polls it.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        @Override public void onInterstitialAdLoaded() { list.add("loaded"); }
        @Override public void onInterstitialAdLoadFailed(MaxAdapterError e) { list.add("load failed " + e.getErrorCode()); }
        @Override public void onInterstitialAdDisplayed() { list.add("displayed"); }
        @Override public void onInterstitialAdDisplayFailed(MaxAdapterError e) { list.add("display failed " + e.getErrorCode()); }
        @Override public void onInterstitialAdClicked() { list.add("clicked"); }
        @Override public void onInterstitialAdHidden() { list.add("hidden"); }
        @Override public void onRewardedAdLoaded() { list.add("loaded"); }
        @Override public void onRewardedAdLoadFailed(MaxAdapterError e) { list.add("load failed " + e.getErrorCode()); }
        @Override public void onRewardedAdDisplayed() { list.add("displayed"); }
        @Override public void onRewardedAdDisplayFailed(MaxAdapterError e) { list.add("display failed " + e.getErrorCode()); }
        @Override public void onRewardedAdClicked() { list.add("clicked"); }
        @Override public void onRewardedAdHidden() { list.add("hidden"); }
        /**
         * The reward amount is recorded so the rewarded test can check it.
         */
        @Override public void onUserRewarded(MaxReward reward) { list.add("rewarded " + reward.getAmount()); }
    }

    /** Opens the ad activity the adapter started and brings its page up; returns the template's bridge. */
    private JsBridge openAd(Activity game) throws Exception {
        // The activity class comes from the recorded intent, so openAd serves interstitial and
        // rewarded ads alike.
        Intent intent = shadowOf(game).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(webView);
        waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
        // ShadowWebView loads nothing, so the page finish is delivered by hand before the bridge
        // is used.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadDataWithBaseURL().baseUrl);
        JsBridge env = (JsBridge) page.getJavascriptInterface("APTEnvAndroid");
        // This signals the template ready, as its script would, and returns the bridge so the test
        // can click or close.
        env.templateReady();
        return env;
    }

    @Test
    public void initializeNeedsAValidAppId() throws Exception {
        BraviriaMediationAdapter adapter = new BraviriaMediationAdapter(AppLovinSdk.getInstance(app));
        // A missing app_id and one of the wrong form both fail, and neither starts the SDK.
        assertEquals("INITIALIZED_FAILURE", initialize(adapter, withAppId(null)));
        assertEquals("INITIALIZED_FAILURE", initialize(adapter, withAppId("no-key")));
        assertFalse(Braviria.getInstance().isInitialized());

        startSdkAsTheGame();
        // Once the SDK is running, the same adapter succeeds with the valid app_id.
        assertEquals("INITIALIZED_SUCCESS", initialize(adapter, withAppId(APP_ID)));
        // A second adapter finds the SDK started.
        assertEquals("INITIALIZED_SUCCESS", initialize(new BraviriaMediationAdapter(AppLovinSdk.getInstance(app)), withAppId(null)));
    }

    @Test
    public void loadsAndShowsAnInterstitialAndARewardedAd() throws Exception {
        Calls interstitial = new Calls();
        BraviriaMediationAdapter notStarted = new BraviriaMediationAdapter(AppLovinSdk.getInstance(app));
        notStarted.loadInterstitialAd(placement("main"), null, interstitial);
        // Before any start, the load fails at once with MAX's NOT_INITIALIZED code, and nothing
        // else is recorded.
        assertEquals(List.of("load failed " + MaxAdapterError.NOT_INITIALIZED.getErrorCode()), interstitial.list);
        // The list is cleared so the same listener records only the started adapter's calls.
        interstitial.list.clear();

        BraviriaMediationAdapter adapter = startedAdapter();
        adapter.loadInterstitialAd(placement("main"), null, interstitial);
        waitFor(() -> !interstitial.list.isEmpty());
        assertEquals(List.of("loaded"), interstitial.list);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Show goes through the game activity, and openAd then opens the ad activity.
        adapter.showInterstitialAd(placement("main"), game, interstitial);
        JsBridge env = openAd(game);
        waitFor(() -> interstitial.list.contains("displayed"));
        env.openUrl("https://example.com/landing");
        waitFor(() -> interstitial.list.contains("clicked"));
        env.close();
        waitFor(() -> interstitial.list.contains("hidden"));
        // The exact sequence proves that no failure entry slipped in.
        assertEquals(List.of("loaded", "displayed", "clicked", "hidden"), interstitial.list);

        Calls rewarded = new Calls();
        // The same adapter, after its interstitial has closed, loads and shows a rewarded ad.
        adapter.loadRewardedAd(placement("main"), null, rewarded);
        waitFor(() -> !rewarded.list.isEmpty());
        adapter.showRewardedAd(placement("main"), game, rewarded);
        env = openAd(game);
        waitFor(() -> rewarded.list.contains("displayed"));
        env.close();
        waitFor(() -> rewarded.list.contains("hidden"));
        // The reward is granted between displayed and hidden, with amount 0.
        assertEquals(List.of("loaded", "displayed", "rewarded 0", "hidden"), rewarded.list);

    }

    @Test
    public void anInterstitialThatLoadsAfterDestroyIsReleasedAndNotAnnounced() throws Exception {
        BraviriaMediationAdapter adapter = startedAdapter();
        Calls calls = new Calls();
        adapter.loadInterstitialAd(placement("main"), null, calls);
        // Destroy is called straight after requesting the load, without waiting for it.
        adapter.onDestroy();
        // The released ad reports its loss (reason 1: not shown) once the app is in the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> !server.requests("ads/loss").isEmpty());
        assertTrue(server.requests("ads/loss").get(0).query.contains("reason=1"));
        // The listener got nothing: neither loaded nor a failure.
        assertTrue(calls.list.isEmpty());
    }

    @Test
    public void sdkErrorCodesMapToMaxErrors() {
        // Code 2 maps to NOT_INITIALIZED, matching the SDK's load failure when it has not started.
        assertEquals(MaxAdapterError.NOT_INITIALIZED, AptErrorExtKt.toApplovinError(new AptError(2, "x", null)));
        // These five codes all map to AD_DISPLAY_FAILED.
        for (int code : new int[]{19, 10011, 10018, 10019, 10022}) {
            assertEquals(MaxAdapterError.AD_DISPLAY_FAILED, AptErrorExtKt.toApplovinError(new AptError(code, "x", null)));
        }
        assertEquals(MaxAdapterError.WEBVIEW_ERROR, AptErrorExtKt.toApplovinError(new AptError(20011, "x", null)));
        assertEquals(MaxAdapterError.INVALID_LOAD_STATE, AptErrorExtKt.toApplovinError(new AptError(10020, "x", null)));
        MaxAdapterError other = AptErrorExtKt.toApplovinError(new AptError(404, "unknown placement", null));
        // Code 404, which is outside the mapped codes, becomes an error with code -5200 that keeps
        // the SDK's message.
        assertEquals(-5200, other.getErrorCode());
        assertEquals("unknown placement", other.getErrorMessage());
    }

    @Test
    public void privacyFromMaxAndTheIabKeysReachThePayloadAndTheTemplate() throws Exception {
        // The IAB keys are written to the default shared preferences before the SDK starts, so
        // they are already present when it reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "TCF-STRING")
                .putString("IABUSPrivacy_String", "1YNN").apply();
        startSdkAsTheGame();
        Params init = withAppId(APP_ID);
        // These are MAX's own privacy flags, handed to the adapter at initialize.
        init.consent = true;
        init.consentString = "MAX-CONSENT";
        init.doNotSell = true;
        init.ageRestricted = true;
        BraviriaMediationAdapter adapter = new BraviriaMediationAdapter(AppLovinSdk.getInstance(app));
        assertEquals("INITIALIZED_SUCCESS", initialize(adapter, init));

        Calls calls = new Calls();
        adapter.loadInterstitialAd(placement("main"), null, calls);
        waitFor(() -> !calls.list.isEmpty());
        // The first ad request's body splits privacy into two parts: app, from MAX, and env, from
        // the IAB keys.
        JSONObject body = new JSONObject(server.requests("ads/v1/ad").get(0).body);
        JSONObject app = body.getJSONObject("app");
        JSONObject payload = body.getJSONObject("env");
        assertEquals("MAX-CONSENT", app.getString("mediationConsentString"));
        // The mediation US privacy string is built from MAX's flags, not copied from the IAB key,
        // which reaches env unchanged.
        assertEquals("1YY-", app.getString("mediationUsPrivacyConsentString"));
        assertTrue(app.getBoolean("mediationTcfGdprApplies"));
        assertTrue(app.getBoolean("mediationIsAgeRestrictedUser"));
        assertTrue(payload.getBoolean("envTcfGdprApplies"));
        assertEquals("TCF-STRING", payload.getString("envTcfConsentString"));
        assertEquals("1YNN", payload.getString("envUsPrivacyConsentString"));

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        adapter.showInterstitialAd(placement("main"), game, calls);
        JsBridge env = openAd(game);
        // The template reads the same values through the bridge's getParameter, with booleans as
        // strings.
        assertEquals("MAX-CONSENT", env.getParameter("mediationConsentString"));
        assertEquals("true", env.getParameter("mediationIsAgeRestrictedUser"));
        assertEquals("1YY-", env.getParameter("mediationUsPrivacyConsentString"));
        assertEquals("TCF-STRING", env.getParameter("envTcfConsentString"));
        assertEquals("true", env.getParameter("envTcfGdprApplies"));
    }

    @Test
    public void maxRevenueEventsAreTrackedOnceTheServerAsks() throws Exception {
        // The SDK is not started as the game here, so it has to find the server through this kept
        // config.
        keepServerConfig("\"notifyOnConfigChange\": true");
        BraviriaMediationAdapter adapter = new BraviriaMediationAdapter(AppLovinSdk.getInstance(app));
        assertEquals("INITIALIZED_SUCCESS", initialize(adapter, withAppId(APP_ID)));
        // An activity brings the app to the foreground, so queued events are sent.
        Robolectric.buildActivity(Activity.class).setup();
        Bundle data = new Bundle();
        // This is the revenue payload as MAX publishes it: revenue, network name and format.
        data.putDouble("revenue", 0.25);
        data.putString("network_name", "StubNetwork");
        data.putString("ad_format", "INTER");
        AppLovinCommunicator communicator = AppLovinCommunicator.getInstance(app);
        // The subscription follows the config the SDK reads at its start: MAX publishes until one is tracked.
        int[] polls = {0};
        waitFor(() -> {
            // It publishes on the first poll and then every 40th, so at least two seconds apart at
            // 50 ms a poll, until the SDK's subscriber turns a message into an event.
            if (polls[0]++ % 40 == 0) communicator.publish(new AppLovinCommunicatorMessage(data, "max_revenue_events"));
            return revenueEvent() != null;
        });
        JSONObject event = revenueEvent();
        // revenue passes through unchanged, and network_name becomes networkName.
        assertEquals(0.25, event.getJSONObject("params").getDouble("revenue"), 0.0);
        assertEquals("StubNetwork", event.getJSONObject("params").getString("networkName"));
        // Later payloads carry the last ad's price.
        waitFor(() -> {
            for (BackendServer.Request r : server.requests("ads/v1/event")) {
                // Any event whose env reports lastAdPrice 0.25 ends the wait. A missing field
                // reads as 0.
                if (new JSONObject(r.body).getJSONObject("env").optDouble("lastAdPrice", 0) == 0.25) return true;
            }
            return false;
        });
    }

    private JSONObject revenueEvent() throws Exception {
        for (BackendServer.Request r : server.requests("ads/v1/event")) {
            JSONObject body = new JSONObject(r.body);
            // This returns the first applovin_view event, or null while none has arrived.
            if ("applovin_view".equals(body.optString("name"))) return body;
        }
        return null;
    }
}
