/*
 * Runs one short game session under Robolectric, with Process as the application so the SDK's init
 * provider is attached before ExampleApplication.onCreate starts the SDK. The test sets up a plain
 * Activity and lets the main looper run. It then appends the SDK's state and its asynchronous
 * answers to the shared report, and runs MaxExample with the same activity. Finally it tears the
 * activity down and prints the report. settle is called between the steps because the callbacks
 * reach the test only when the main looper is idled.
 */
package example;

import android.app.Activity;
import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSInitProvider;

/** The example game opened under Robolectric: its activity starts and stops once, as a short session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleRun.Process.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, which opens the session.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Gives the startup requests and the server-data callbacks time to land before the state
        // is read.
        settle();
        StringBuilder report = ExampleApplication.report;
        report.append("initialized: ").append(MRGService.getInstance().isInitialized()).append('\n');
        report.append("user: ").append(MRGSUsers.getInstance().getCurrentUserId()).append('\n');
        // Both callbacks may arrive later. Their lines appear only if they arrive before the
        // report is printed, which the settle below allows for.
        MRGSDevice.getInstance().getOpenUDID(udid -> report.append("OpenUDID: ").append(udid).append('\n'));
        MRGSDevice.getInstance().getGeoIpInfo((info, error) -> report.append("GeoIP: ")
                .append(info != null ? info.getCountry() : error).append('\n'));
        report.append("server time: ").append(MRGService.getInstance().getServerTime()).append('\n');
        settle();
        MaxExample.run(activity.get(), System.getProperty("mrgs.host"), report);
        // Pausing, stopping and destroying the activity ends the session. The settle that follows
        // lets the closing work run.
        activity.pause().stop().destroy();
        settle();
        // Printed here: the launcher's copy of ExampleApplication is not the one that ran under Robolectric.
        System.out.print(report);
    }

    /**
     * Android installs the app's content providers, the SDK's MRGSInitProvider among them, before Application.onCreate;
     * Robolectric doesn't, so the example's process does it first.
     */
    public static class Process extends ExampleApplication {
        @Override
        public void onCreate() {
            ProviderInfo info = new ProviderInfo();
            // The authority is the package name followed by ".mrgsinitprovider".
            info.authority = getPackageName() + ".mrgsinitprovider";
            // ContentProvider.attachInfo also calls the provider's onCreate, so the provider is
            // running from this point on.
            new MRGSInitProvider().attachInfo(this, info);
            // Called last, so ExampleApplication starts the SDK with the provider already
            // attached.
            super.onCreate();
        }
    }

    /**
     * Runs thirty rounds of idling the main looper with 200 ms sleeps, about 6 seconds. Background
     * threads get time to post their results, and the next idle delivers them.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(200);
        }
    }
}
