package games.my.mrgs.firebase.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGServiceImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * The Firebase analytics module as a game uses it: started the way the SDK starts it, then driven
 * through MRGSFirebaseAnalytics against the Firebase stand-in, with the payments answers handed
 * back the way the transfer manager hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSFirebaseAnalyticsTest {

    private Application app;
    private FirebaseAnalytics firebase;
    private MRGSFirebaseModule module;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MRGServiceImpl.setAppContext(app);
        Field instance = MRGSFirebaseAnalytics.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        firebase = FirebaseAnalytics.getInstance(app);
        firebase.clearLogged();
        firebase.setAnalyticsCollectionEnabled(true);
        module = new MRGSFirebaseModule();
        assertTrue(module.init(MRGService.getInstance(), MRGServiceParams.init("100", "secret", MRGSPlatform.ANDROID),
                new HashMap<>(), new HashMap<>()));
    }

    @After
    public void tearDown() {
        FirebaseAnalytics.setAppInstanceId(null);
    }

    // Job 10: events, user properties and the collection switch reach Firebase Analytics.
    @Test
    public void eventsAndUserPropertiesReachFirebase() {
        MRGSFirebaseAnalytics analytics = MRGSFirebaseAnalytics.getInstance();
        Map<String, Object> params = new HashMap<>();
        params.put("level", 3);
        params.put("hero", "knight");
        analytics.sendEvent("level_up", params);
        Bundle bundle = new Bundle();
        bundle.putString("quest", "q1");
        analytics.sendEvent("quest_done", bundle);
        analytics.setUserProperty("tier", "gold");

        Bundle levelUp = event("level_up");
        assertEquals(3, levelUp.getInt("level"));
        assertEquals("knight", levelUp.getString("hero"));
        assertEquals("q1", event("quest_done").getString("quest"));
        assertEquals("gold", firebase.getUserProperties().get("tier"));

        analytics.setAnalyticsCollectionEnabled(false);
        analytics.sendEvent("while_off", params);
        assertFalse(firebase.isAnalyticsCollectionEnabled());
        assertNull(event("while_off"));
    }

    // Job 10: the app instance id and the consent go through Firebase Analytics.
    @Test
    public void appInstanceIdAndConsent() throws Exception {
        AtomicReference<String> id = new AtomicReference<>();
        MRGSFirebaseAnalytics.getInstance().getAppInstanceId(id::set);
        assertEquals("", await(id::get));

        FirebaseAnalytics.setAppInstanceId("app-instance-1");
        id.set(null);
        MRGSFirebaseAnalytics.getInstance().getAppInstanceId(id::set);
        assertEquals("app-instance-1", await(id::get));

        MRGSFirebaseAnalytics.getInstance().setConsent(Collections.singletonMap(
                FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED));
        assertEquals(FirebaseAnalytics.ConsentStatus.DENIED, firebase.getConsent().get(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE));
    }

    // Job 10: a validated payment of a registered app gives the purchase, tier and window events.
    @Test
    public void validatedPaymentGivesPurchaseEvents() throws Exception {
        Method register = MRGSApplication.getInstance().getClass().getDeclaredMethod("registerApplication");
        register.setAccessible(true);
        register.invoke(MRGSApplication.getInstance());

        answerPayment();

        Bundle purchase = await(() -> event("mrgs_valid_inapp_purchase"));
        assertEquals("vip", purchase.getString("sku"));
        assertEquals(4.99, purchase.getDouble("price_local"), 1e-9);
        assertEquals("EUR", purchase.getString("currency_local"));
        assertEquals(5.49, purchase.getDouble("value"), 1e-9);
        assertEquals("USD", purchase.getString("currency"));
        assertEquals(1, purchase.getInt("is_first_payment"));
        assertNotNull(event("mrgs_valid_inapp_5_dollars_plus"));
        assertNull(event("mrgs_valid_inapp_10_dollars_plus"));
        assertNotNull(event("Purchases1D"));
        assertNotNull(event("UniquePurchases1d"));
        assertNotNull(event("Purchases90D"));
    }

    // Without a stored registration the window events are skipped, and the purchase still goes.
    @Test
    public void paymentWithoutRegistrationSkipsTheWindowEvents() throws Exception {
        assertEquals(-1, ((FirebaseAnalyticsImpl) MRGSFirebaseAnalytics.getInstance()).getRegisterTime());

        answerPayment();

        assertNotNull(await(() -> event("mrgs_valid_inapp_purchase")));
        assertNull(event("Purchases1D"));
    }

    // Job 10: the app's start sends each cumulative session threshold passed, once.
    @Test
    public void appStartSendsCumulativeSessionEvents() throws Exception {
        MRGS.setUserDefaults("allSessionKey", 65 * 60);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        module.onAppStart(activity);
        module.onAppStart(activity);

        assertEquals(1, count("mrgs_cumulative_session_time_30min"));
        assertEquals(1, count("mrgs_cumulative_session_time_60min"));
        assertEquals(0, count("mrgs_cumulative_session_time_120min"));
    }

    /** The payments answer, handed to the SDK as the transfer manager does. */
    private static void answerPayment() throws Exception {
        JSONObject product = new JSONObject().put("productId", "vip").put("price", 4.99).put("currency", "EUR")
                .put("paymentAmount", 5.49).put("quantity", 1);
        JSONObject response = new JSONObject().put("status", 0).put("transactionId", "GPA.7").put("isFirstPaymentUser", true)
                .put("products", new JSONArray().put(product));
        String body = new JSONObject().put("action", "payments_android_add").put("status", 200).put("response", response).toString();
        ((MRGServiceImpl) MRGService.getInstance()).uploadFinished(body, new MRGSMap());
    }

    private Bundle event(String name) {
        for (Pair<String, Bundle> event : firebase.getLoggedEvents()) {
            if (event.first.equals(name)) return event.second;
        }
        return null;
    }

    private int count(String name) {
        int count = 0;
        for (Pair<String, Bundle> event : firebase.getLoggedEvents()) {
            if (event.first.equals(name)) count++;
        }
        return count;
    }

    private static <T> T await(Supplier<T> value) throws Exception {
        // up to a minute, for a busy machine
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(25);
        }
        fail("timed out");
        return null;
    }
}
