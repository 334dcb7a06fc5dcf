/*
 * Drives the cross-promo adverts end to end against the local backend: each test picks the
 * campaign AdvertisingApi answers with, loads an advert from MRGSAdvertisingFactory, and works its
 * screen inside a Robolectric activity. The listener records each callback as a string in events,
 * and load waits for the first one, so events.get(0) is either loaded or error. Results are
 * checked through the requests the backend recorded, the cache directory and the activities
 * started. tearDown puts the static campaign back and destroys the game activity so the next test
 * starts clean.
 */
package games.my.mrgs.advertising;

import static games.my.mrgs.advertising.AdsTestSupport.await;
import static games.my.mrgs.advertising.AdsTestSupport.awaitAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import games.my.mrgs.advertising.internal.AdTrackingLinkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.backend.AdvertisingApi;
import stub.backend.BackendServer;

/**
 * The cross-promo adverts' jobs, through the calls a game makes, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingJobsTest {
    /**
     * The shared server from AdsTestSupport; its requests span all tests in the JVM, which is why
     * lookups also match on campaign_id.
     */
    private BackendServer server;
    private ActivityController<Activity> game;
    /**
     * A copy-on-write list lets the test thread iterate it while callbacks append to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final MRGSAdvert.MRGSAdvertListener listener = new MRGSAdvert.MRGSAdvertListener() {
        @Override
        public void onAdvertisingLoaded(@NonNull MRGSAdvert advert) {
            events.add("loaded");
        }

        @Override
        public void onAdvertisingLoadingError(@NonNull MRGSAdvert advert) {
            events.add("error");
        }

        @Override
        public void onAdvertisingFinished(@NonNull MRGSAdvert advert, boolean skipped, boolean uncompleted) {
            events.add("finished skipped=" + skipped + " uncompleted=" + uncompleted);
        }
    };

    @Before
    public void setUp() {
        server = AdsTestSupport.start();
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        // Resets the backend's campaign to static, so a test that chose another one does not pass
        // it on to the next.
        AdvertisingApi.answerCampaign("static");
        // A test may already have destroyed the activity, as the tracking-link test does, so it is
        // only torn down if still alive.
        if (!game.get().isDestroyed()) game.pause().stop().destroy();
    }

    /**
     * Sets the campaign before creating the advert, so the advert's check request gets that
     * campaign. It returns as soon as any callback arrived.
     */
    private MRGSAdvert load(String campaign, boolean onlyVideo) throws Exception {
        AdvertisingApi.answerCampaign(campaign);
        MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        advert.setListener(listener);
        advert.loadContent(onlyVideo);
        // Waiting on the first event covers both loaded and error, so a failed load does not run
        // into the two-minute timeout.
        await(() -> events.isEmpty() ? null : events.get(0));
        return advert;
    }

    // The factory's adverts; a static campaign is asked for and its image is loaded, checked and cached.
    @Test
    public void staticAdvertLoadsAndCachesItsImage() throws Exception {
        assertNotNull(MRGSAdvertisingFactory.getMRGSAdvertising());
        MRGSAdvert advert = load("static", false);

        assertEquals("loaded", events.get(0));
        assertTrue(advert.canShowContent());
        // The image is cached under the folder of campaign 7101, the id the static answer uses.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "piligrim/7101/banner_800.png");
        assertTrue(image.isFile());
        // The check carried the advert's index and its flags.
        assertEquals(1, awaitAction("iuas_check_campaign", d -> !d.has("roller_supported")).getInt("md5_header"));
    }

    /** The advert's screen that the controller put on the activity's fragment manager, once its view is there. */
    private static DialogFragment screen(Activity activity, String tag) throws Exception {
        return await(() -> {
            // Null until the fragment exists and has built its view, so await keeps polling while
            // the dialog is created.
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null ? f : null;
        });
    }

    /** The window gets focus: the screens set their buttons up then. */
    private static void focus(View view) {
        // dispatchOnWindowFocusChange is not public, so reflection is used to tell the screen its
        // window gained focus.
        ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnWindowFocusChange",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    private String finished() throws Exception {
        return await(() -> {
            // Searches every event for the first finished one, so the earlier loaded entry does
            // not hide it.
            for (String e : events) if (e.startsWith("finished")) return e;
            return null;
        });
    }

    // Static: the image is shown and its show event sent; a click sends the click and opens the
    // store; closing reaches the game's listener.
    @Test
    public void staticAdvertShowsClicksAndCloses() throws Exception {
        MRGSAdvert advert = load("static", false);
        advert.showContent("payload-7");

        DialogFragment screen = screen(game.get(), "StaticAdsController");
        // Matched on campaign 7101 because the shared server also holds show events from other
        // tests; the payload handed to showContent comes back here.
        assertEquals("payload-7", awaitAction("iuas_show_campaign", d -> d.optString("campaign_id").equals("7101")).getString("payload"));
        focus(screen.getView());
        screen.getView().findViewById(R.id.image_container).performClick();
        assertEquals("7101", awaitAction("iuas_click_campaign", d -> d.optString("campaign_id").equals("7101")).getString("campaign_id"));
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is read once.
        Intent store = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("games.example.rocket"));

        // Back on the dialog is the close path; this finish carries neither skipped nor
        // uncompleted.
        screen.getDialog().onBackPressed();
        assertEquals("finished skipped=false uncompleted=false", finished());
        // A shown campaign needs a new load.
        assertFalse(advert.canShowContent());
    }

    // Video: a video campaign with its companion image; start, mute, click, the quartiles and the end
    // reach the tracking links; the show event carries how far it was watched.
    @Test
    public void videoAdvertPlaysAndSendsItsTrackingLinks() throws Exception {
        MRGSAdvert advert = load("video", true);
        assertEquals("loaded", events.get(0));
        // The check for a video-only load is found by forcevideo 1, and it reports html5Supported
        // as 1.
        assertEquals(1, awaitAction("iuas_check_campaign", d -> d.optInt("forcevideo") == 1).getInt("html5Supported"));
        advert.showContent(null);

        DialogFragment screen = screen(game.get(), "VideoAdsController");
        VideoView video = screen.getView().findViewById(R.id.video);
        String path = shadowOf(video).getVideoPath();
        assertTrue(path.endsWith("7102/trailer.mp4"));
        // ShadowMediaPlayer needs media info for the path; a duration of 8000 ms with no
        // preparation delay gives the eight seconds the show event later reports as 8.000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(8000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // The VideoView's own prepared listener is fired by hand with the prepared player, since
        // Robolectric plays no video.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        screen.getView().findViewById(R.id.mute_button).performClick();
        // A touch down on the video counts as a click: it opens the store page for
        // games.example.racer and sends the click event.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(shadowOf(game.get()).getNextStartedActivity().getDataString().contains("games.example.racer"));
        assertEquals("7102", awaitAction("iuas_click_campaign", d -> d.optString("campaign_id").equals("7102")).getString("campaign_id"));
        // Closing waits for the skip time.
        screen.getDialog().onBackPressed();
        // Only the loaded event is there: back before the video ended did not finish the advert.
        assertTrue(events.size() == 1);

        // With the video completed, the next back closes the screen, and with the 8000 ms duration
        // the show event reports watched_till as 8.000.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        screen.getDialog().onBackPressed();
        assertEquals("finished skipped=false uncompleted=false", finished());
        assertEquals("8.000", awaitAction("iuas_show_campaign", d -> d.optString("campaign_id").equals("7102")).getString("watched_till"));
        // Each link's request is awaited on its own, so the test passes whatever order they reach
        // the server in.
        for (String link : new String[]{"start", "mute", "click", "first_quartile", "midpoint", "third_quartile", "complete"}) {
            await(() -> AdsTestSupport.count("advertising/track/" + link) > 0 ? link : null);
        }
    }

    // Playable: the zip is loaded and unpacked; its page runs in the playable activity, the ad's
    // own link sends the click, the show event follows its timer, and the close button waits for the skip time.
    @Test
    public void playableAdvertRunsItsPage() throws Exception {
        // By the time load returns, the zip has been unpacked into piligrim/7103 in the cache.
        MRGSAdvert advert = load("playable", false);
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "piligrim/7103/index.html");
        assertTrue(cached.isFile());
        advert.showContent("payload-p");

        // Showing a playable starts PlayableAdsActivity rather than a dialog on the game; the test
        // builds that activity from the started intent, since Robolectric does not launch it.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        ActivityController<games.my.mrgs.advertising.internal.PlayableAdsActivity> host =
                Robolectric.buildActivity(games.my.mrgs.advertising.internal.PlayableAdsActivity.class, intent).setup();
        DialogFragment screen = screen(host.get(), "PlayableAdsFragment");
        WebView page = screen.getView().findViewById(R.id.webview);
        assertEquals("file://" + cached.getAbsolutePath(), shadowOf(page).getLastLoadedUrl());
        // onPageFinished is called by hand, since Robolectric's WebView loads no page.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());

        // Takes the page's mraid JavaScript interface from the shadow and calls its open method by
        // reflection, as the ad's own script would.
        Object mraid = shadowOf(page).getJavascriptInterface("mraid");
        ReflectionHelpers.callInstanceMethod(mraid, "open",
                ReflectionHelpers.ClassParameter.from(String.class, "https://play.google.com/store/apps/details?id=games.example.puzzle"));
        assertEquals("7103", awaitAction("iuas_click_campaign", d -> d.optString("campaign_id").equals("7103")).getString("campaign_id"));
        assertTrue(shadowOf(host.get()).getNextStartedActivity().getDataString().contains("games.example.puzzle"));

        screen.getDialog().onBackPressed();
        // The first back does nothing yet: no finished event, since the skip time has not passed.
        assertEquals(0, events.stream().filter(e -> e.startsWith("finished")).count());
        // Moving the main looper's clock on four seconds runs the show-event timer and lets the
        // skip time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("payload-p", awaitAction("iuas_show_campaign", d -> d.optString("campaign_id").equals("7103")).getString("payload"));
        screen.getDialog().onBackPressed();
        assertEquals("finished skipped=false uncompleted=false", finished());
        // Closing the playable finishes its host activity; the test then destroys it itself.
        assertTrue(host.get().isFinishing());
        host.pause().stop().destroy();
    }

    // A tracking link that keeps failing is tried again on each pass and dropped after ten failures,
    // with a tracker event.
    @Test
    public void failingTrackingLinkIsDroppedAfterTenFailures() throws Exception {
        String link = "https://" + server.host() + "/advertising/track/broken";
        AdTrackingLinkManager links = AdTrackingLinkManager.getInstance();
        links.addLinks(RuntimeEnvironment.getApplication(), Collections.singletonList(link));
        // Round i runs the executor until the server has recorded i requests to the link, so each
        // pass is seen to send before the next round starts; eleven rounds lead to the drop.
        for (int i = 1; i <= 11; i++) {
            final int tries = i;
            await(() -> {
                // Checked before running the executor, so no further passes are started once the
                // request for this round is recorded; until then each poll starts one more pass.
                if (AdsTestSupport.count("track/broken") >= tries) return true;
                links.runExecutor(RuntimeEnvironment.getApplication());
                return null;
            });
        }
        // The pass that sent the eleventh ends with the link dropped: it saves no link (the passes before kept it).
        await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("(LinkManager) save links: 0")) ? true : null);
        // Exactly eleven requests: once dropped, the link was not sent again.
        assertEquals(11, AdsTestSupport.count("track/broken"));
        // The tracker sends its events when the game goes to the background.
        game.pause().stop().destroy();
        // The tracker's error event is found by its name in a request body, whatever path it was
        // sent to.
        await(() -> AdsTestSupport.requestContaining("advertising_tracking_error"));
    }

    // Error paths: a check without a campaign reaches the listener as a loading error, and a show with nothing
    // loaded ends at once as uncompleted.
    @Test
    public void noCampaignIsALoadingErrorAndCannotShow() throws Exception {
        MRGSAdvert advert = load("none", false);
        assertEquals("error", events.get(0));
        assertFalse(advert.canShowContent());

        advert.showContent(null);
        // showContent with nothing loaded reports finished with uncompleted true and no screen.
        assertEquals("finished skipped=false uncompleted=true", finished());
        assertEquals(null, game.get().getFragmentManager().findFragmentByTag("StaticAdsController"));
    }

    // A playable's zip may list a file in a folder without listing the folder: the folder is made.
    @Test
    public void playableZipWithoutFolderEntriesUnpacks() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "zipped");
        File zip = new File(dir, "page.zip");
        dir.mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/app.js"));
            out.write("start();".getBytes());
            out.closeEntry();
        }
        // ZipExtractor is reached by reflection through its class name; unpackZip takes the target
        // folder's path and the zip, and returns whether it unpacked.
        boolean unpacked = ReflectionHelpers.callStaticMethod(Class.forName("games.my.mrgs.advertising.internal.ZipExtractor"), "unpackZip",
                ReflectionHelpers.ClassParameter.from(String.class, dir.getAbsolutePath()),
                ReflectionHelpers.ClassParameter.from(File.class, zip));
        assertTrue(unpacked);
        // The file inside assets/ shows that the folder was created from the file's own path.
        assertTrue(new File(dir, "assets/app.js").isFile());
    }
}
