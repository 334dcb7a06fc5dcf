/*
 * Starts the SDK for the authentication tests. start registers the lifecycle watcher, starts the
 * backend server once per JVM, and on its first call points the SDK at the server and starts it
 * with MyGames, Facebook and Google Play Games params. If another test class has already
 * initialised the SDK, the three modules are instead built by reflection and initialised one by
 * one. Helpers register a browser, create resumed activities and poll for results.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import stub.backend.BackendServer;

/**
 * Starts the SDK once per test run as a game does, with the three authentication modules'
 * params, pointed at the stand-in backend.
 */
final class AuthTestSupport {
    /**
     * These values are shared with the tests, which can match them against what the backend
     * receives.
     */
    static final String APP_ID = "100";
    static final String CLIENT_ID = "mygames-client";
    static final String APP_SECRET = "secret";

    /**
     * Static fields live as long as the loaded class, so the server and the module start are
     * shared by every test that calls start.
     */
    private static BackendServer server;
    private static boolean modulesStarted;

    private AuthTestSupport() {}

    /**
     * synchronized makes concurrent callers share one server and one module start.
     */
    static synchronized BackendServer start() {
        Application app = RuntimeEnvironment.getApplication();
        // The context and lifecycle registration are repeated on every call, unlike the server and
        // module start.
        MRGServiceImpl.setAppContext(app);
        ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(app);
        if (server == null) {
            server = BackendServer.start();
        }
        if (!modulesStarted) {
            modulesStarted = true;
            // The host is set before the SDK starts, so its requests go to the local server.
            MRGService.getInstance().setHost(server.host());
            List<MRGSModuleParams> modules = Arrays.asList(
                    MRGSMyGamesAuthParams.init(CLIENT_ID),
                    MRGSFacebookAuthParams.init("1234567890"),
                    MRGSGooglePlayGamesParams.init("games-client.apps.googleusercontent.com"));
            MRGServiceParams params = MRGServiceParams.init(APP_ID, APP_SECRET, MRGSPlatform.ANDROID);
            if (!MRGService.getInstance().isInitialized()) {
                MRGService.service(app, params, modules);
            } else {
                // Another test started the SDK without these modules: start them as the SDK does.
                Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> byClass = new HashMap<>();
                // Params are keyed by their concrete class, the form module init takes.
                for (MRGSModuleParams module : modules) byClass.put(module.getClass(), module);
                for (MRGSModules module : new MRGSModules[]{MRGSModules.AUTHENTICATION, MRGSModules.AUTHENTICATION_FB, MRGSModules.AUTHENTICATION_GOOGLE_PLAY_GAMES}) {
                    startModule(module.fullName(), params, byClass);
                }
            }
        }
        return server;
    }

    static void startModule(String className, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modules) {
        try {
            // The no-arg constructor may be non-public, hence getDeclaredConstructor and
            // setAccessible.
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            // A module whose init returns false fails the test with its class name.
            if (!((MRGSModule) constructor.newInstance()).init(MRGService.getInstance(), params, modules, new HashMap<>())) {
                fail(className + " did not start");
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a missing class or constructor, become assertion
            // errors.
            throw new AssertionError(e);
        }
    }

    /** A browser on the device, so that sign-in pages open in a Custom Tab. */
    static void installBrowser() {
        // An ACTION_VIEW, BROWSABLE intent for an http URI is registered with the package manager,
        // so a browser query finds one activity.
        Intent browsers = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browsers, browser);
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Each round runs the main looper before reading the value, and it returns the first non-null
     * result. The limit is 120_000_000_000 ns, which is 120 s.
     */
    static <T> T await(Supplier<T> value) throws Exception {
        // up to two minutes, for a busy machine (the SDK's own requests time out after 10 s and retry after 3, 6 and 9 s)
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            // A 20 ms pause between rounds lets background threads make progress.
            Thread.sleep(20);
        }
        fail("timed out");
        // fail throws, so this return is never reached; it is there because the method must return
        // a value.
        return null;
    }
}
