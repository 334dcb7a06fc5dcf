/*
 * Tests MRGSGooglePlayGames login, achievements, leaderboards and avatar saving in Robolectric.
 * The Play Games client classes hold static state that tests set directly: which player is signed
 * in, which achievements exist, and which leaderboard scores are recorded. setUp clears that state
 * and signs nobody in. Each test then signs in a Player and works through the module's objects,
 * reading results from callbacks via await.
 */
package games.my.mrgs.authentication;

import static games.my.mrgs.authentication.AuthTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.internal.BitmapStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Play Games sign-in, achievements and leaderboards against the Play Games stand-in: no player is
 * signed in until the test signs one in on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {

    /**
     * Fixed players with ids and names only; the avatar test builds its own Player with an image
     * URI.
     */
    private static final Player ME = new Player("p-me", "Me", null, null);
    private static final Player ANN = new Player("p-ann", "Ann", null, null);
    private static final Player BOB = new Player("p-bob", "Bob", null, null);

    private MRGSGooglePlayGames games;
    private Activity activity;

    @Before
    public void setUp() {
        AuthTestSupport.start();
        // No signed-in player by default, so only tests that call signInPlayer get a session.
        GamesSignInClient.signInPlayer(null);
        // Called with no arguments to empty the static achievement and leaderboard data left by
        // earlier tests.
        AchievementsClient.setAchievements();
        LeaderboardsClient.setLeaderboards();
        activity = AuthTestSupport.activity();
        games = MRGSGooglePlayGames.getInstance();
    }

    // Without an account the login fails; with one it gives the player and a server
    // auth code as the token.
    @Test
    public void loginNeedsASignedInPlayerAndGivesServerAuthCode() throws Exception {
        AtomicReference<MRGSError> error = new AtomicReference<>();
        games.login(activity, login(new AtomicReference<>(), error));
        // With no player signed in, login must fail with NOT_LOGGED_IN.
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, await(error::get).getErrorCode());
        assertFalse(games.isLoggedIn());

        GamesSignInClient.signInPlayer(ME);
        AtomicReference<MRGSCredentials> credentials = new AtomicReference<>();
        games.login(activity, login(credentials, new AtomicReference<>()));

        MRGSCredentials result = await(credentials::get);
        assertEquals("p-me", result.getUserId());
        assertEquals("Me", result.getUser().getFullName());
        // The access token carries a server auth code, checked only by its "4/" prefix.
        assertTrue(result.getAccessToken().getAccessToken().startsWith("4/"));
        assertTrue(games.isLoggedIn());
    }

    // Achievements load, unlock, grow step by step and unlock at their total.
    @Test
    public void achievementsUnlockAndIncrement() throws Exception {
        // A standard achievement with 0 steps that is revealed, and an incremental one with a
        // total of 10 that is hidden.
        AchievementsClient.setAchievements(
                new Achievement("first", "First", "Play once", Achievement.TYPE_STANDARD, 0, Achievement.STATE_REVEALED),
                new Achievement("ten", "Ten", "Win ten", Achievement.TYPE_INCREMENTAL, 10, Achievement.STATE_HIDDEN));
        GamesSignInClient.signInPlayer(ME);
        MRGSAchievements achievements = games.getAchievements();

        // These calls are not awaited; the getList call inside achievements() afterwards reads the
        // state they changed.
        achievements.unlock("first", achievementCallback(new AtomicReference<>()));
        achievements.increment("ten", 4, achievementCallback(new AtomicReference<>()));
        List<MRGSAchievements.MRGSAchievement> list = achievements(achievements);
        // An unlocked standard achievement reports 1.0 complete.
        assertEquals(1.0, list.get(0).getCompletionPercent(), 0);
        assertEquals(4, list.get(1).getCurrentSteps());
        // 4 of 10 steps is 0.4; the 1e-9 tolerance allows for floating-point rounding.
        assertEquals(0.4, list.get(1).getCompletionPercent(), 1e-9);

        AtomicReference<String> done = new AtomicReference<>();
        // Setting the steps to the total of 10 must unlock the achievement. The callback reports
        // its id.
        achievements.setSteps("ten", 10, achievementCallback(done));
        assertEquals("ten", await(done::get));
        assertEquals(Achievement.STATE_UNLOCKED, achievements(achievements).get(1).getState());

        AtomicReference<String> shown = new AtomicReference<>();
        achievements.showAll(new MRGSAchievements.MRGSShowAchievementsCallback() {
            @Override
            public void onSuccess() {
                shown.set("shown");
            }

            @Override
            public void onError(MRGSError error) {
                shown.set(error.getErrorText());
            }
        });
        assertEquals("shown", await(shown::get));
        // showAll starts an activity for result from the given activity with request code 9003.
        assertEquals(9003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    // Scores are ranked with their own players; the current player's score and the next
    // page follow.
    @Test
    public void leaderboardScoresCarryTheirPlayers() throws Exception {
        // Larger is better: Ann 500, then Me with the 400 submitted below, then Bob 300, giving
        // ranks 1, 2, 3.
        LeaderboardsClient.setLeaderboards(new Leaderboard("lb", "Best", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER));
        LeaderboardsClient.putScore("lb", ANN, 500);
        LeaderboardsClient.putScore("lb", BOB, 300);
        GamesSignInClient.signInPlayer(ME);
        MRGSLeaderBoards boards = games.getLeaderBoards();

        AtomicReference<Long> submitted = new AtomicReference<>();
        boards.submitScore("lb", 400, new MRGSLeaderBoards.MRGSSubmitScoreCallback() {
            @Override
            public void onSuccess(String leaderboardId, long score) {
                submitted.set(score);
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
            }
        });
        assertEquals(400L, (long) await(submitted::get));

        AtomicReference<List<MRGSScore>> top = new AtomicReference<>();
        // With Me at 400 between Ann and Bob, this page of two holds Ann then Me.
        boards.getTopScores("lb", 2, 0, 2, true, scores(top));
        List<MRGSScore> page = await(top::get);
        assertEquals(2, page.size());
        assertEquals("p-ann", page.get(0).getPlayer().getUserId());
        assertEquals(500, page.get(0).getRawScore());
        assertEquals("p-me", page.get(1).getPlayer().getUserId());

        AtomicReference<MRGSScore> mine = new AtomicReference<>();
        boards.getCurrentPlayerScore("lb", 2, 0, new MRGSLeaderBoards.MRGSGetScoreCallback() {
            @Override
            public void onSuccess(MRGSScore score) {
                mine.set(score);
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
            }
        });
        // Me ranks 2nd, behind Ann's 500.
        assertEquals(2, await(mine::get).getRank());

        AtomicReference<List<MRGSScore>> more = new AtomicReference<>();
        // The following page holds the one score left, Bob, with rank 3.
        boards.getMoreScores("lb", 3, 2, scores(more));
        List<MRGSScore> next = await(more::get);
        assertEquals(1, next.size());
        assertEquals("p-bob", next.get(0).getPlayer().getUserId());
        assertEquals(3, next.get(0).getRank());
    }

    // The player's avatar is loaded from its image and saved to the auth folder.
    @Test
    public void avatarIsSavedToFile() throws Exception {
        // An 8x8 PNG written to the cache directory serves as the player's icon through a file
        // URI.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GamesSignInClient.signInPlayer(new Player("p-pic", "Pic", Uri.fromFile(image), null));

        AtomicReference<String> path = new AtomicReference<>();
        // The requested size of 8x8 matches the source image; success hands back the saved file's
        // path.
        new BitmapStorage().saveAvatarToFile(games, 8, 8, new BitmapStorage.BitmapStorageCallback() {
            @Override
            public void onSuccess(String s) {
                path.set(s);
            }

            @Override
            public void onError(MRGSError error) {
                path.set("error: " + error.getErrorText());
            }
        });

        String saved = await(path::get);
        assertTrue(saved, saved.endsWith("avatar.png"));
        // A non-empty file at that path shows the image was actually written.
        assertTrue(new File(saved).length() > 0);
    }

    private static List<MRGSAchievements.MRGSAchievement> achievements(MRGSAchievements achievements) throws Exception {
        AtomicReference<List<MRGSAchievements.MRGSAchievement>> list = new AtomicReference<>();
        // An error leaves the list empty, so await has nothing to return.
        achievements.getList(true, new MRGSAchievements.MRGSAchievementListCallback() {
            @Override
            public void onSuccess(List<MRGSAchievements.MRGSAchievement> achievements) {
                list.set(achievements);
            }

            @Override
            public void onError(MRGSError error) {
            }
        });
        return await(list::get);
    }

    private static MRGSAchievements.MRGSAchievementCallback achievementCallback(AtomicReference<String> done) {
        return new MRGSAchievements.MRGSAchievementCallback() {
            @Override
            public void onSuccess(String achievementId) {
                done.set(achievementId);
            }

            @Override
            public void onError(String achievementId, MRGSError error) {
                // The error text, prefixed, replaces the id, so an assertion expecting the id
                // shows why it failed.
                done.set("error: " + error.getErrorText());
            }
        };
    }

    private static MRGSLeaderBoards.MRGSGetScoreListCallback scores(AtomicReference<List<MRGSScore>> result) {
        return new MRGSLeaderBoards.MRGSGetScoreListCallback() {
            @Override
            public void onSuccess(List<MRGSScore> scores) {
                result.set(scores);
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
            }
        };
    }

    /**
     * The test supplies one reference for each outcome and reads whichever the scenario expects.
     */
    private static MRGSLoginCallback login(AtomicReference<MRGSCredentials> ok, AtomicReference<MRGSError> error) {
        return new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                ok.set(credentials);
            }

            @Override
            public void onError(MRGSError e) {
                error.set(e);
            }
        };
    }
}
