/*
 * Shared setup for the GDPR tests: starts the SDK the way a game does, points it at a local
 * backend server, and can also set GDPR up for app 1001. The server is created once and kept in a
 * static field, and the SDK is initialized only if it is not already, so repeated calls reuse
 * both. await polls a supplier while running the main looper, and awaitRequest uses it to find a
 * request the server has recorded.
 */
package games.my.mrgs.gdpr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSInitProvider;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.Predicate;
import java.util.function.Supplier;

import stub.backend.BackendServer;

/**
 * Starts the SDK as a game does (the init provider, then service(...)), pointed at the stand-in
 * backend, and sets GDPR up for app 1001 of stubs/server/data/compliance.json.
 */
public final class ConsentTestSupport {
    /**
     * APP_ID and SECRET are used both for the SDK's init and for the GDPR setup, and the app id
     * selects the app's entry in compliance.json.
     */
    public static final String APP_ID = "1001";
    public static final String SECRET = "secret";
    /** The agreement version (its date) that the stand-in holds for the app. */
    public static final int AGREEMENT_VERSION = 1591736400;

    /**
     * Created by the first startSdk call and shared by every later one, which is why the methods
     * that set it are synchronized.
     */
    private static BackendServer server;

    private ConsentTestSupport() {}

    /**
     * The GDPR setup runs after startSdk, with the application context, so its compliance fetch
     * goes to the server's host.
     */
    public static synchronized BackendServer start() {
        startSdk();
        MRGSGDPR.getInstance().setup(RuntimeEnvironment.getApplication(), APP_ID, SECRET);
        return server;
    }

    /** The SDK started as the game does, without the GDPR setup. */
    public static synchronized BackendServer startSdk() {
        Application app = RuntimeEnvironment.getApplication();
        // setupContentProvider creates the provider and runs its onCreate, just as the system does
        // when a process starts.
        Robolectric.setupContentProvider(MRGSInitProvider.class, app.getPackageName() + ".mrgsinitprovider");
        // On a device the provider's context is the Application and it starts the lifecycle watcher;
        // Robolectric hands it the base context, so the watcher is started here as the provider would.
        ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(app);
        if (server == null) {
            server = BackendServer.start();
        }
        // The host is set on every call, before service(), so requests go to this server even
        // after a test has pointed it somewhere else.
        MRGService.getInstance().setHost(server.host());
        // service() runs only once per process; later calls keep the params of the first one.
        if (!MRGService.getInstance().isInitialized()) {
            MRGServiceParams params = MRGServiceParams.init(APP_ID, SECRET, MRGSPlatform.ANDROID);
            params.setDebuggable(true);
            MRGService.service(app, params);
        }
        return server;
    }

    /**
     * On each poll, scans the server's recorded requests and returns the first one that matches.
     */
    public static BackendServer.Request awaitRequest(Predicate<BackendServer.Request> match) throws Exception {
        return await(() -> {
            for (BackendServer.Request r : server.requests) if (match.test(r)) return r;
            return null;
        });
    }

    /**
     * Runs the main looper by 50 ms and re-reads the value until it is non-null; fail throws an
     * AssertionError, so a timeout never returns null to the caller.
     */
    public static <T> T await(Supplier<T> value) throws Exception {
        // up to two minutes, for a busy machine (the SDK's own requests time out after 10 s and retry after 3, 6 and 9 s)
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(50);
        }
        fail("timed out");
        return null;
    }
}
