/*
 * Starts the SDK with a 5 s TCF wait and brings up an activity, which must not start a session. It
 * then sets GDPR consent by hand: data usage granted, ads personalization refused. That call must
 * start exactly one session with this consent, and the mrgs_dma_start event must report it.
 */
package games.my.mrgs.analytics.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.advertising.AdsTestSupport;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/**
 * The consent job of a game that has AppsFlyer wait for the TCF consent: the SDK started with that wait, as
 * the example starts it, in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSAppsFlyerConsentTest {

    // With a TCF wait the game's start waits for the consent; a consent set by hand starts AppsFlyer with it.
    @Test
    public void consentSetByHandEndsTheTcfWait() throws Exception {
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setWaitForTCF(5);
        AdsTestSupport.start(Collections.singletonList(params));
        MRGSUsers.getInstance().setUserId("user-1");
        Robolectric.buildActivity(Activity.class).setup();
        // The activity's start was held by the TCF wait, so no session has begun.
        assertEquals(0, appsFlyerLib.getSessionCount());

        MRGSAnalytics.getInstance().getAppsFlyer().setConsentData(AppsFlyerConsent.forGDPRUser(true, false));

        // This is checked with no await, so the start happens within setConsentData.
        assertEquals(1, appsFlyerLib.getSessionCount());
        AppsFlyerConsent consent = appsFlyerLib.getConsentData();
        assertTrue(consent.isUserSubjectToGDPR());
        assertTrue(consent.getHasConsentForDataUsage());
        assertFalse(consent.getHasConsentForAdsPersonalization());
        Map<String, Object> dma = AdsTestSupport.await(() -> {
            for (Map.Entry<String, Map<String, Object>> event : appsFlyerLib.getLoggedEvents()) {
                if (event.getKey().equals("mrgs_dma_start")) return event.getValue();
            }
            return null;
        });
        // Here the DMA fields are booleans, and assertEquals would fail on the strings "true" or
        // "false".
        assertEquals(true, dma.get("isUserSubjectToGDPR"));
        assertEquals(false, dma.get("adsPersonalization"));
    }
}
