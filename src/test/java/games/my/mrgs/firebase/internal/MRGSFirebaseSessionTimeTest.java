/*
 * Checks that the cumulative session events are sent from the stored session total when the game's
 * first activity comes up, and are not sent again for a later activity in the same process. The
 * test seeds the total, runs two activities through their whole lifecycle, and counts the events
 * the analytics instance has logged under each name.
 */
package games.my.mrgs.firebase.internal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.MRGS;
import games.my.mrgs.advertising.AdsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cumulative session events, which the module sends as the game first comes to the front in a
 * process: the SDK started as the example does, in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSFirebaseSessionTimeTest {

    // The game's start sends each cumulative session threshold passed, once for the process.
    @Test
    public void appStartSendsCumulativeSessionEvents() {
        AdsTestSupport.start();
        // The stored total, 65 * 60 = 3900, fits the assertions below: it passes the 30 and 60
        // minute thresholds but not the 120 minute one.
        MRGS.setUserDefaults("allSessionKey", 65 * 60);

        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        assertEquals(1, count("mrgs_cumulative_session_time_30min"));
        // A second activity in the same process must not resend any threshold, so each count stays
        // at one.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();

        assertEquals(1, count("mrgs_cumulative_session_time_30min"));
        assertEquals(1, count("mrgs_cumulative_session_time_60min"));
        assertEquals(0, count("mrgs_cumulative_session_time_120min"));
    }

    /**
     * Counts every logged event whose name equals the given one, so a duplicate send would show as
     * 2.
     */
    private static int count(String name) {
        int count = 0;
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents()) {
            if (event.first.equals(name)) count++;
        }
        return count;
    }
}
