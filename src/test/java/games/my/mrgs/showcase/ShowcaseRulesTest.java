/*
 * Checks a rule of CampaignLoader that scrolling cancellation relies on. While a video download
 * for a campaign is running, another loadVideo for the same campaign returns null, and after that
 * task is cancelled a new task can be started. The campaign is built from raw JSON and the
 * loader's listener ignores its callbacks, so only the returned tasks are checked.
 */
package games.my.mrgs.showcase;

import static games.my.mrgs.showcase.ShowcaseTestSupport.await;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignLoader;
import games.my.mrgs.showcase.internal.data.FileLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The rules that the showcase's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseRulesTest {

    // The screen cancels far-off video downloads while the list scrolls: a cancelled video must be loadable again.
    @Test
    public void aCancelledVideoDownloadCanBeStartedAgain() throws Exception {
        // Starts the SDK so that its app context, which gives the cache directory, is set.
        ShowcaseTestSupport.start();
        Campaign campaign = new Campaign(new JSONObject()
                .put("id", "9103").put("recipient_id", 2003).put("link", "https://play.google.com/store/apps/details?id=games.example.racer")
                .put("creative_file", "showcase/files/racer.png").put("creative_file_hash", "0")
                .put("creative_video_file", "showcase/files/racer.mp4"));
        CampaignLoader loader = new CampaignLoader(new CampaignLoader.CampaignLoaderListener() {
            @Override
            public void onContentLoaded(@NonNull String campaignId) {
            }

            @Override
            public void onContentLoadingFailed(@NonNull String campaignId, @NonNull FileLoader.LoadingStatus status) {
            }
        });
        File cache = new File(MRGService.getAppContext().getCacheDir(), "showcase");

        FileLoader.LoadingTask first = loader.loadVideo(campaign, cache);
        assertNotNull(first);
        // A second request while the first download runs gives null rather than a second task.
        assertNull(loader.loadVideo(campaign, cache));
        first.cancel(false);

        // loadVideo is polled until it yields a task again, and assertNotSame shows the result is
        // a new task, not the cancelled first one.
        FileLoader.LoadingTask second = await(() -> loader.loadVideo(campaign, cache));
        assertNotSame(first, second);
    }
}
