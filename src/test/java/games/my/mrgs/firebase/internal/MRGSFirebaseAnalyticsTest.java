/*
 * Drives MRGSFirebaseAnalytics and the purchase events against a FirebaseAnalytics that records
 * what it is given. Each test reads back the logged events, user properties, consent and app
 * instance id. Purchases come in two ways: through MRGSMetrics.addPurchase, with the server's
 * payments_android_add action answered in the test, or by handing a finished payments answer
 * straight to MRGServiceImpl.uploadFinished. The purchase window events need a register time of 0
 * or more from FirebaseAnalyticsImpl; -1 means none, and then they are left out.
 */
package games.my.mrgs.firebase.internal;

import static games.my.mrgs.advertising.AdsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSPurchaseEvent;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.AdsTestSupport;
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
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.CoreApi;

/**
 * The Firebase analytics module as a game has it: the SDK started once, as the example does, against the stand-in
 * backend, then driven through MRGSFirebaseAnalytics and the game's purchases against the Firebase stand-in. The
 * cumulative session events, sent at the first start of a process, have a process of their own
 * (MRGSFirebaseSessionTimeTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSFirebaseAnalyticsTest {

    private FirebaseAnalytics firebase;

    @Before
    public void setUp() {
        AdsTestSupport.start();
        firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // Otherwise events logged by earlier tests would match event(name).
        firebase.clearLogged();
        // One test turns collection off, so it is switched on again before each test.
        firebase.setAnalyticsCollectionEnabled(true);
    }

    @After
    public void tearDown() {
        // Clears any id a test set, so the next test starts with none.
        FirebaseAnalytics.setAppInstanceId(null);
    }

    // Events, user properties and the collection switch reach Firebase Analytics.
    @Test
    public void eventsAndUserPropertiesReachFirebase() {
        MRGSFirebaseAnalytics analytics = MRGSFirebaseAnalytics.getInstance();
        Map<String, Object> params = new HashMap<>();
        // Stored as an int and read back with getInt, so the type of a map value carries through.
        params.put("level", 3);
        params.put("hero", "knight");
        analytics.sendEvent("level_up", params);
        Bundle bundle = new Bundle();
        bundle.putString("quest", "q1");
        // The Bundle overload passes its values as given.
        analytics.sendEvent("quest_done", bundle);
        analytics.setUserProperty("tier", "gold");

        Bundle levelUp = event("level_up");
        assertEquals(3, levelUp.getInt("level"));
        assertEquals("knight", levelUp.getString("hero"));
        assertEquals("q1", event("quest_done").getString("quest"));
        assertEquals("gold", firebase.getUserProperties().get("tier"));

        analytics.setAnalyticsCollectionEnabled(false);
        // With collection off, nothing is logged for this event.
        analytics.sendEvent("while_off", params);
        assertFalse(firebase.isAnalyticsCollectionEnabled());
        assertNull(event("while_off"));
    }

    // The app instance id and the consent go through Firebase Analytics.
    @Test
    public void appInstanceIdAndConsent() throws Exception {
        AtomicReference<String> id = new AtomicReference<>();
        MRGSFirebaseAnalytics.getInstance().getAppInstanceId(id::set);
        // With no id set, the callback gets an empty string, not null, so await, which waits for a
        // non-null value, still returns.
        assertEquals("", await(id::get));

        FirebaseAnalytics.setAppInstanceId("app-instance-1");
        id.set(null);
        MRGSFirebaseAnalytics.getInstance().getAppInstanceId(id::set);
        assertEquals("app-instance-1", await(id::get));

        MRGSFirebaseAnalytics.getInstance().setConsent(Collections.singletonMap(
                FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED));
        assertEquals(FirebaseAnalytics.ConsentStatus.DENIED, firebase.getConsent().get(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE));
    }

    // A purchase of a registered game that the server validates (payments/android/add, answered by the
    // test as a server that knows the product's price) gives the purchase, tier and window events.
    @Test
    public void validatedPaymentGivesPurchaseEvents() throws Exception {
        // The game comes to the front, and the SDK registers its first start.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        // A negative register time means none was stored; the game's start sets one, and the
        // window events below depend on it.
        await(() -> ((FirebaseAnalyticsImpl) MRGSFirebaseAnalytics.getInstance()).getRegisterTime() >= 0 ? true : null);
        CoreApi.Action refusing = CoreApi.action("payments_android_add", r -> {
            // The SDK wraps the game's receipt: transactionReceipt holds JSON whose data string is
            // the receipt, e.g. {"orderId":"GPA.7"}, so the order becomes the transactionId.
            String order = new JSONObject(new JSONObject(r.post.getString("transactionReceipt")).getString("data")).getString("orderId");
            JSONObject product = new JSONObject().put("productId", r.post.getJSONArray("productParams").getJSONObject(0).getString("sku"))
                    .put("price", 4.99).put("currency", "EUR").put("paymentAmount", 5.49).put("quantity", 1);
            return new JSONObject().put("status", 200).put("response", new JSONObject().put("status", 0)
                    .put("transactionId", order).put("isFirstPaymentUser", true).put("products", new JSONArray().put(product)));
        });
        try {
            MRGSMetrics.addPurchase(MRGSPurchaseEvent.custom(new MRGSRevenue(Collections.singletonList("vip"),
                    "{\"orderId\":\"GPA.7\"}", "sig", 1700000000L, "payload-7") {}));

            Bundle purchase = await(() -> event("mrgs_valid_inapp_purchase"));
            assertEquals("vip", purchase.getString("sku"));
            assertEquals(4.99, purchase.getDouble("price_local"), 1e-9);
            assertEquals("EUR", purchase.getString("currency_local"));
            assertEquals(5.49, purchase.getDouble("value"), 1e-9);
            assertEquals("USD", purchase.getString("currency"));
            // isFirstPaymentUser true becomes the int 1.
            assertEquals(1, purchase.getInt("is_first_payment"));
            assertNotNull(event("mrgs_valid_inapp_5_dollars_plus"));
            assertNull(event("mrgs_valid_inapp_10_dollars_plus"));
            assertNotNull(event("Purchases1D"));
            assertNotNull(event("UniquePurchases1d"));
            assertNotNull(event("Purchases90D"));
        } finally {
            // Puts back the previous action and closes the game's activity even when an assertion
            // fails.
            CoreApi.action("payments_android_add", refusing);
            game.pause().stop().destroy();
        }
    }

    // Without a stored registration the window events are skipped, and the purchase still goes (the answer handed
    // to the SDK as the transfer manager does).
    @Test
    public void paymentWithoutRegistrationSkipsTheWindowEvents() throws Exception {
        // No game activity has started in this test, so no registration is stored.
        assertEquals(-1, ((FirebaseAnalyticsImpl) MRGSFirebaseAnalytics.getInstance()).getRegisterTime());

        answerPayment();

        assertNotNull(await(() -> event("mrgs_valid_inapp_purchase")));
        // Without a register time the window events are left out, yet the purchase event itself
        // still goes.
        assertNull(event("Purchases1D"));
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
        // Returns the first logged event with the name, or null; a later event of the same name is
        // never seen.
        for (Pair<String, Bundle> event : firebase.getLoggedEvents()) {
            if (event.first.equals(name)) return event.second;
        }
        return null;
    }
}
