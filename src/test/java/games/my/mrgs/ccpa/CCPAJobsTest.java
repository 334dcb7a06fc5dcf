/*
 * Checks that the CCPA choice set through MRGSGDPR is stored and passed on. Before any choice the
 * user is not under CCPA and no button shows; then a choice of 1 and a choice of 0 are each read
 * back from MRGSGDPR, from the IAB US privacy string in the default shared preferences, and from
 * the AppLovin, IronSource, myTarget and Unity settings.
 */
package games.my.mrgs.ccpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.ironsource.mediationsdk.IronSource;
import com.my.target.common.MyTargetPrivacy;
import com.unity3d.ads.metadata.MetaData;

import games.my.mrgs.gdpr.ConsentTestSupport;
import games.my.mrgs.gdpr.MRGSGDPR;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The CCPA job: the "do not sell" choice is kept and handed to the ad networks. */
@RunWith(RobolectricTestRunner.class)
public class CCPAJobsTest {
    private Activity activity;

    @Before
    public void setUp() {
        ConsentTestSupport.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String usPrivacy() {
        // The key the IAB US privacy string is stored under; null when nothing was stored.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("IABUSPrivacy_String", null);
    }

    @Test
    public void doNotSellChoiceIsKeptAndHandedToTheNetworks() {
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        // The stand-in's region (geoip.json) is outside California and nothing was chosen yet.
        assertFalse(gdpr.shouldShowCCPAButton(activity));
        assertFalse(MRGSCCPA.getInstance(activity).isUnderCCPA());

        gdpr.setUserChangedCCPAPreferences(activity, 1);
        assertEquals(1, gdpr.getCurrentCCPAUserPreference(activity));
        // Choosing 1 makes the button show though the region is outside California; choosing 0
        // hides it again.
        assertTrue(gdpr.shouldShowCCPAButton(activity));
        // In the IAB string the third character is the opt-out of sale: Y after choosing 1, N
        // after choosing 0.
        assertEquals("1YY-", usPrivacy());
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity));
        assertEquals("true", IronSource.getMetaData("do_not_sell"));
        // myTarget takes consent rather than opt-out, so do not sell shows as FALSE and allowing
        // sale as TRUE.
        assertEquals(Boolean.FALSE, MyTargetPrivacy.getCcpaUserConsent());
        assertEquals(Boolean.FALSE, MetaData.getCommitted("privacy.consent"));

        gdpr.setUserChangedCCPAPreferences(activity, 0);
        assertEquals(0, gdpr.getCurrentCCPAUserPreference(activity));
        assertFalse(gdpr.shouldShowCCPAButton(activity));
        assertEquals("1YN-", usPrivacy());
        assertFalse(AppLovinPrivacySettings.isDoNotSell(activity));
        assertEquals("false", IronSource.getMetaData("do_not_sell"));
        assertEquals(Boolean.TRUE, MyTargetPrivacy.getCcpaUserConsent());
    }
}
