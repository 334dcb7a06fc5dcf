/*
 * Checks the path where Didomi never becomes ready. The first start fails, automatic
 * re-initialization is off and the init timeout is 1, so MRGSDidomi reports TIMEOUT to the
 * listener. Didomi stays unready, and with Firebase consent enabled both analytics and ad storage
 * end up DENIED.
 */
package games.my.mrgs.didomi;

import static games.my.mrgs.gdpr.ConsentTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.gdpr.ConsentTestSupport;

import io.didomi.sdk.Didomi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Error path: a Didomi that isn't ready in time is reported as skipped, and Firebase gets no consent. */
@RunWith(RobolectricTestRunner.class)
public class DidomiTimeoutTest {

    @Test
    public void initializationTimeoutIsReported() throws Exception {
        ConsentTestSupport.startSdk();
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<MRGSDidomi.InitializationSkipReason> skipped = new AtomicReference<>();
        MRGSDidomi didomi = MRGSDidomi.getInstance();
        didomi.setOnDidomiListener(new MRGSDidomiListener() {
            @Override
            public void onReceiveConsentStatus() {
            }

            @Override
            public void onInitializationSkipped(MRGSDidomi.InitializationSkipReason reason) {
                // await below polls until this is set.
                skipped.set(reason);
            }
        });
        didomi.enableFirebaseConsentSetting(true);
        // Without re-initialization the failed first start is never retried, so only the timeout
        // can end the wait.
        didomi.setAutoReInitialize(false);
        didomi.setInitTimeout(1);
        Didomi.getInstance().failNextInitialize("Couldn't load the notice configuration");
        didomi.setup(app, "didomi-api-key");

        // await returns the first non-null reason, so any second report would go unseen.
        assertEquals(MRGSDidomi.InitializationSkipReason.TIMEOUT, await(skipped::get));
        assertFalse(Didomi.getInstance().isReady());
        // No consent was ever saved, so both kinds are denied.
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
        assertEquals(FirebaseAnalytics.ConsentStatus.DENIED, firebase.getConsent().get(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE));
        assertEquals(FirebaseAnalytics.ConsentStatus.DENIED, firebase.getConsent().get(FirebaseAnalytics.ConsentType.AD_STORAGE));
    }
}
