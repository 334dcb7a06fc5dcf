/*
 * Drives the game center through the calls a game makes: opening the screen from a game activity,
 * its cards and click-through, new-content notification, Facebook login and logout, and the about
 * dialog. Each test starts the SDK and a game activity in setUp, and tearDown destroys whichever
 * of the game and the game center screen are still alive. Asynchronous work is polled for: await
 * runs the main looper and re-reads a supplier, and awaitAction waits for an analytics action that
 * matches a predicate.
 */
package games.my.mrgs.gc;

import static games.my.mrgs.advertising.AdsTestSupport.awaitAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.AdsTestSupport;
import games.my.mrgs.gc.auth.FacebookAuthDialog;
import games.my.mrgs.gc.data.StorageManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * The game center's jobs, through the calls a game makes, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCenterJobsTest {
    /**
     * The game's own activity, built before each test and used as the caller of open().
     */
    private ActivityController<Activity> game;
    /**
     * Stays null in tests that never open the screen, which is why tearDown checks it.
     */
    private ActivityController<GCActivity> screen;

    @Before
    public void setUp() {
        AdsTestSupport.start();
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        // The screen, started from the game, is torn down first; the isDestroyed checks skip a
        // controller a test has already destroyed.
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        if (!game.get().isDestroyed()) game.pause().stop().destroy();
    }

    /** Waits while the main looper runs its frames, so the lists lay out and bind. */
    private static <T> T await(Supplier<T> value) throws Exception {
        // up to two minutes, for a busy machine (the SDK's own requests time out after 10 s and retry after 3, 6 and 9 s)
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; ) {
            // Each pass advances the main looper by 20 ms so posted callbacks, layout and binding
            // run on this thread, then re-reads the value; null means not ready, and the real
            // sleep gives the SDK's worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Robolectric only records the intent open() asks for, so the test checks that it targets
     * GCActivity, builds that activity from it, and keeps the controller in screen for tearDown.
     */
    private GCActivity openScreen() {
        MRGSGameCenter.getInstance().open(game.get());
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(GCActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(GCActivity.class, intent).setup();
        return screen.get();
    }

    private static File gcDir() {
        return new File(MRGService.getAppContext().getCacheDir(), "GameCenter");
    }

    // The screen opens with the game center's cards; the show events go out, the cards load their
    // avatars and images, and a click on a card sends the click and opens the game's page.
    @Test
    public void screenShowsTheCardsAndOpensAGame() throws Exception {
        GCActivity activity = openScreen();
        // Ids 301 and 8101 come from the backend's game center data and are the same ids used in
        // the cache file names checked below.
        awaitAction("iuas_show_gamecenter", d -> d.optString("gamecenter_id").equals("301"));
        awaitAction("iuas_begin_campaign", d -> d.optString("campaign_id").equals("8101"));
        awaitAction("iuas_show_campaign", d -> d.optString("campaign_id").equals("8101"));

        RecyclerView slider = activity.findViewById(R.id.slider_view);
        RecyclerView avatars = activity.findViewById(R.id.avatar_view);
        // The first card counts as ready only once it is bound and visible; until then the
        // supplier returns null and await keeps polling.
        RecyclerView.ViewHolder card = await(() -> {
            RecyclerView.ViewHolder holder = slider.findViewHolderForAdapterPosition(0);
            return holder != null && holder.itemView.getVisibility() == View.VISIBLE ? holder : null;
        });
        assertEquals(2, avatars.getAdapter().getItemCount());
        assertEquals("Knights", ((TextView) card.itemView.findViewById(R.id.game_title)).getText().toString());
        // The card's icon and image are cached under the campaign id, and the bonus icon under the
        // game center id, all inside the GameCenter cache directory.
        assertTrue(new File(gcDir(), "8101/icon").isFile());
        assertTrue(new File(gcDir(), "8101/image").isFile());
        assertTrue(new File(gcDir(), "bonus_icon_301").isFile());

        card.itemView.performClick();
        // The predicate accepts only an event that carries oldOpenUdid, and its campaign id must
        // be that of the clicked card.
        assertEquals("8101", awaitAction("iuas_click_campaign", d -> d.has("oldOpenUdid")).getString("campaign_id"));
        // The game's page opens as an ACTION_VIEW intent whose data holds the game's package name.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().contains("games.example.knights"));
    }

    // New content found at an activity start reaches the game's delegate.
    @Test
    public void newContentReachesTheDelegate() throws Exception {
        // Content found before the delegate was set reaches it at once; the game's start loads the game center once,
        // and that load is over before the content is dropped.
        AtomicInteger calls = new AtomicInteger();
        // Setting the delegate after content was found calls it at once, so the counter is zeroed
        // only after the startup load is seen to finish; from then on it counts only calls caused
        // by the next load.
        MRGSGameCenter.getInstance().setNewContentDelegate(calls::incrementAndGet);
        await(() -> MRGSGameCenter.getInstance().getDataProvider().getData().isPresent() ? true : null);
        calls.set(0);
        // Dropping the loaded data makes the next activity start load again and find the content
        // new.
        MRGSGameCenter.getInstance().getDataProvider().invalidate();

        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        await(() -> calls.get() > 0 ? true : null);
        next.pause().stop().destroy();
        // Exactly one call: one activity start leads to a single load and a single notification.
        assertEquals(1, calls.get());
    }

    // The login button signs in with Facebook by the dialog's redirect; the token goes with the next
    // request and is kept; the logout dialog clears it.
    @Test
    public void facebookLoginAndLogout() throws Exception {
        // With no stored credentials the same button starts the login, and the token set below is
        // the only one.
        MRGSGameCenter.getInstance().getCredentials().reset();
        GCActivity activity = openScreen();
        View button = activity.findViewById(R.id.logout_button);
        button.performClick();

        FacebookAuthDialog dialog = (FacebookAuthDialog) ShadowDialog.getLatestDialog();
        // The dialog's web view is read from its private field, since the dialog does not expose
        // it.
        WebView web = ReflectionHelpers.getField(dialog, "mWebView");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.facebook.com/v3.0/dialog/oauth"));
        // Calling onPageStarted with a redirect whose fragment carries access_token and expires_in
        // acts as the end of the login; the dialog takes the token from that URL.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://gamecenter.example/login.php#access_token=fb-token-1&expires_in=3600", null);

        // The next game center request carries the token, with "facebook" as the social type.
        JSONObject request = awaitAction("iuas_get_gamecenter", d -> d.optString("socialAccessToken").equals("fb-token-1"));
        assertEquals("facebook", request.getString("social"));
        // The token is kept (encrypted) for the next start.
        StorageManager storage = ReflectionHelpers.getField(MRGSGameCenter.getInstance().getCredentials(), "storageManager");
        // A new credentials object over the same storage manager reads the token back, so it was
        // written to storage and not only held in memory.
        assertEquals("fb-token-1", new MRGSGameCenter.GameCenterCredentials(storage).getToken());

        // With credentials present, the same button now opens the logout dialog; accepting it
        // clears the credentials in memory and deletes cred.data.
        button.performClick();
        Dialog logout = ShadowDialog.getLatestDialog();
        logout.findViewById(R.id.accept).performClick();
        assertFalse(MRGSGameCenter.getInstance().getCredentials().hasAny());
        assertFalse(new File(storage.getGCDir(), "cred.data").exists());
    }

    // The info button opens the about dialog, and its button closes it.
    @Test
    public void aboutDialogOpensAndCloses() throws Exception {
        GCActivity activity = openScreen();
        activity.findViewById(R.id.info_button).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.findViewById(R.id.close_button).performClick();
        assertFalse(about.isShowing());
    }
}
