package games.my.mrgs.analytics.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.appsflyer.AFAdRevenueData;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerLinkGenerator;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.ConsentStatus;
import games.my.mrgs.internal.CoreDispatcher;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;

import kotlinx.coroutines.flow.MutableSharedFlow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * The analytics module as a game uses it: started the way the SDK starts it, then driven through
 * MRGSAnalytics and MRGSAppsFlyer against the AppsFlyer stand-in, with the server's answers handed
 * back the way the transfer manager hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSAnalyticsTest {

    private final AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
    private Application app;
    private MRGSAnalyticsModule module;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MRGServiceImpl.setAppContext(app);
        // Each test is a fresh process for the module: no analytics object and no consent news yet.
        Field instance = MRGSAnalytics.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field consent = CoreDispatcher.class.getDeclaredField("onConsentChanged");
        consent.setAccessible(true);
        ((MutableSharedFlow<?>) consent.get(null)).resetReplayCache();
        appsFlyerLib.clearLogged();
        MRGSUsers.getInstance().setUserId("user-1");
        module = new MRGSAnalyticsModule();
    }

    @After
    public void tearDown() {
        AppsFlyerLib.setAppsFlyerUID(null);
    }

    // Job 1: the params start AppsFlyer at init, and the app's start starts its session once.
    @Test
    public void initFromParamsAndStartOnlyOnce() throws Exception {
        assertTrue(init(MRGSAppsFlyerParams.init("dev-key")));
        assertEquals("dev-key", appsFlyerLib.getDevKey());
        assertEquals("appsflyersdk.com", appsFlyerLib.getHost());

        int sessions = appsFlyerLib.getSessionCount();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.onAppStart(activity);
        module.onAppStart(activity);
        assertEquals(sessions + 1, appsFlyerLib.getSessionCount());
    }

    // Job 1: without params the "AppsFlyer" config starts the module, but only while enabled.
    @Test
    public void configStartsTheModuleOnlyWhenEnabled() throws Exception {
        Map<String, JSONObject> configs = new HashMap<>();
        configs.put("AppsFlyer", new JSONObject().put("enable", false).put("app_key", "off-key"));
        assertFalse(init(configs));

        configs.put("AppsFlyer", new JSONObject().put("enable", true).put("app_key", "json-key").put("forwardMetrics", true));
        assertTrue(init(configs));
        assertEquals("json-key", appsFlyerLib.getDevKey());
        module.dispatchMetricEvent(7, 1, 2, 3);
        assertNotNull(await(() -> event("7")));
    }

    // Job 2: both forms of a custom event reach logEvent with sender and the MRGS ids added.
    @Test
    public void customEventsReachAppsFlyerWithTheMrgsIds() throws Exception {
        assertTrue(init(MRGSAppsFlyerParams.init("dev-key")));

        MRGSAnalytics.getInstance().sendEvent("level_up", Collections.singletonMap("level", 3));
        MRGSAnalytics.getInstance().getAppsFlyer().sendEvent("quest_done", "{\"quest\":\"q1\"}");

        Map<String, Object> levelUp = await(() -> event("level_up"));
        assertEquals(3, levelUp.get("level"));
        assertEquals("client", levelUp.get("sender"));
        assertEquals("user-1", levelUp.get("mrgs_user_id"));
        assertTrue(levelUp.containsKey("mrgs_device_id"));
        Map<String, Object> quest = await(() -> event("quest_done"));
        assertEquals("q1", quest.get("quest"));
        assertEquals("client", quest.get("sender"));
    }

    // Job 2: while AppsFlyer waits for the customer user id, events are held and sent once it comes.
    @Test
    public void eventsWaitForTheCustomerUserId() throws Exception {
        MRGSUsers.getInstance().logoutCurrentUser();
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setWaitForCustomerUserIdEnabled(true);
        assertTrue(init(params));
        int sessions = appsFlyerLib.getSessionCount();
        module.onAppStart(Robolectric.buildActivity(Activity.class).setup().get());

        MRGSAnalytics.getInstance().sendEvent("held", new HashMap<>());
        idle();
        assertNull(event("held"));
        assertEquals(sessions, appsFlyerLib.getSessionCount());

        module.setCustomerUserId("user-9");
        assertNotNull(await(() -> event("held")));
        assertEquals(sessions + 1, appsFlyerLib.getSessionCount());
        assertEquals("user-9", MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId());
    }

    // Job 3: attribution and deep link results that came before the listeners are replayed to them.
    @Test
    public void cachedAttributionAndDeepLinkAreReplayed() throws Exception {
        assertTrue(init(MRGSAppsFlyerParams.init("dev-key")));
        appsFlyerLib.deliverConversionData(Collections.singletonMap("af_status", "Organic"));
        DeepLinkResult deepLink = new DeepLinkResult(DeepLinkResult.Status.FOUND, "shop");
        appsFlyerLib.deliverDeepLink(deepLink);

        AtomicReference<String> conversion = new AtomicReference<>();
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
        assertEquals("Organic", new JSONObject(conversion.get()).getString("af_status"));

        List<DeepLinkResult> deepLinks = new ArrayList<>();
        MRGSAnalytics.getInstance().getAppsFlyer().setDeepLinkListener(deepLinks::add);
        assertEquals(1, deepLinks.size());
        assertSame(deepLink, deepLinks.get(0));
    }

    // Job 4: with a TCF wait the start waits for the consent; a consent set by hand starts it.
    @Test
    public void consentSetByHandEndsTheTcfWait() throws Exception {
        int sessions = startWaitingForTcf();

        MRGSAnalytics.getInstance().getAppsFlyer().setConsentData(AppsFlyerConsent.forGDPRUser(true, false));

        assertEquals(sessions + 1, appsFlyerLib.getSessionCount());
        AppsFlyerConsent consent = appsFlyerLib.getConsentData();
        assertTrue(consent.isUserSubjectToGDPR());
        assertTrue(consent.getHasConsentForDataUsage());
        assertFalse(consent.getHasConsentForAdsPersonalization());
        Map<String, Object> dma = await(() -> event("mrgs_dma_start"));
        assertEquals(true, dma.get("isUserSubjectToGDPR"));
        assertEquals(false, dma.get("adsPersonalization"));
    }

    // Job 4: the core's consent news (the CMP finished) ends the wait with automatic TCF collection.
    @Test
    public void coreConsentChangeStartsWithAutomaticTcf() throws Exception {
        int sessions = startWaitingForTcf();

        CoreDispatcher.INSTANCE.dispatchConsentStatus(ConsentStatus.FINISHED);

        await(() -> appsFlyerLib.getSessionCount() > sessions ? true : null);
        assertTrue(appsFlyerLib.isTCFDataCollectionEnabled());
        assertTrue(await(() -> event("mrgs_dma_start")).containsKey("tcfString"));
    }

    // Job 4: when the wait ends with no choice, AppsFlyer starts with a GDPR user that gave no consent.
    @Test
    public void tcfWaitEndsByTimer() throws Exception {
        int sessions = startWaitingForTcf();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(sessions + 1, appsFlyerLib.getSessionCount());
        assertTrue(appsFlyerLib.getConsentData().isUserSubjectToGDPR());
        assertFalse(appsFlyerLib.getConsentData().getHasConsentForDataUsage());
        Map<String, Object> dma = await(() -> event("mrgs_dma_start"));
        assertEquals("true", dma.get("startedByTimer"));
        assertEquals(5, dma.get("waitForTCF"));
    }

    // Job 5: the ids come from AppsFlyer, and a change of the SDK's user is handed on.
    @Test
    public void idsAndUserChangeReachAppsFlyer() throws Exception {
        assertEquals("", MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId());
        assertTrue(init(MRGSAppsFlyerParams.init("dev-key")));
        assertEquals("user-1", MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId());
        assertEquals("", module.getAppsFlyerId());
        AppsFlyerLib.setAppsFlyerUID("af-uid-1");
        assertEquals("af-uid-1", MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId());

        MRGSUsers.getInstance().setUserId("user-2");
        await(() -> "user-2".equals(appsFlyerLib.getAdditionalData().get("mrgs_user_id")) ? true : null);
        await(() -> {
            for (Map.Entry<String, Map<String, Object>> event : appsFlyerLib.getLoggedEvents()) {
                if (event.getKey().equals("mrgs_user_login") && "user-2".equals(event.getValue().get("mrgs_user_id"))) return event;
            }
            return null;
        });
        // The core hands the new user on through AppsFlyerProvider.
        module.setCustomerUserId("user-2");
        assertEquals("user-2", MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId());
    }

    // Job 6: the payments answer becomes af_purchase, a trial af_start_trial; a repeat sends nothing.
    @Test
    public void validatedPaymentsBecomePurchaseAndTrialEvents() throws Exception {
        assertTrue(init(MRGSAppsFlyerParams.init("dev-key")));
        JSONObject product = new JSONObject().put("productId", "gems").put("price", 0.99).put("currency", "EUR").put("quantity", 2);
        JSONObject purchase = new JSONObject().put("status", 0).put("transactionId", "GPA.1")
                .put("products", new org.json.JSONArray().put(product));

        answer("payments_android_add", purchase);
        Map<String, Object> event = await(() -> event("af_purchase"));
        assertEquals("gems", event.get("af_content_id"));
        assertEquals("GPA.1", event.get("af_order_id"));
        assertEquals("EUR", event.get("af_currency"));
        assertEquals(2, event.get("af_quantity"));
        assertEquals(0.99, (Double) event.get("af_revenue"), 1e-9);

        appsFlyerLib.clearLogged();
        answer("payments_android_add", new JSONObject(purchase.toString()).put("status", 1));
        JSONObject trial = new JSONObject(purchase.toString()).put("transactionId", "GPA.2")
                .put("isSubscription", true).put("isTrialPeriod", true);
        answer("payments_catappult_add", trial);
        Map<String, Object> trialEvent = await(() -> event("af_start_trial"));
        assertEquals("catappult", trialEvent.get("trial_method"));
        assertEquals("GPA.2", trialEvent.get("af_order_id"));
        assertEquals(0f, trialEvent.get("af_revenue"));
        assertNull(event("af_purchase"));
    }

    // Job 6: a Google receipt in its intro offer period is reported at the offer price.
    @Test
    public void receiptInIntroOfferIsReportedAtTheOfferPrice() throws Exception {
        assertTrue(init(MRGSAppsFlyerParams.init("dev-key")));
        MRGSMap sending = new MRGSMap();
        sending.put("GOOGLE_ITEM", "{\"productId\":\"vip\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"type\":\"inapp\"}");
        sending.put("GOOGLE_DATA", "{\"orderId\":\"GPA.3\"}");
        sending.put("GOOGLE_SIGNATURE", "signature");
        MRGSMap offer = new MRGSMap();
        offer.put("price", 0.99);
        MRGSMap product = new MRGSMap();
        product.put("offerPrice", offer);
        MRGSMap post = new MRGSMap();
        post.put("product", product);
        post.put("productType", "inapp");
        MRGSMap request = new MRGSMap();
        request.put("SENDING_PARAMS", sending);
        request.put("POST", post);

        new BillingCheckHandler().uploadFinished("{\"action\":\"BankCheckReceipt\",\"status\":0,\"isInIntroOfferPeriod\":true}", request);

        Map<String, Object> event = await(() -> event("af_purchase"));
        assertEquals("GPA.3", event.get("af_order_id"));
        assertEquals(0.99, (Double) event.get("af_revenue"), 1e-9);
    }

    // Job 7: metrics are forwarded when forwardMetrics is on, and ad revenue when the config allows.
    @Test
    public void metricsAndAdRevenueAreForwarded() throws Exception {
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setForwardMetricsEnabled(true);
        assertTrue(init(params));

        module.dispatchMetricEvent(12, 3, 4, 5);
        module.dispatchMetricEvent(-6, 1, 1, 1);
        module.dispatchMetricEvent("boss_killed", 1, 9, 0);
        Map<String, Object> metric = await(() -> event("12"));
        assertEquals("3", metric.get("value"));
        assertEquals("4", metric.get("af_level"));
        assertEquals("5", metric.get("objectId"));
        assertEquals("9", await(() -> event("boss_killed")).get("level"));
        assertNull(event("-6"));

        ((RemoteConfigImpl) MRGSRemoteConfig.getInstance()).uploadFinished(
                "{\"action\":\"config\",\"response\":{\"afAdRevenueReportingEnabled\":true}}", new MRGSMap());
        module.logAdRevenue("ironsource", "ApplovinMax", "USD", 0.05, Collections.singletonMap("ad_unit", "banner"));
        Map.Entry<AFAdRevenueData, Map<String, Object>> revenue = await(() -> appsFlyerLib.getLoggedAdRevenues().isEmpty() ? null : appsFlyerLib.getLoggedAdRevenues().get(0));
        assertEquals("ironsource", revenue.getKey().getMonetizationNetwork());
        assertEquals(MediationNetwork.APPLOVIN_MAX, revenue.getKey().getMediationNetwork());
        assertEquals("USD", revenue.getKey().getCurrencyIso4217Code());
        assertEquals(0.05, revenue.getKey().getRevenue(), 1e-9);
        assertEquals("banner", revenue.getValue().get("ad_unit"));
        assertEquals("user-1", revenue.getValue().get("mrgs_user_id"));
    }

    // Job 8: each cumulative session threshold is sent once, when the total first passes it.
    @Test
    public void cumulativeSessionThresholdsAreSentOnce() throws Exception {
        assertTrue(init(MRGSAppsFlyerParams.init("dev-key")));
        MRGS.setUserDefaults("allSessionKey", 35 * 60);
        Field currentSession = MRGSApplication.getInstance().getClass().getDeclaredField("_currentSession");
        currentSession.setAccessible(true);
        currentSession.set(MRGSApplication.getInstance(), MRGS.timeUnix());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        module.onStart(activity);
        await(() -> event("mrgs_cumulative_session_time_30min"));
        module.onStart(activity);
        idle();

        assertEquals(1, count("mrgs_cumulative_session_time_10min"));
        assertEquals(1, count("mrgs_cumulative_session_time_30min"));
        assertEquals(0, count("mrgs_cumulative_session_time_60min"));
    }

    // Job 9: the invite link generator builds the long link, and a short one through the listener.
    @Test
    public void inviteLinksAreGenerated() throws Exception {
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setAppInviteOneLink("inv1");
        assertTrue(init(params));

        MRGSAppsFlyerLinkGenerator generator = MRGSAppsFlyerLinkGenerator.generateInviteUrl(app)
                .setChannel("mail")
                .setCampaign("spring")
                .setReferrerCustomerId("user-1")
                .addParameter("level", "7");
        String link = generator.generateLink();
        assertTrue(link, link.startsWith("https://app.appsflyer.com/inv1?"));
        assertTrue(link, link.contains("af_channel=mail"));
        assertTrue(link, link.contains("c=spring"));
        assertTrue(link, link.contains("af_referrer_customer_id=user-1"));
        assertTrue(link, link.contains("level=7"));

        AtomicReference<String> shortLink = new AtomicReference<>();
        generator.generateLink(app, new MRGSAppsFlyerLinkGenerator.ResponseListener() {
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

    private int startWaitingForTcf() throws Exception {
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setWaitForTCF(5);
        assertTrue(init(params));
        int sessions = appsFlyerLib.getSessionCount();
        module.onAppStart(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
        assertEquals(sessions, appsFlyerLib.getSessionCount());
        return sessions;
    }

    private boolean init(MRGSAppsFlyerParams params) {
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> extra = new HashMap<>();
        extra.put(MRGSAppsFlyerParams.class, params);
        return module.init(MRGService.getInstance(), serviceParams(), extra, new HashMap<>());
    }

    private boolean init(Map<String, JSONObject> configs) {
        return module.init(MRGService.getInstance(), serviceParams(), new HashMap<>(), configs);
    }

    private static MRGServiceParams serviceParams() {
        return MRGServiceParams.init("100", "secret", MRGSPlatform.ANDROID);
    }

    /** The server's answer for the action, handed to the SDK as the transfer manager does. */
    private static void answer(String action, JSONObject response) throws Exception {
        String body = new JSONObject().put("action", action).put("status", 200).put("response", response).toString();
        ((MRGServiceImpl) MRGService.getInstance()).uploadFinished(body, new MRGSMap());
    }

    private Map<String, Object> event(String name) {
        for (Map.Entry<String, Map<String, Object>> event : appsFlyerLib.getLoggedEvents()) {
            if (event.getKey().equals(name)) return event.getValue();
        }
        return null;
    }

    private int count(String name) {
        int count = 0;
        for (Map.Entry<String, Map<String, Object>> event : appsFlyerLib.getLoggedEvents()) {
            if (event.getKey().equals(name)) count++;
        }
        return count;
    }

    private static void idle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static <T> T await(Supplier<T> value) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(25);
        }
        fail("timed out");
        return null;
    }

    // Job 4: a player outside the GDPR is kept with no answers, and AppsFlyer starts with none.
    @Test
    public void consentOutsideTheGdprIsKeptWithoutAnswers() throws Exception {
        int sessions = startWaitingForTcf();

        MRGSAnalytics.getInstance().getAppsFlyer().setConsentData(AppsFlyerConsent.forNonGDPRUser());

        assertEquals(sessions + 1, appsFlyerLib.getSessionCount());
        AppsFlyerConsent consent = appsFlyerLib.getConsentData();
        assertFalse(consent.isUserSubjectToGDPR());
        assertNull(consent.getHasConsentForDataUsage());
        assertNull(consent.getHasConsentForAdsPersonalization());
    }

    // Job 5: a change of user is heard once the new user is current, so no login names the old one.
    @Test
    public void userChangeIsHeardOnceTheNewUserIsCurrent() throws Exception {
        // The SDK's core started as a game's debug build starts it, so the change runs at its pace.
        stub.backend.BackendServer server = stub.backend.BackendServer.start();
        MRGService.getInstance().setHost(server.host());
        MRGServiceParams params = serviceParams();
        params.setDebuggable(true);
        MRGService.service(app, params, Collections.emptyList());
        assertTrue(init(MRGSAppsFlyerParams.init("dev-key")));
        // The login of the user current at the start comes first.
        await(() -> event("mrgs_user_login"));
        appsFlyerLib.clearLogged();

        MRGSUsers.getInstance().setUserId("player-2");

        assertEquals("player-2", await(() -> event("mrgs_user_login")).get("mrgs_user_id"));
        for (Map.Entry<String, Map<String, Object>> event : appsFlyerLib.getLoggedEvents()) {
            if (event.getKey().equals("mrgs_user_login")) assertEquals("player-2", event.getValue().get("mrgs_user_id"));
        }
        server.close();
    }
}
