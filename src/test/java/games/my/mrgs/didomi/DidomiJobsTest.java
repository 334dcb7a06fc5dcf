/*
 * Runs one MRGSDidomi session end to end. With the GDPR preferences cleared, setup asks the
 * server's checkDidomi endpoint, the first Didomi start fails, and the retry succeeds once the
 * looper clock is moved on. The notice and then the preferences are answered through the Didomi
 * SDK while proxy activities host them, and each answer is checked through MRGSDidomi's queries,
 * the Firebase consent and the metrics request. The listener counts consent statuses and throws on
 * any skipped initialization.
 */
package games.my.mrgs.didomi;

import static games.my.mrgs.gdpr.ConsentTestSupport.await;
import static games.my.mrgs.gdpr.ConsentTestSupport.awaitRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.didomi.internal.ui.ProxyNoticeActivity;
import games.my.mrgs.didomi.internal.ui.ProxyPreferenceActivity;
import games.my.mrgs.gdpr.ConsentTestSupport;

import io.didomi.sdk.Didomi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Didomi job: setup with the country check and the retry after an error, the
 * listener, the notice and preferences over a plain Activity, the queries, the Firebase consent
 * mirror and the consent metrics.
 */
@RunWith(RobolectricTestRunner.class)
public class DidomiJobsTest {

    @Test
    public void consentIsCollectedThroughDidomi() throws Exception {
        ConsentTestSupport.start();
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A device whose GDPR module holds no compliance info yet: the server is asked.
        activity.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit().clear().commit();

        AtomicInteger consentStatuses = new AtomicInteger();
        MRGSDidomi didomi = MRGSDidomi.getInstance();
        didomi.setOnDidomiListener(new MRGSDidomiListener() {
            @Override
            public void onReceiveConsentStatus() {
                consentStatuses.incrementAndGet();
            }

            @Override
            public void onInitializationSkipped(MRGSDidomi.InitializationSkipReason reason) {
                // A skip is not expected here, since the country check and the retry should lead
                // to a ready Didomi.
                throw new AssertionError("skipped: " + reason);
            }
        });
        didomi.enableFirebaseConsentSetting(true);
        // With the country check on, setup first posts the app key to pub/checkDidomi.php, as the
        // request below shows.
        didomi.setCheckCountryBeforeInit(true);
        didomi.setInitTimeout(30);
        // The first start fails (no configuration), and the SDK tries again 3 s later.
        Didomi.getInstance().failNextInitialize("Couldn't load the notice configuration");
        didomi.setup(app, "didomi-api-key");

        // The body is JSON carrying the key given to setup.
        JSONObject check = new JSONObject(awaitRequest(r -> r.path.equals("pub/checkDidomi.php")).body);
        assertEquals("didomi-api-key", check.getString("didomiAppKey"));
        // Moves the main looper's clock 4 s on, past the 3 s retry delay, so the second start runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        await(() -> Didomi.getInstance().isReady() ? true : null);

        assertTrue(didomi.isConsentRequired());
        assertTrue(didomi.shouldUserStatusBeCollected());
        assertFalse(didomi.hasAcceptedAgreement());
        assertFalse(didomi.hasAcceptedAdvertising());
        // No status is reported before the user has answered.
        assertEquals(0, consentStatuses.get());

        // A plain Activity gets the notice through the proxy, which closes once the user has answered.
        didomi.showNotice(activity);
        // getNextStartedActivity returns null until the start happens, so await polls for it.
        Intent notice = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(ProxyNoticeActivity.class.getName(), notice.getComponent().getClassName());
        // Building the proxy with the started intent is what shows the notice; Robolectric doesn't
        // start activities by itself.
        AppCompatActivity proxy = Robolectric.buildActivity(ProxyNoticeActivity.class, notice).setup().get();
        await(() -> Didomi.getInstance().isNoticeVisible() ? true : null);
        Didomi.getInstance().setUserAgreeToAll();
        // Hiding the notice finishes the proxy activity.
        Didomi.getInstance().hideNotice();
        assertTrue(proxy.isFinishing());

        // The status may arrive after the notice closes, so it is awaited.
        await(() -> consentStatuses.get() > 0 ? true : null);
        assertTrue(didomi.hasAcceptedAgreement());
        assertTrue(didomi.hasAcceptedAdvertising());
        assertTrue(didomi.hasAcceptedPersonalizedAdvertising());
        assertFalse(didomi.shouldUserStatusBeCollected());
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
        // With Firebase consent enabled, accepting all grants both analytics storage and ad
        // personalization.
        assertEquals(FirebaseAnalytics.ConsentStatus.GRANTED, firebase.getConsent().get(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE));
        assertEquals(FirebaseAnalytics.ConsentStatus.GRANTED, firebase.getConsent().get(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION));
        // Notice shown, consent changed, accepted all and the three advertising purposes: the metrics go out.
        awaitRequest(r -> r.path.matches("api/1001/event/metrics/add/?") && r.body.contains("-20"));

        didomi.showPreferences(activity, MRGSDidomi.Views.VENDORS);
        Intent preferences = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(ProxyPreferenceActivity.class.getName(), preferences.getComponent().getClassName());
        proxy = Robolectric.buildActivity(ProxyPreferenceActivity.class, preferences).setup().get();
        // Unlike the notice, the preferences are visible as soon as the proxy is set up, so there
        // is no wait.
        assertTrue(Didomi.getInstance().isPreferencesVisible());
        Didomi.getInstance().setUserDisagreeToAll();
        Didomi.getInstance().hidePreferences();
        assertTrue(proxy.isFinishing());
        assertFalse(didomi.hasAcceptedAdvertising());
        // Refusing all turns ad storage to DENIED in Firebase.
        assertEquals(FirebaseAnalytics.ConsentStatus.DENIED, firebase.getConsent().get(FirebaseAnalytics.ConsentType.AD_STORAGE));

        didomi.reset();
        // reset clears the stored agreement.
        assertFalse(didomi.hasAcceptedAgreement());
    }
}
