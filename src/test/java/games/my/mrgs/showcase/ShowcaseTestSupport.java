/*
 * Shared setup and polling helpers for the showcase tests. start brings up the local BackendServer
 * and the SDK at most once per JVM. It still re-registers the lifecycle watcher and sets the host
 * on every call, because each test gets a new Application. The kept server is what awaitAction and
 * count read, so start must run before them. await drains the main looper and polls a supplier
 * until it yields a value. awaitAction builds on await to find a recorded pub/api.php request for
 * an action whose decoded data matches a predicate.
 */
package games.my.mrgs.showcase;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Predicate;
import java.util.function.Supplier;

import stub.backend.BackendServer;
import stub.backend.CoreApi;

/**
 * Starts the SDK once per test JVM as a game does (the init provider, then service(...)), pointed at the
 * stand-in backend, with app 1001 of stubs/server/data/apps.json (its config holds the showcase's title image).
 */
final class ShowcaseTestSupport {
    /**
     * Set by the first start and shared by every helper after it.
     */
    private static BackendServer server;

    private ShowcaseTestSupport() {}

    /**
     * synchronized, so two callers can't both create a server or both start the SDK.
     */
    static synchronized BackendServer start() {
        Application app = RuntimeEnvironment.getApplication();
        // Sends Robolectric's log output to stdout, so the SDK's logging appears in the test
        // output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Android's init provider keeps the app's context and watches its activities before the app's own code
        // runs; Robolectric gives the provider no Application (and each test a new one), so the test does that.
        if (MRGService.getAppContext() == null) MRGServiceImpl.setAppContext(app);
        ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(app);
        if (server == null) {
            server = BackendServer.start();
        }
        // Set on every call, and before service(...) on the first, so all SDK requests go to the
        // kept server.
        MRGService.getInstance().setHost(server.host());
        if (!MRGService.getInstance().isInitialized()) {
            MRGServiceParams params = MRGServiceParams.init("1001", "secret", MRGSPlatform.ANDROID);
            params.setDebuggable(true);
            MRGService.service(app, params, null);
        }
        return server;
    }

    /**
     * The next activity that the SDK started from its app context. Robolectric gives each test a new Application
     * while the SDK keeps the first one, whose starts are recorded by that test's instrumentation.
     */
    static Intent nextStartedBySdk() {
        // The SDK's app context is the first test's Application. Its base context's main thread
        // holds the instrumentation that records the activities started from it.
        Context base = ((Application) MRGService.getAppContext()).getBaseContext();
        ActivityThread thread = ReflectionHelpers.getField(base, "mMainThread");
        ShadowInstrumentation instrumentation = Shadow.extract(thread.getInstrumentation());
        // Robolectric's getNextStartedActivity takes the recorded start off the list, so each call
        // returns the next one.
        return ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
    }

    /** The game's own screen: its first start is the app start that the SDK's modules hear of. */
    static Activity gameActivity() {
        // Every call builds and resumes a new plain Activity.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The legacy transport's request for the action whose data matches, once it reached the server. */
    static JSONObject awaitAction(String action, Predicate<JSONObject> match) throws Exception {
        return await(() -> {
            for (BackendServer.Request r : server.requests) {
                // Only pub/api.php requests are considered. The action is read from the query
                // string, and a request without one counts as "".
                if (r.path.equals("pub/api.php") && CoreApi.query(r.query).getOrDefault("action", "").equals(action)) {
                    JSONObject data = data(r);
                    if (match.test(data)) return data;
                }
            }
            return null;
        });
    }

    /**
     * Counts the matching requests recorded so far, without waiting.
     */
    static int count(String action) {
        int n = 0;
        for (BackendServer.Request r : server.requests) {
            if (r.path.equals("pub/api.php") && CoreApi.query(r.query).getOrDefault("action", "").equals(action)) n++;
        }
        return n;
    }

    /**
     * Decodes the request's data field. Anything that isn't a JSON object gives an empty object,
     * which predicates such as optInt(…) == 1 don't match.
     */
    private static JSONObject data(BackendServer.Request r) {
        try {
            return new JSONObject(CoreApi.field(r, "data"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Idles the main looper before each try so callbacks posted there run, and sleeps 25 ms
     * between tries. It fails after 120 s, and the final return is never reached because fail
     * throws.
     */
    static <T> T await(Supplier<T> value) throws Exception {
        // up to two minutes, for a busy machine (the SDK's own requests time out after 10 s and retry after 3, 6 and 9 s)
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(25);
        }
        fail("timed out");
        return null;
    }
}
