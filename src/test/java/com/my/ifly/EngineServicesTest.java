/*
 * Checks two engine services through their static entry points under Robolectric. Event calls on
 * FBEventsProxy reach the test's RecordingEventsProxy only after Init has run. ServiceLoader
 * yields DummyObbDownloader as the IObbDownloader, and its Init runs the given callback. The first
 * test reads the recording proxy's static call list in order.
 */
package com.my.ifly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.my.ifly.appservicesdummy.DummyObbDownloader;
import com.my.ifly.appservicesinterfaces.IObbDownloader;
import com.my.ifly.appservicesinterfaces.ObbDownloaderSettings;
import com.my.ifly.fbevents.FBEventsProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/** The engine services a game's native layer calls: the Facebook events proxy and the OBB downloader. */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
    @Test
    public void facebookEventsReachThePreferredProxy() {
        // Before Init the calls are dropped.
        FBEventsProxy.LogPurchase(1.0, "USD");
        // The call list is static and never cleared, so this check also relies on no earlier Init
        // in the same run having routed calls to the proxy.
        assertTrue(RecordingEventsProxy.calls.isEmpty());

        FBEventsProxy.Init(RuntimeEnvironment.getApplication());
        Bundle bundle = FBEventsProxy.GetBundle();
        bundle.putString("level", "3");
        FBEventsProxy.LogEvent("level_up", bundle);
        FBEventsProxy.LogEventWithValue("score", bundle, 42.0);
        FBEventsProxy.LogPurchase(0.99, "USD");
        Bundle params = new Bundle();
        params.putString("sku", "gems");
        FBEventsProxy.LogPurchaseWithParameters(1.99, "EUR", params);
        // The expected strings follow RecordingEventsProxy's formats: LogEvent reads the level
        // key, LogEventWithValue prints the double as 42.0, and the purchase with parameters
        // appends the sku.
        assertEquals(Arrays.asList("init", "event level_up 3", "event score 42.0", "purchase 0.99 USD", "purchase 1.99 EUR gems"),
                RecordingEventsProxy.calls);
    }

    @Test
    public void theObbDownloaderIsEnabledByItsAssetAndStartsTheMainActivity() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ObbDownloaderSettings.GetEnableObbDownloader(context));
        assertEquals("", ObbDownloaderSettings.GetServiceKey(context));

        // Only the first provider found is checked, so DummyObbDownloader must come first among
        // the registered IObbDownloader providers.
        Iterator<IObbDownloader> found = ServiceLoader.load(IObbDownloader.class).iterator();
        IObbDownloader downloader = found.next();
        assertTrue(downloader instanceof DummyObbDownloader);
        List<String> started = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback has already run when Init returns, so started is filled before the next
        // line.
        downloader.Init(activity, false, () -> started.add("main"), new ObbDownloaderSettings());
        assertEquals(Arrays.asList("main"), started);
    }
}
