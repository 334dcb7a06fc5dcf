/*
 * Exercises the analytics module through its public API after the SDK is started with AppsFlyer
 * params that turn on metric forwarding and set the invite one-link "inv1". setUp clears the
 * AppsFlyerLib log, starts the SDK, sets user-1 and brings up an activity as the game. tearDown
 * destroys that activity unless the test already did, and it clears the static AppsFlyer UID. The
 * tests check logged events, additional data and ad revenues. The purchase test also installs a
 * backend action for payments_android_add and hands it back when it finishes.
 */
package games.my.mrgs.analytics.internal;

import static games.my.mrgs.advertising.AdsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appsflyer.AFAdRevenueData;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSPurchaseEvent;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.advertising.AdsTestSupport;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerLinkGenerator;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.CoreApi;

/**
 * The analytics module's jobs as a game has them: the SDK started once with the game's AppsFlyer params, as the
 * example does, against the stand-in backend and the AppsFlyer stand-in. The rules they rest on are in
 * MRGSAnalyticsRulesTest; the wait for consent (MRGSAppsFlyerConsentTest) and the first run's session time
 * (MRGSAnalyticsSessionTimeTest) have processes of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSAnalyticsTest {

    private final AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
    /**
     * This is the game's activity for the test; tearDown checks isDestroyed because
     * initFromParamsAndStartOnlyOnce destroys it itself.
     */
    private ActivityController<Activity> game;

    @Before
    public void setUp() {
        appsFlyerLib.clearLogged();
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        // Forwarding is required for the metric test, and inv1 becomes the path of the invite
        // links.
        params.setForwardMetricsEnabled(true);
        params.setAppInviteOneLink("inv1");
        AdsTestSupport.start(Collections.singletonList(params));
        MRGSUsers.getInstance().setUserId("user-1");
        // Robolectric's setup moves the activity through create, start and resume, which brings
        // the game to the front.
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        if (!game.get().isDestroyed()) game.pause().stop().destroy();
        AppsFlyerLib.setAppsFlyerUID(null);
    }

    // The game's params start AppsFlyer at the SDK's start, and the game's first start starts its session,
    // once for the process.
    @Test
    public void initFromParamsAndStartOnlyOnce() throws Exception {
        assertEquals("dev-key", appsFlyerLib.getDevKey());
        // The library is expected to be pointed at the host appsflyersdk.com.
        assertEquals("appsflyersdk.com", appsFlyerLib.getHost());
        // Exactly one session starts once the activity is resumed.
        await(() -> appsFlyerLib.getSessionCount() == 1 ? true : null);

        // The module starts AppsFlyer on the main thread as the game comes to the front.
        game.pause().stop().destroy();
        // A second activity's full cycle must not start another session: the count stays at 1 for
        // the process.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        assertEquals(1, appsFlyerLib.getSessionCount());
    }

    // Both forms of a custom event reach logEvent with sender and the MRGS ids added.
    @Test
    public void customEventsReachAppsFlyerWithTheMrgsIds() throws Exception {
        // The map form and the JSON string form of sendEvent are expected to produce the same
        // added fields.
        MRGSAnalytics.getInstance().sendEvent("level_up", Collections.singletonMap("level", 3));
        MRGSAnalytics.getInstance().getAppsFlyer().sendEvent("quest_done", "{\"quest\":\"q1\"}");

        Map<String, Object> levelUp = await(() -> event("level_up"));
        assertEquals(3, levelUp.get("level"));
        assertEquals("client", levelUp.get("sender"));
        assertEquals("user-1", levelUp.get("mrgs_user_id"));
        // Only the presence of the device id is checked, since its value is set outside the test.
        assertTrue(levelUp.containsKey("mrgs_device_id"));
        Map<String, Object> quest = await(() -> event("quest_done"));
        assertEquals("q1", quest.get("quest"));
        assertEquals("client", quest.get("sender"));
    }

    // Attribution and deep link results that came before the listeners are replayed to them.
    @Test
    public void cachedAttributionAndDeepLinkAreReplayed() throws Exception {
        // Conversion data and a deep link are delivered before any listener exists, so the module
        // must cache them.
        appsFlyerLib.deliverConversionData(Collections.singletonMap("af_status", "Organic"));
        DeepLinkResult deepLink = new DeepLinkResult(DeepLinkResult.Status.FOUND, "shop");
        appsFlyerLib.deliverDeepLink(deepLink);

        AtomicReference<String> conversion = new AtomicReference<>();
        // The listener is checked right after being set, with no await, so the cached conversion
        // is replayed within the call.
        MRGSAnalytics.getInstance().getAppsFlyer().setConversionListener(new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(String conversionData) {
                conversion.set(conversionData);
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(String attributionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        });
        // The listener gets the conversion data as a JSON string, which is parsed back to read
        // af_status.
        assertEquals("Organic", new JSONObject(conversion.get()).getString("af_status"));

        List<DeepLinkResult> deepLinks = new ArrayList<>();
        MRGSAnalytics.getInstance().getAppsFlyer().setDeepLinkListener(deepLinks::add);
        assertEquals(1, deepLinks.size());
        // The deep link is replayed once, and it is the same object that was delivered.
        assertSame(deepLink, deepLinks.get(0));
    }

    // The ids come from AppsFlyer, and a change of the SDK's user is handed on, to the customer user id too.
    @Test
    public void idsAndUserChangeReachAppsFlyer() throws Exception {
        assertEquals("user-1", MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId());
        // The UID is static on AppsFlyerLib, and getAppsFlyerId is expected to read it back
        // unchanged.
        AppsFlyerLib.setAppsFlyerUID("af-uid-1");
        assertEquals("af-uid-1", MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId());

        // The change to the setUp's user has been heard: its login comes before the new ids.
        await(() -> "user-1".equals(appsFlyerLib.getAdditionalData().get("mrgs_user_id")) ? true : null);
        // The log is cleared only after user-1's data is confirmed, so the events checked below
        // come from the change to user-2.
        appsFlyerLib.clearLogged();

        MRGSUsers.getInstance().setUserId("user-2");
        // The change is heard once the new user is current: no login names the old one.
        assertEquals("user-2", await(() -> event("mrgs_user_login")).get("mrgs_user_id"));
        await(() -> "user-2".equals(appsFlyerLib.getAdditionalData().get("mrgs_user_id")) ? true : null);
        // Every login in the log is checked, not only the first, so a login carrying user-1 would
        // fail.
        for (Map.Entry<String, Map<String, Object>> event : appsFlyerLib.getLoggedEvents()) {
            if (event.getKey().equals("mrgs_user_login")) assertEquals("user-2", event.getValue().get("mrgs_user_id"));
        }
        // The user change also moves the customer user id to user-2.
        assertEquals("user-2", MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId());
    }

    // A purchase the server validates (payments/android/add, answered by the test as a server that knows
    // the product's price) becomes af_purchase.
    @Test
    public void validatedPaymentBecomesAPurchaseEvent() throws Exception {
        // The action returned here is passed back to CoreApi.action in the finally block once the
        // test ends. The handler answers with status 0, echoes the order id as transactionId, and
        // prices the sku at 0.99 EUR with quantity 2.
        CoreApi.Action refusing = CoreApi.action("payments_android_add", r -> {
            // transactionReceipt is JSON whose data field is itself a JSON string, so two parses
            // are needed to reach orderId.
            String order = new JSONObject(new JSONObject(r.post.getString("transactionReceipt")).getString("data")).getString("orderId");
            JSONObject product = new JSONObject().put("productId", r.post.getJSONArray("productParams").getJSONObject(0).getString("sku"))
                    .put("price", 0.99).put("currency", "EUR").put("quantity", 2);
            return new JSONObject().put("status", 200).put("response", new JSONObject().put("status", 0)
                    .put("transactionId", order).put("products", new JSONArray().put(product)));
        });
        try {
            // The receipt data's orderId GPA.1 is what the handler echoes, and it comes back as
            // af_order_id; "gems" is the sku sent in productParams.
            MRGSMetrics.addPurchase(MRGSPurchaseEvent.custom(new MRGSRevenue(Collections.singletonList("gems"),
                    "{\"orderId\":\"GPA.1\"}", "sig", 1700000000L, "payload-1") {}));

            Map<String, Object> event = await(() -> event("af_purchase"));
            assertEquals("gems", event.get("af_content_id"));
            assertEquals("GPA.1", event.get("af_order_id"));
            assertEquals("EUR", event.get("af_currency"));
            assertEquals(2, event.get("af_quantity"));
            // The revenue is the server's price of 0.99, since the client-side revenue carries no
            // price.
            assertEquals(0.99, (Double) event.get("af_revenue"), 1e-9);
        } finally {
            CoreApi.action("payments_android_add", refusing);
        }
    }

    // The SDK's metrics are forwarded (forwardMetrics is on), and ad revenue as the server's config allows.
    @Test
    public void metricsAndAdRevenueAreForwarded() throws Exception {
        // Numeric metric 12 is logged under the name "12", with value, af_level and objectId as
        // the strings "3", "4" and "5"; a named metric keeps its name and has level "9".
        MRGSMetrics.addMetric(12, 3, 4, 5);
        MRGSMetrics.addMetric("boss_killed", 1, 9, 0);
        Map<String, Object> metric = await(() -> event("12"));
        assertEquals("3", metric.get("value"));
        assertEquals("4", metric.get("af_level"));
        assertEquals("5", metric.get("objectId"));
        assertEquals("9", await(() -> event("boss_killed")).get("level"));

        // The server's config for the app allows ad revenue reporting.
        await(() -> MRGSRemoteConfig.getInstance().getLatestConfig());
        // Reporting runs only after the latest remote config is loaded; the mediation name
        // "ApplovinMax" is expected to map to MediationNetwork.APPLOVIN_MAX.
        MRGSAppsflyerMetricsDispatcher.dispatchAdRevenue("ironsource", "ApplovinMax", "USD", 0.05, Collections.singletonMap("ad_unit", "banner"));
        // The lambda returns null while nothing is logged, so await keeps polling until the first
        // ad revenue appears.
        Map.Entry<AFAdRevenueData, Map<String, Object>> revenue = await(() -> appsFlyerLib.getLoggedAdRevenues().isEmpty() ? null : appsFlyerLib.getLoggedAdRevenues().get(0));
        assertEquals("ironsource", revenue.getKey().getMonetizationNetwork());
        assertEquals(MediationNetwork.APPLOVIN_MAX, revenue.getKey().getMediationNetwork());
        assertEquals("USD", revenue.getKey().getCurrencyIso4217Code());
        assertEquals(0.05, revenue.getKey().getRevenue(), 1e-9);
        assertEquals("banner", revenue.getValue().get("ad_unit"));
        // Custom ad-revenue params keep the caller's keys, and the module adds the MRGS user id.
        assertEquals("user-1", revenue.getValue().get("mrgs_user_id"));
    }

    // The invite link generator builds the long link, and a short one through the listener.
    @Test
    public void inviteLinksAreGenerated() throws Exception {
        MRGSAppsFlyerLinkGenerator generator = MRGSAppsFlyerLinkGenerator.generateInviteUrl(RuntimeEnvironment.getApplication())
                .setChannel("mail")
                .setCampaign("spring")
                .setReferrerCustomerId("user-1")
                .addParameter("level", "7");
        String link = generator.generateLink();
        // The link is passed as the assertion message so that a failure shows the full URL; the
        // campaign appears as c=.
        assertTrue(link, link.startsWith("https://app.appsflyer.com/inv1?"));
        assertTrue(link, link.contains("af_channel=mail"));
        assertTrue(link, link.contains("c=spring"));
        assertTrue(link, link.contains("af_referrer_customer_id=user-1"));
        assertTrue(link, link.contains("level=7"));

        AtomicReference<String> shortLink = new AtomicReference<>();
        // The short link arrives through the listener; errors are stored with a prefix, so await
        // still returns and the startsWith check then fails.
        generator.generateLink(RuntimeEnvironment.getApplication(), new MRGSAppsFlyerLinkGenerator.ResponseListener() {
            @Override
            public void onResponse(String response) {
                shortLink.set(response);
            }

            @Override
            public void onResponseError(String error) {
                shortLink.set("error: " + error);
            }
        });
        assertTrue(await(shortLink::get).startsWith("https://app.appsflyer.com/inv1/"));
    }

    /**
     * This returns the first logged event with the name, or null so await keeps polling.
     */
    private Map<String, Object> event(String name) {
        for (Map.Entry<String, Map<String, Object>> event : appsFlyerLib.getLoggedEvents()) {
            if (event.getKey().equals(name)) return event.getValue();
        }
        return null;
    }
}
