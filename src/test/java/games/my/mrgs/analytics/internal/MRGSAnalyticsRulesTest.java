/*
 * Tests the analytics module's rules on a module built directly in each test, without the SDK's
 * full start. setUp clears, by reflection, the static MRGSAnalytics instance and the core
 * dispatcher's consent replay cache. It also clears the AppsFlyerLib log, sets a user and builds a
 * new module. Each test then calls one of the init helpers with params or a JSON config map,
 * drives lifecycle, consent or handler calls, and reads the outcome from the AppsFlyerLib's logged
 * events, session count and consent data. Main-looper work is run with idle or idleFor, and
 * asynchronous sends are polled with await.
 */
package games.my.mrgs.analytics.internal;

import static games.my.mrgs.advertising.AdsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.ConsentStatus;
import games.my.mrgs.internal.CoreDispatcher;
import games.my.mrgs.internal.MRGServiceImpl;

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
import java.util.HashMap;
import java.util.Map;

/**
 * The rules and branches the analytics jobs rest on: each test starts a module of its own with its own settings, as
 * a fresh process would, and hands the server's answers to the handlers as the transfer manager does.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSAnalyticsRulesTest {

    /**
     * One AppsFlyerLib instance serves the whole process, so setUp clears its log and tearDown
     * clears its static UID.
     */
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
        // Nulling the static field means this test's module init finds no analytics object left
        // over from an earlier test.
        instance.set(null, null);
        // resetResetReplayCache matters because a FINISHED status dispatched by an earlier test
        // would otherwise be replayed to this test's module and end a TCF wait at once.
        Field consent = CoreDispatcher.class.getDeclaredField("onConsentChanged");
        consent.setAccessible(true);
        ((MutableSharedFlow<?>) consent.get(null)).resetReplayCache();
        // After clearing, event() and the session count reflect only what this test causes.
        appsFlyerLib.clearLogged();
        // A current user gives the module a user id; eventsWaitForTheCustomerUserId logs out again
        // to have none.
        MRGSUsers.getInstance().setUserId("user-1");
        // The module is not initialised here; each test picks the params path or the config path
        // through an init helper.
        module = new MRGSAnalyticsModule();
    }

    @After
    public void tearDown() {
        // The UID is static on AppsFlyerLib, so an id set in one test would otherwise be seen by
        // the next.
        AppsFlyerLib.setAppsFlyerUID(null);
    }

    // Without params the "AppsFlyer" config starts the module, but only while enabled.
    @Test
    public void configStartsTheModuleOnlyWhenEnabled() throws Exception {
        Map<String, JSONObject> configs = new HashMap<>();
        // The config is present but has enable false, so init must return false and start nothing.
        configs.put("AppsFlyer", new JSONObject().put("enable", false).put("app_key", "off-key"));
        assertFalse(init(configs));

        // put replaces the disabled entry; forwardMetrics true in the config is what lets the
        // metric below be logged.
        configs.put("AppsFlyer", new JSONObject().put("enable", true).put("app_key", "json-key").put("forwardMetrics", true));
        assertTrue(init(configs));
        // With no params, the dev key comes from the config's app_key.
        assertEquals("json-key", appsFlyerLib.getDevKey());
        // Metric id 7 is expected to be logged under the event name "7"; await polls because the
        // send is asynchronous.
        module.dispatchMetricEvent(7, 1, 2, 3);
        assertNotNull(await(() -> event("7")));
    }

    // While AppsFlyer waits for the customer user id, events are held and sent once it comes.
    @Test
    public void eventsWaitForTheCustomerUserId() throws Exception {
        // With no logged-in user there is no customer user id, so the wait stays in force.
        MRGSUsers.getInstance().logoutCurrentUser();
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setWaitForCustomerUserIdEnabled(true);
        assertTrue(init(params));
        // The count is taken after init, so the checks below measure only starts caused by
        // onAppStart and the user id.
        int sessions = appsFlyerLib.getSessionCount();
        module.onAppStart(Robolectric.buildActivity(Activity.class).setup().get());

        MRGSAnalytics.getInstance().sendEvent("held", new HashMap<>());
        // Running the main looper gives a held event every chance to be sent; its absence,
        // together with the unchanged session count, shows it is being held.
        idle();
        assertNull(event("held"));
        assertEquals(sessions, appsFlyerLib.getSessionCount());

        // Supplying the id ends the wait: the held event is sent and exactly one session starts
        // (sessions + 1).
        module.setCustomerUserId("user-9");
        assertNotNull(await(() -> event("held")));
        assertEquals(sessions + 1, appsFlyerLib.getSessionCount());
        assertEquals("user-9", MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId());
    }

    // The core's consent news (the CMP finished) ends the wait with automatic TCF collection.
    @Test
    public void coreConsentChangeStartsWithAutomaticTcf() throws Exception {
        // The helper leaves the module initialised with a 5 s TCF wait, the app started, and no
        // session yet.
        int sessions = startWaitingForTcf();

        CoreDispatcher.INSTANCE.dispatchConsentStatus(ConsentStatus.FINISHED);

        // This waits until the session has started, since the consent news reaches the module
        // asynchronously.
        await(() -> appsFlyerLib.getSessionCount() > sessions ? true : null);
        assertTrue(appsFlyerLib.isTCFDataCollectionEnabled());
        // The DMA start event must include a tcfString key when collection is automatic.
        assertTrue(await(() -> event("mrgs_dma_start")).containsKey("tcfString"));
    }

    // When the wait ends with no choice, AppsFlyer starts with a GDPR user that gave no consent.
    @Test
    public void tcfWaitEndsByTimer() throws Exception {
        int sessions = startWaitingForTcf();

        // idleFor advances the main looper clock by the 5 s set in startWaitingForTcf, so the
        // timer fires without real waiting; one session follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(sessions + 1, appsFlyerLib.getSessionCount());
        assertTrue(appsFlyerLib.getConsentData().isUserSubjectToGDPR());
        assertFalse(appsFlyerLib.getConsentData().getHasConsentForDataUsage());
        Map<String, Object> dma = await(() -> event("mrgs_dma_start"));
        // startedByTimer is compared as the string "true" and waitForTCF as the integer 5;
        // assertEquals on objects also checks these types.
        assertEquals("true", dma.get("startedByTimer"));
        assertEquals(5, dma.get("waitForTCF"));
    }

    // A player outside the GDPR is kept with no answers, and AppsFlyer starts with none.
    @Test
    public void consentOutsideTheGdprIsKeptWithoutAnswers() throws Exception {
        int sessions = startWaitingForTcf();

        // The count is checked right after the call with no await, so a consent set by hand must
        // start AppsFlyer within the call.
        MRGSAnalytics.getInstance().getAppsFlyer().setConsentData(AppsFlyerConsent.forNonGDPRUser());

        assertEquals(sessions + 1, appsFlyerLib.getSessionCount());
        AppsFlyerConsent consent = appsFlyerLib.getConsentData();
        assertFalse(consent.isUserSubjectToGDPR());
        // A non-GDPR consent carries no answers, so both consent flags read null rather than
        // false.
        assertNull(consent.getHasConsentForDataUsage());
        assertNull(consent.getHasConsentForAdsPersonalization());
    }

    // A repeated validation sends nothing; a Catappult trial becomes af_start_trial at no revenue.
    @Test
    public void repeatedValidationIsNotSentAndATrialIsATrial() throws Exception {
        assertTrue(init(MRGSAppsFlyerParams.init("dev-key")));
        // The product's price of 0.99 EUR with quantity 2 would be reported if a purchase event
        // were sent.
        JSONObject product = new JSONObject().put("productId", "gems").put("price", 0.99).put("currency", "EUR").put("quantity", 2);
        JSONObject purchase = new JSONObject().put("status", 1).put("transactionId", "GPA.1")
                .put("products", new org.json.JSONArray().put(product));

        // The "google" answer with status 1 is the repeated validation; it must log nothing, which
        // the final assertNull checks.
        answer(new PaymentCheckHandler("google"), purchase);
        // Parsing purchase.toString() gives a separate object, so the trial fields are not added
        // to purchase itself.
        JSONObject trial = new JSONObject(purchase.toString()).put("status", 0).put("transactionId", "GPA.2")
                .put("isSubscription", true).put("isTrialPeriod", true);
        answer(new PaymentCheckHandler("catappult"), trial);
        Map<String, Object> trialEvent = await(() -> event("af_start_trial"));
        assertEquals("catappult", trialEvent.get("trial_method"));
        assertEquals("GPA.2", trialEvent.get("af_order_id"));
        // 0f is a boxed Float, so the revenue must be exactly a Float zero and not the product's
        // 0.99.
        assertEquals(0f, trialEvent.get("af_revenue"));
        // Neither answer produces af_purchase: status 1 sends nothing, and the trial is sent as
        // af_start_trial instead.
        assertNull(event("af_purchase"));
    }

    // Metrics with negative ids are the SDK's own and are not forwarded.
    @Test
    public void negativeMetricsAreNotForwarded() throws Exception {
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setForwardMetricsEnabled(true);
        assertTrue(init(params));

        // Id -6 must be dropped and id 12 forwarded; waiting for "12" first gives the earlier -6
        // call time to be logged before its absence is checked.
        module.dispatchMetricEvent(-6, 1, 1, 1);
        module.dispatchMetricEvent(12, 3, 4, 5);
        await(() -> event("12"));
        assertNull(event("-6"));
    }

    // A Google receipt in its intro offer period is reported at the offer price.
    @Test
    public void receiptInIntroOfferIsReportedAtTheOfferPrice() throws Exception {
        assertTrue(init(MRGSAppsFlyerParams.init("dev-key")));
        MRGSMap sending = new MRGSMap();
        // The receipt's list price is 4990000 micros, that is 4.99 USD; the event must instead
        // carry the 0.99 offer price from POST.
        sending.put("GOOGLE_ITEM", "{\"productId\":\"vip\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"type\":\"inapp\"}");
        sending.put("GOOGLE_DATA", "{\"orderId\":\"GPA.3\"}");
        sending.put("GOOGLE_SIGNATURE", "signature");
        MRGSMap offer = new MRGSMap();
        offer.put("price", 0.99);
        MRGSMap product = new MRGSMap();
        product.put("offerPrice", offer);
        // POST holds the product with its offerPrice, and SENDING_PARAMS holds the receipt; the
        // handler reads both from the request map.
        MRGSMap post = new MRGSMap();
        post.put("product", product);
        post.put("productType", "inapp");
        MRGSMap request = new MRGSMap();
        request.put("SENDING_PARAMS", sending);
        request.put("POST", post);

        // A BankCheckReceipt answer with status 0 and isInIntroOfferPeriod true is the case that
        // selects the offer price.
        new BillingCheckHandler().uploadFinished("{\"action\":\"BankCheckReceipt\",\"status\":0,\"isInIntroOfferPeriod\":true}", request);

        Map<String, Object> event = await(() -> event("af_purchase"));
        assertEquals("GPA.3", event.get("af_order_id"));
        // Revenue is a Double here, compared with a tolerance.
        assertEquals(0.99, (Double) event.get("af_revenue"), 1e-9);
    }

    /**
     * This helper asserts that the start was held, and it returns the session count from before
     * the start so callers can expect exactly one more.
     */
    private int startWaitingForTcf() throws Exception {
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setWaitForTCF(5);
        assertTrue(init(params));
        int sessions = appsFlyerLib.getSessionCount();
        // The activity is fully set up before onAppStart, and idle runs what the module posts; an
        // unchanged count shows the TCF wait holds.
        module.onAppStart(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
        assertEquals(sessions, appsFlyerLib.getSessionCount());
        return sessions;
    }

    /**
     * Params are keyed by their class, the form init takes, with an empty config map.
     */
    private boolean init(MRGSAppsFlyerParams params) {
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> extra = new HashMap<>();
        extra.put(MRGSAppsFlyerParams.class, params);
        return module.init(MRGService.getInstance(), serviceParams(), extra, new HashMap<>());
    }

    /**
     * The config path: no module params, only server-style JSON configs keyed by name.
     */
    private boolean init(Map<String, JSONObject> configs) {
        return module.init(MRGService.getInstance(), serviceParams(), new HashMap<>(), configs);
    }

    private static MRGServiceParams serviceParams() {
        // Every init uses the same app id, secret and Android platform.
        return MRGServiceParams.init("100", "secret", MRGSPlatform.ANDROID);
    }

    /** The server's answer to a payment check, handed to the handler as the transfer manager does. */
    private static void answer(PaymentCheckHandler handler, JSONObject response) throws Exception {
        // The response is wrapped in an envelope with status 200 and an empty request map.
        handler.uploadFinished(new JSONObject().put("status", 200).put("response", response).toString(), new MRGSMap());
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

    private int count(String name) {
        int count = 0;
        for (Map.Entry<String, Map<String, Object>> event : appsFlyerLib.getLoggedEvents()) {
            if (event.getKey().equals(name)) count++;
        }
        return count;
    }

    /** Runs what the main thread has been handed: the module holds events and starts AppsFlyer there. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
