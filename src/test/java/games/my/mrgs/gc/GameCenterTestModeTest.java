/*
 * Checks that test mode, turned on through the module's JSON options, makes the game center ask
 * for the test game center. GCUtils.findParams builds the params from the options under
 * "MRGSGameCenter", the SDK is started with them, and the screen is built from the intent that
 * open() records. The test then waits for the test-mode action and the test game center's show and
 * campaign events.
 */
package games.my.mrgs.gc;

import static games.my.mrgs.advertising.AdsTestSupport.awaitAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import games.my.mrgs.advertising.AdsTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The game center's test mode: a game that starts the SDK with it (a process of its own) asks for
 * the test game center.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCenterTestModeTest {

    // The module's test mode, from the game's params or its JSON options, asks for the test game center.
    @Test
    public void testModeAsksForTheTestGameCenter() throws Exception {
        // The first map is empty, so the params can come only from the JSON options.
        MRGSGameCenterParams params = GCUtils.findParams(Collections.emptyMap(),
                Collections.singletonMap("MRGSGameCenter", new JSONObject("{\"testMode\":true}")));
        assertTrue(params.isTestMode());
        AdsTestSupport.start(Collections.singletonList(params));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        MRGSGameCenter.getInstance().open(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        Robolectric.buildActivity(GCActivity.class, intent).setup();
        // The test request is sent with ignore_user 0; ids 399 and 8199 belong to the test game
        // center, not the regular 301 and 8101.
        assertEquals(0, awaitAction("iuas_test_gamecenter", d -> true).getInt("ignore_user"));
        awaitAction("iuas_show_gamecenter", d -> d.optString("gamecenter_id").equals("399"));
        awaitAction("iuas_begin_campaign", d -> d.optString("campaign_id").equals("8199"));
    }
}
