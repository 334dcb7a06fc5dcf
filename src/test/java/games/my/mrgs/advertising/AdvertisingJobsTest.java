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
import android.os.Looper;

import androidx.annotation.NonNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.backend.AdvertisingApi;

/**
 * The cross-promo adverts' jobs (issue 11), through the calls a game makes, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingJobsTest {
    private ActivityController<Activity> game;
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
        AdsTestSupport.start();
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        AdvertisingApi.answerCampaign("static");
        if (!game.get().isDestroyed()) game.pause().stop().destroy();
    }

    private MRGSAdvert load(String campaign, boolean onlyVideo) throws Exception {
        AdvertisingApi.answerCampaign(campaign);
        MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        advert.setListener(listener);
        advert.loadContent(onlyVideo);
        await(() -> events.isEmpty() ? null : events.get(0));
        return advert;
    }

    // Jobs A1 and A2: the factory's adverts; a static campaign is asked for and its image is loaded, checked and cached.
    @Test
    public void staticAdvertLoadsAndCachesItsImage() throws Exception {
        assertNotNull(MRGSAdvertisingFactory.getMRGSAdvertising());
        MRGSAdvert advert = load("static", false);

        assertEquals("loaded", events.get(0));
        assertTrue(advert.canShowContent());
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "piligrim/7101/banner_800.png");
        assertTrue(image.isFile());
        // The check carried the advert's index and its flags.
        assertEquals(1, awaitAction("iuas_check_campaign", d -> !d.has("roller_supported")).getInt("md5_header"));
    }
}
