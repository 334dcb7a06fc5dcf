/*
 * Brings the SDK up in a Robolectric test the way a game's process would. start attaches the init
 * provider to the Application, starts the local BackendServer once per JVM, and calls
 * MRGService.service only while the SDK is not initialized, so later calls reuse the first start
 * and its debuggable flag. The listeners registered there fill serverData and configs for tests to
 * read. awaitAction and awaitRequest poll server.requests through await and need start to have run
 * first, since server is null until then.
 */
package games.my.mrgs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import games.my.mrgs.internal.MRGSInitProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import stub.backend.BackendServer;
import stub.backend.CoreApi;

/**
 * Starts the SDK once per test JVM as a game does (the init provider, then service(...) from the app),
 * pointed at the stand-in backend, with app 1001 of stubs/server/data/apps.json.
 */
final class CoreTestSupport {
    static final String APP_ID = "1001";
    static final String UTM_SOURCE = "partner-site";
    static final List<MRGSMap> serverData = new ArrayList<>();
    /** What the game's config listener, added before the start, was handed. */
    static final List<MRGSConfig> configs = new ArrayList<>();

    /**
     * Created on the first start and kept for the whole JVM, so every test shares one list of
     * recorded requests.
     */
    private static BackendServer server;

    private CoreTestSupport() {}

    static BackendServer start() {
        return start(true);
    }

    /**
     * synchronized so that two callers cannot both see server as null and start two servers, or
     * both call service.
     */
    static synchronized BackendServer start(boolean debuggable) {
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the SDK's init provider, with the Application as its context, before the app's own code
        // runs; Robolectric leaves it to the test.
        ProviderInfo info = new ProviderInfo();
        info.authority = app.getPackageName() + ".mrgsinitprovider";
        new MRGSInitProvider().attachInfo(app, info);
        if (server == null) {
            server = BackendServer.start();
        }
        // Only the first call configures the SDK; a later start(false) leaves the first call's
        // debuggable value in place.
        if (!MRGService.getInstance().isInitialized()) {
            MRGService.getInstance().setHost(server.host());
            MRGServiceParams params = MRGServiceParams.init(APP_ID, "secret", MRGSPlatform.ANDROID);
            params.setDebuggable(debuggable);
            params.setUtmSource(UTM_SOURCE);
            params.setAutomaticPaymentTracking(true);
            // Registered before service(...) so a config produced during startup still reaches
            // configs; each add is made under the list's lock.
            MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(config -> {
                synchronized (configs) {
                    configs.add(config);
                }
            });
            MRGService.service(app, params, null, new MRGSServerData.MRGSServerDataDelegate() {
                @Override
                public void loadServerDataDidFinished(MRGSMap data) {
                    serverData.add(data);
                }

                @Override
                public void loadPromoBannersDidFinished(MRGSMap data) {
                }
            });
        }
        return server;
    }

    /** The legacy transport's request for the action, once one matching the test reached the server. */
    static JSONObject awaitAction(String action, Predicate<JSONObject> match) throws Exception {
        // Matches only pub/api.php requests whose query action equals the given one and whose
        // decoded data passes match; a request with no action compares "" and never matches a
        // non-empty action.
        BackendServer.Request request = awaitRequest(r -> r.path.equals("pub/api.php")
                && CoreApi.query(r.query).getOrDefault("action", "").equals(action) && match.test(data(r)));
        return data(request);
    }

    static BackendServer.Request awaitRequest(Predicate<BackendServer.Request> match) throws Exception {
        return await(() -> {
            // Scans in arrival order, so the earliest match wins; null makes await poll again.
            for (BackendServer.Request r : server.requests) if (match.test(r)) return r;
            return null;
        });
    }

    static JSONObject data(BackendServer.Request r) {
        try {
            // A missing or non-JSON data field falls to the catch and gives an empty object, so
            // predicates see no keys instead of an exception.
            return new JSONObject(CoreApi.field(r, "data"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static <T> T await(Supplier<T> value) throws Exception {
        // up to two minutes, for a busy machine (the SDK's own requests time out after 10 s and retry after 3, 6 and 9 s)
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; ) {
            // Running the main looper's queued tasks before each check lets callbacks the SDK
            // posted to the main thread happen first.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(50);
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail("timed out");
        return null;
    }
}
