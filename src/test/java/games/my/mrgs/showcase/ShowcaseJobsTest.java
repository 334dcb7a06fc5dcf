/*
 * Runs the showcase module's jobs end to end through its public calls, against roller answers
 * chosen with ShowcaseApi and served by the local backend. Tests run in name order because the SDK
 * and its loaded roller persist across the JVM. The app-start test ("app…") therefore comes first
 * and sees the initial background load, and the clearing test ("when…") empties the roller last.
 * Each test starts the SDK through ShowcaseTestSupport and opens the screen with open, which calls
 * showContent and builds the ShowcaseActivity it started. It then waits on loads or sent actions
 * with await and awaitAction.
 */
package games.my.mrgs.showcase;

import static games.my.mrgs.showcase.ShowcaseTestSupport.await;
import static games.my.mrgs.showcase.ShowcaseTestSupport.awaitAction;
import static games.my.mrgs.showcase.ShowcaseTestSupport.gameActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.data.CampaignAdapter;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;
import games.my.mrgs.showcase.internal.ui.view.HorizontalSpacingDecoration;
import games.my.mrgs.showcase.internal.ui.view.SimpleSpacingDecoration;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stub.backend.ShowcaseApi;

/**
 * The showcase's jobs, through the calls a game makes, against the stand-in backend. The SDK
 * starts once per JVM, so the app start's background load is checked first and the clearing last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShowcaseJobsTest {

    @Before
    public void setUp() {
        ShowcaseTestSupport.start();
        // Every test begins with the normal three-campaign "roller" answer.
        ShowcaseApi.answerRoller("roller");
    }

    @After
    public void tearDown() {
        // The answer is restored after each test too, since the dialog test switches it to "empty"
        // and "none" and must not leak that into later tests.
        ShowcaseApi.answerRoller("roller");
    }

    // The app start loads the roller in the background and preloads its first images; a listener
    // set later still hears of the new campaigns.
    @Test
    public void appStartPreloadsTheRollerAndTellsOfNewContentLater() throws Exception {
        // Building the game's first activity is the app start that triggers the background roller
        // load. The check-campaign action is then awaited with roller_supported set to 1.
        gameActivity();
        awaitAction("iuas_check_campaign", d -> d.optInt("roller_supported") == 1);
        // canShowContent turns true only once the roller and its preloaded images are in.
        await(() -> MRGSShowcase.getInstance().canShowContent() ? true : null);

        List<Integer> counts = new CopyOnWriteArrayList<>();
        MRGSShowcase.getInstance().setNewContentListener(counts::add);
        // The listener is set after the load and is not awaited, so it must have been called
        // during setNewContentListener with the count of new campaigns. That count is 3 for the
        // "roller" answer, and List.of(3) also proves it was called exactly once.
        assertEquals(List.of(3), counts);
    }

    // The remote config's title image is downloaded and shown in the showcase's header.
    @Test
    public void headerShowsTheTitleImageOfTheRemoteConfig() throws Exception {
        // The title image named by the remote config is cached under showcase/0/logo_title. The
        // test waits for a non-empty file so the header finds it when the screen opens.
        File title = new File(MRGService.getAppContext().getCacheDir(), "showcase/0/logo_title");
        await(() -> title.length() > 0 ? true : null);

        ActivityController<ShowcaseActivity> showcase = open(gameActivity());
        Activity screen = showcase.get();
        // With the custom image present, the image view is shown and the text title is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logo_image_custom).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.logo_text_title).getVisibility());
        // Every opened screen is driven through pause, stop and destroy so it doesn't stay alive
        // into later steps or tests.
        showcase.pause().stop().destroy();
    }

    // The screen shows the roller, sends its show events, switches list and grid, opens a banner's
    // link with its click event, and tells the game when it closes.
    @Test
    public void showContentShowsTheRollerSendsItsEventsAndTellsOfTheClose() throws Exception {
        AtomicInteger finished = new AtomicInteger();
        // The show listener counts closes. It is checked as 1 after the close click and again
        // after destroy, which proves the close is reported only once.
        MRGSShowcase.getInstance().setShowListener(finished::incrementAndGet);
        ActivityController<ShowcaseActivity> showcase = open(gameActivity());
        RecyclerView list = showcase.get().findViewById(R.id.recycler_view);
        // The adapter becomes a CampaignAdapter only once the roller is listed, and its three
        // items match the three campaigns of the "roller" answer.
        await(() -> list.getAdapter() instanceof CampaignAdapter ? true : null);
        assertEquals(3, list.getAdapter().getItemCount());
        // Show events carry roller_id 501, and each campaign's show event also carries its
        // campaign_id, here 9101 for the first one.
        awaitAction("iuas_show_roller", d -> "501".equals(d.optString("roller_id")));
        awaitAction("iuas_show_campaign", d -> "9101".equals(d.optString("campaign_id")) && "501".equals(d.optString("roller_id")));

        View toggle = showcase.get().findViewById(R.id.toggle_mode_button);
        // The toggle switches from the starting list layout (HorizontalSpacingDecoration) to the
        // grid (SimpleSpacingDecoration), and a second click brings the list back.
        toggle.performClick();
        assertTrue(list.getItemDecorationAt(0) instanceof SimpleSpacingDecoration);
        toggle.performClick();
        assertTrue(list.getItemDecorationAt(0) instanceof HorizontalSpacingDecoration);

        // The list is measured and laid out by hand at 1280 by 600 so that view holders exist.
        // Adapter position 1 is the second campaign, whose click event carries 9102.
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 600);
        RecyclerView.ViewHolder banner = await(() -> list.findViewHolderForAdapterPosition(1));
        banner.itemView.performClick();
        awaitAction("iuas_click_campaign", d -> "9102".equals(d.optString("campaign_id")));
        // The link is started from the SDK's app context rather than from the game activity, so it
        // is read through nextStartedBySdk instead of the game's shadow.
        Intent link = ShowcaseTestSupport.nextStartedBySdk();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=games.example.farm", link.getDataString());

        showcase.get().findViewById(R.id.close_button).performClick();
        // Close reports exactly once to the show listener and finishes the screen.
        assertEquals(1, finished.get());
        assertTrue(showcase.get().isFinishing());
        showcase.pause().stop().destroy();
        assertEquals(1, finished.get());
    }

    // An empty roller shows the "empty" dialog whose OK closes the screen; a failed load shows the
    // error dialog whose retry loads again.
    @Test
    public void showContentWithAnEmptyOrFailedRollerShowsItsDialog() throws Exception {
        AtomicInteger finished = new AtomicInteger();
        MRGSShowcase.getInstance().setShowListener(finished::incrementAndGet);

        // The "empty" answer gives a roller with no campaigns, which brings up the empty dialog.
        ShowcaseApi.answerRoller("empty");
        ActivityController<ShowcaseActivity> showcase = open(gameActivity());
        // Dialogs are told apart by their message text, so the empty and the error dialog can't be
        // confused.
        AlertDialog empty = (AlertDialog) await(() -> shownDialog(R.string.mrgs_showcase_collections_empty_desc));
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the click, the listener call and the
        // finish, run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished.get());
        assertTrue(showcase.get().isFinishing());
        showcase.pause().stop().destroy();

        // The "none" answer makes the roller load fail, which brings up the error dialog.
        ShowcaseApi.answerRoller("none");
        showcase = open(gameActivity());
        AlertDialog failed = (AlertDialog) await(() -> shownDialog(R.string.mrgs_showcase_collections_error_desc));
        // The answer is set back to "roller" before retry is pressed, so the reload succeeds: the
        // list fills and the screen stays open.
        ShowcaseApi.answerRoller("roller");
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = showcase.get().findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() instanceof CampaignAdapter ? true : null);
        assertFalse(showcase.get().isFinishing());
        showcase.pause().stop().destroy();
    }

    // ClearLoadedData drops the roller and its files; clearCache drops the files of a loaded roller, so
    // that it can't be shown until they are loaded again.
    @Test
    public void whenClearedTheFilesAndTheRollerAreGone() throws Exception {
        ActivityController<ShowcaseActivity> showcase = open(gameActivity());
        // The test waits for a listed roller before clearing, so there is loaded data to drop.
        awaitLoaded(showcase);
        MRGSShowcase.getInstance().clearLoadedData();
        // canShowContent is false at once, with no wait, after clearLoadedData.
        assertFalse(MRGSShowcase.getInstance().canShowContent());
        showcase.pause().stop().destroy();

        // A second screen loads the roller again, so that clearCache is tried on a loaded roller.
        showcase = open(gameActivity());
        awaitLoaded(showcase);
        MRGSShowcase.getInstance().clearCache();
        assertFalse(MRGSShowcase.getInstance().canShowContent());
        showcase.pause().stop().destroy();
    }

    /**
     * The screen lists the roller once its preloaded files are in, and then it can be shown. (canShowContent is not
     * polled while the screen loads its own images: it drops the roller's files whenever one is missing.)
     */
    private static void awaitLoaded(ActivityController<ShowcaseActivity> showcase) throws Exception {
        RecyclerView list = showcase.get().findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() instanceof CampaignAdapter ? true : null);
        assertTrue(MRGSShowcase.getInstance().canShowContent());
    }

    /** showContent from the game's screen, and the showcase screen it starts. */
    private static ActivityController<ShowcaseActivity> open(Activity game) {
        MRGSShowcase.getInstance().showContent();
        // showContent starts the screen from the game activity, whose shadow records the intent. A
        // null intent means nothing was started.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ShowcaseActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the new activity through create, start and resume with the recorded intent.
        return Robolectric.buildActivity(ShowcaseActivity.class, intent).setup();
    }

    /**
     * Returns the latest dialog only if it is showing and its message equals the given string
     * resource. Otherwise it returns null so that await keeps polling. A dialog without an
     * android.R.id.message view never matches.
     */
    private static Dialog shownDialog(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView text = dialog.findViewById(android.R.id.message);
        return text != null && text.getText().toString().equals(dialog.getContext().getString(message)) ? dialog : null;
    }
}
