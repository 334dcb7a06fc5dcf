/*
 * Checks the cumulative session-time events through the full SDK start with AppsFlyer params. The
 * stored total under allSessionKey is seeded to 35 * 60. Two activities are then run through a
 * full lifecycle, and the test counts how often each threshold event was logged.
 */
package games.my.mrgs.analytics.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.advertising.AdsTestSupport;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/**
 * The cumulative session events, which the SDK's start switches on for a game's first run only: the SDK
 * started on a new install, in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSAnalyticsSessionTimeTest {

    /**
     * Events are read from the process-wide AppsFlyerLib log, which this test does not clear.
     */
    private final AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();

    // Each cumulative session threshold is sent once, when the total first passes it, as the game comes to
    // the front.
    @Test
    public void cumulativeSessionThresholdsAreSentOnce() throws Exception {
        AdsTestSupport.start(Collections.singletonList(MRGSAppsFlyerParams.init("dev-key")));
        MRGSUsers.getInstance().setUserId("user-1");
        // 35 * 60 = 2100 puts the stored total past the 10 and 30 minute thresholds but short of
        // 60.
        MRGS.setUserDefaults("allSessionKey", 35 * 60);

        // The first cycle must produce the 30 minute event; the await ensures it is logged before
        // the second cycle runs.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        AdsTestSupport.await(() -> count("mrgs_cumulative_session_time_30min") > 0 ? true : null);
        // The second cycle adds more session time, but thresholds already sent must not be sent
        // again, hence the exact counts of 1.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        // The module tracks the time on the main thread, and the device id that goes with the events is known by now.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, count("mrgs_cumulative_session_time_10min"));
        assertEquals(1, count("mrgs_cumulative_session_time_30min"));
        assertEquals(0, count("mrgs_cumulative_session_time_60min"));
    }

    /**
     * This counts every logged event with the name, so a repeated threshold would show as 2.
     */
    private int count(String name) {
        int count = 0;
        for (Map.Entry<String, Map<String, Object>> event : appsFlyerLib.getLoggedEvents()) {
            if (event.getKey().equals(name)) count++;
        }
        return count;
    }
}
