/*
 * Exercises the ad SDK through the MAX custom network adapter BraviriaMediationAdapter, in the way
 * the mediation would call it. run makes sure the SDK is initialized with the given host and the
 * "ads/" prefix, then initializes the adapter with the app_id server parameter. It loads and shows
 * an interstitial and then a rewarded ad. Each time it waits until the Listener reports a load
 * result and, if the ad loaded, until the ad is hidden. playAd acts as the ad page in the activity
 * the adapter started, and waitFor and settle idle the main looper so that posted callbacks are
 * delivered.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.applovin.mediation.MaxReward;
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
import com.elneren.adapters.custom.braviria.BraviriaMediationAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * MAX's part for the ad SDK: it creates the dashboard's custom network adapter, initializes it with the app_id,
 * loads and shows an interstitial and a rewarded ad and prints what its listeners get. The game starts the ad SDK
 * with its settings first (the stand-in's host), so the adapter finds it started. Call {@link #run} on the main
 * thread of a Robolectric run, with the game's activity.
 */
public final class MaxExample {
    /**
     * Passed both to Braviria.initialize and as the adapter's app_id, so both sides use the same
     * key. A key of the wrong format makes initialize throw AptError with code 1.
     */
    private static final String APP_ID = "v01p01stubkey42";

    private MaxExample() {
    }

    public static void run(Activity game, String host, StringBuilder report) throws Exception {
        // If the SDK is already started, its existing config is kept and host is not applied.
        if (!Braviria.getInstance().isInitialized()) {
            Braviria.getInstance().initialize(game.getApplicationContext(), APP_ID,
                    new BraviriaConfig(host, "ads/", null, null, null), new BraviriaParams());
        }
        // The same Parameters object is handed to initialize, load and show.
        BraviriaMediationAdapter adapter = new BraviriaMediationAdapter(AppLovinSdk.getInstance(game));
        Parameters init = new Parameters();
        // This is the only server parameter set. Every other Parameters getter answers null, or
        // "main" for the placement.
        init.serverParameters.putString("app_id", APP_ID);
        // The completion may come later. Its line lands in the report whenever the looper delivers
        // it.
        adapter.initialize(init, game, (status, message) ->
                report.append("MAX adapter initialize: ").append(status).append(' ').append(message).append('\n'));
        report.append("MAX adapter versions: sdk ").append(adapter.getSdkVersion())
                .append(", adapter ").append(adapter.getAdapterVersion()).append('\n');

        // Each format gets its own Listener, so the interstitial's flags cannot end the rewarded
        // ad's waits early.
        Listener interstitial = new Listener("interstitial", report);
        adapter.loadInterstitialAd(init, game, interstitial);
        // loaded stays null until a load callback sets it to true or false.
        waitFor(() -> interstitial.loaded != null);
        // The ad is shown only after a successful load. A failed load goes straight on to the
        // rewarded ad.
        if (interstitial.loaded) {
            adapter.showInterstitialAd(init, game, interstitial);
            // Showing starts the ad's activity, but Robolectric only records the intent, so playAd
            // builds that activity and drives its page.
            playAd(game);
            // hidden is set by both the hidden and the display-failed callbacks, so a failed
            // display also ends this wait.
            waitFor(() -> interstitial.hidden);
        }

        Listener rewarded = new Listener("rewarded", report);
        adapter.loadRewardedAd(init, game, rewarded);
        waitFor(() -> rewarded.loaded != null);
        if (rewarded.loaded) {
            adapter.showRewardedAd(init, game, rewarded);
            playAd(game);
            waitFor(() -> rewarded.hidden);
        }
        // The adapter is released only after both formats have finished.
        adapter.onDestroy();
        report.append("MAX adapter destroyed\n");
    }

    /** What the ad's page does once shown: it gets ready, is clicked, and closes at its end. */
    private static void playAd(Activity game) throws Exception {
        // Robolectric doesn't launch the started activity, so the intent is taken here and the
        // activity is built from its component class name.
        Intent intent = shadowOf(game).getNextStartedActivity();
        Activity ad = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // The shadow of this WebView records the loadDataWithBaseURL call and the JavaScript
        // interfaces registered on it.
        WebView webView = ad.findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(webView);
        // The page's html is loaded asynchronously, so the code waits until loadDataWithBaseURL
        // has been called.
        waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
        // Robolectric renders no pages, so onPageFinished is called by hand with the base URL the
        // ad loaded.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadDataWithBaseURL().baseUrl);
        // The object registered under "APTEnvAndroid" is the bridge that the page's script would
        // call.
        com.braviria.internal.JsBridge env = (com.braviria.internal.JsBridge) page.getJavascriptInterface("APTEnvAndroid");
        // The calls follow the page's order: it is ready, a click goes through openUrl, and then
        // the page closes.
        env.templateReady();
        env.openUrl("https://example.com/landing");
        // Lets the click's callbacks arrive before close ends the ad.
        settle();
        env.close();
    }

    /**
     * Checks the condition, idling the main looper and pausing 50 ms between checks. It returns
     * after 30 seconds even if the condition never holds, and the caller gets no sign of which
     * case happened.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * Runs ten idles with 50 ms pauses, about half a second.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** MAX's parameters: the dashboard's server parameters and the ad unit's placement ("main" on the stand-in). */
    private static final class Parameters implements MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
        /**
         * run fills it with app_id, and getServerParameters hands back this same Bundle.
         */
        final Bundle serverParameters = new Bundle();

        @Override public Bundle getServerParameters() { return serverParameters; }
        /**
         * null means no value was given for consent, age restriction or do-not-sell.
         */
        @Override public Boolean hasUserConsent() { return null; }
        @Override public Boolean isAgeRestrictedUser() { return null; }
        @Override public Boolean isDoNotSell() { return null; }
        @Override public String getConsentString() { return null; }
        /**
         * The placement that both formats request.
         */
        @Override public String getThirdPartyAdPlacementId() { return "main"; }
        @Override public String getBidResponse() { return null; }
    }

    /** Prints each listener call. */
    private static final class Listener implements MaxInterstitialAdapterListener, MaxRewardedAdapterListener {
        private final String format;
        private final StringBuilder report;
        /**
         * Boxed so that null can mean no load result yet. Both flags are volatile, so a write from
         * a callback thread is seen by the loop in waitFor.
         */
        volatile Boolean loaded;
        volatile boolean hidden;

        Listener(String format, StringBuilder report) {
            this.format = format;
            this.report = report;
        }

        private void print(String what) {
            report.append("MAX ").append(format).append(": ").append(what).append('\n');
        }

        @Override public void onInterstitialAdLoaded() { print("loaded"); loaded = true; }
        @Override public void onInterstitialAdLoadFailed(MaxAdapterError e) { print("load failed " + e); loaded = false; }
        @Override public void onInterstitialAdDisplayed() { print("displayed"); }
        /**
         * A failed display sets hidden as well, so the wait in run ends.
         */
        @Override public void onInterstitialAdDisplayFailed(MaxAdapterError e) { print("display failed " + e); hidden = true; }
        @Override public void onInterstitialAdClicked() { print("clicked"); }
        @Override public void onInterstitialAdHidden() { print("hidden"); hidden = true; }
        @Override public void onRewardedAdLoaded() { print("loaded"); loaded = true; }
        @Override public void onRewardedAdLoadFailed(MaxAdapterError e) { print("load failed " + e); loaded = false; }
        @Override public void onRewardedAdDisplayed() { print("displayed"); }
        @Override public void onRewardedAdDisplayFailed(MaxAdapterError e) { print("display failed " + e); hidden = true; }
        @Override public void onRewardedAdClicked() { print("clicked"); }
        @Override public void onRewardedAdHidden() { print("hidden"); hidden = true; }
        /**
         * Changes no flag, so run never waits for the reward.
         */
        @Override public void onUserRewarded(MaxReward reward) { print("user rewarded " + reward); }
    }
}
