/*
 * Starts the SDK for the advertising tests. Each call hands the SDK the current test's Application
 * and registers the activity watcher on it, starts the one BackendServer for the JVM if needed,
 * points the SDK at it, and calls service only the first time, so params and modules passed later
 * are ignored. awaitAction, count and requestContaining read the server's recorded requests, and
 * await polls with main-looper idling for up to two minutes.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import stub.backend.BackendServer;
import stub.backend.CoreApi;

/**
 * Starts the SDK once per test JVM as a game does (the init provider's part, then service(...)), pointed at
 * the stand-in backend; the adverts' and the game center's modules start with it.
 */
public final class AdsTestSupport {
    /**
     * Shared by every test in the JVM, so count and requestContaining also see requests sent by
     * earlier tests.
     */
    private static BackendServer server;

    private AdsTestSupport() {}

    public static BackendServer start() {
        return start(null);
    }

    /** Starts the SDK with the modules' params the game hands in (null: none). */
    public static BackendServer start(List<MRGSModuleParams> modules) {
        MRGServiceParams params = MRGServiceParams.init("1001", "secret", MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        return start(params, modules);
    }

    /** Starts the SDK with the game's own params too. */
    public static synchronized BackendServer start(MRGServiceParams params, List<MRGSModuleParams> modules) {
        Application app = RuntimeEnvironment.getApplication();
        // Android's init provider keeps the app's context and watches its activities before the app's own code
        // runs; Robolectric gives each test a new Application, so the test does that.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Robolectric gives each test a new Application with its own files: the SDK is handed the new one.
        MRGServiceImpl.setAppContext(app);
        ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(app);
        if (server == null) {
            server = BackendServer.start();
        }
        // Set on every call, before the initialized check, so the host is the running server's
        // even when the SDK is already up.
        MRGService.getInstance().setHost(server.host());
        if (!MRGService.getInstance().isInitialized()) {
            // Only the first call in the JVM starts the SDK with these params and modules.
            MRGService.service(app, params, modules);
        }
        return server;
    }

    /** The legacy transport's request for the action whose data matches, once it reached the server. */
    public static JSONObject awaitAction(String action, Predicate<JSONObject> match) throws Exception {
        // Unlike CoreTestSupport.awaitAction, decodes data only for requests already matched on
        // path and action, and returns that data, not the request.
        return await(() -> {
            for (BackendServer.Request r : server.requests) {
                if (r.path.equals("pub/api.php") && CoreApi.query(r.query).getOrDefault("action", "").equals(action)) {
                    JSONObject data = data(r);
                    if (match.test(data)) return data;
                }
            }
            return null;
        });
    }

    /** How many requests reached a path that ends so. */
    public static int count(String pathEnd) {
        int n = 0;
        // A count taken at this moment, with no waiting; tests wrap it in await to wait for a
        // number.
        for (BackendServer.Request r : server.requests) if (r.path.endsWith(pathEnd)) n++;
        return n;
    }

    /** A request whose body holds the text, once one reached the server. */
    public static BackendServer.Request requestContaining(String text) {
        // Returns the first match in arrival order, or null, so it can be handed to await as it
        // is.
        for (BackendServer.Request r : server.requests) if (r.body.contains(text)) return r;
        return null;
    }

    private static JSONObject data(BackendServer.Request r) {
        try {
            // A missing or non-JSON data field gives an empty object, which a predicate sees as
            // having no keys.
            return new JSONObject(CoreApi.field(r, "data"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static <T> T await(Supplier<T> value) throws Exception {
        // up to two minutes, for a busy machine (the SDK's own requests time out after 10 s and retry after 3, 6 and 9 s)
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; ) {
            // Runs what the SDK posted to the main thread, such as listener callbacks, before each
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            // Polls twice as often as CoreTestSupport.await's 50 ms.
            Thread.sleep(25);
        }
        // fail throws, so the null return is never reached.
        fail("timed out");
        return null;
    }
}
