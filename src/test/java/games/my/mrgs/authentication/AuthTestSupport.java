package games.my.mrgs.authentication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import stub.backend.BackendServer;

/**
 * Starts the SDK once per test run as a game does, with the three authentication modules'
 * params, pointed at the stand-in backend.
 */
final class AuthTestSupport {
    static final String APP_ID = "100";
    static final String CLIENT_ID = "mygames-client";

    private static BackendServer server;

    private AuthTestSupport() {}

    static synchronized BackendServer start() {
        Application app = RuntimeEnvironment.getApplication();
        MRGServiceImpl.setAppContext(app);
        ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(app);
        if (server == null) {
            server = BackendServer.start();
        }
        if (!MRGService.getInstance().isInitialized()) {
            MRGService.getInstance().setHost(server.host());
            List<MRGSModuleParams> modules = Arrays.asList(
                    MRGSMyGamesAuthParams.init(CLIENT_ID),
                    MRGSFacebookAuthParams.init("1234567890"),
                    MRGSGooglePlayGamesParams.init("games-client.apps.googleusercontent.com"));
            MRGService.service(app, MRGServiceParams.init(APP_ID, "secret", MRGSPlatform.ANDROID), modules);
        }
        return server;
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static <T> T await(Supplier<T> value) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }
}
