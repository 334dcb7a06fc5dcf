/*
 * Checks the share flow end to end under Robolectric. A file written to the app's cache is passed
 * to MRGSShareActivityProxy.share, which starts the proxy activity. The test builds that activity
 * from the captured intent and reads the chooser it starts for a result. It then checks that the
 * wrapped ACTION_SEND carries a content URI from the app's file provider, and that RESULT_OK fed
 * back to the proxy reaches the callback as SHARED.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void sharedFileGoesThroughTheFileProviderAndTheResultReachesTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "screenshot.png");
        // A small real file is written first so the path added to the options points at an
        // existing file in the cache directory.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        MRGSShareOptions options = new MRGSShareOptions.Builder().setTitle("Share").addFile(file.getPath()).build();
        // AtomicReference lets the callback lambda store the result, since a captured local must
        // be effectively final.
        AtomicReference<MRGSShareResult> result = new AtomicReference<>();

        MRGSShareActivityProxy.share(app, options, (shareResult, error) -> result.set(shareResult));

        // Robolectric records the intent share started, and the proxy is created from it so
        // onCreate sees the same extras.
        Intent proxyIntent = shadowOf(app).getNextStartedActivity();
        MRGSShareActivityProxy proxy = Robolectric.buildActivity(MRGSShareActivityProxy.class, proxyIntent).create().get();
        // The chooser wraps the real send intent in EXTRA_INTENT, so the send intent and its
        // stream URI are read one level down.
        Intent chooser = shadowOf(proxy).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is a content URI whose authority is the package name plus .mrgsfileprovider,
        // not a file URI for the cache path.
        assertEquals(app.getPackageName() + ".mrgsfileprovider", stream.getAuthority());

        // Result is read right after this call with no idling, so the callback is expected to run
        // during receiveResult.
        shadowOf(proxy).receiveResult(chooser, Activity.RESULT_OK, null);

        assertNotNull(result.get());
        assertEquals(MRGSShareResult.Status.SHARED, result.get().getStatus());
    }
}
