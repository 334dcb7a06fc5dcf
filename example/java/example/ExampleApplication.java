/*
 * Starts the MRGS service the way a game's Application would, using settings from a properties
 * file and the host from the system property "mrgs.host". onCreate loads the properties and points
 * MRGService at the host. It then builds the service parameters and the module parameters, and
 * calls MRGService.service with this object as the server-data delegate. The user id is set only
 * after that call. The two delegate callbacks append what the server sends to the static report,
 * which ExampleRun adds to and prints.
 */
package example;

import android.app.Application;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.billing.MRGSSamsungBillingParams;

/**
 * The host's part: a game's Application that starts the SDK as a game does, against the host that
 * the launcher hands it in the system property "mrgs.host".
 */
public class ExampleApplication extends Application implements MRGSServerData.MRGSServerDataDelegate {
    /**
     * Static, so it outlives the Application instance. The delegate callbacks, ExampleRun and
     * MaxExample all append to this one text.
     */
    public static final StringBuilder report = new StringBuilder();

    @Override
    public void onCreate() {
        super.onCreate();
        Properties settings = new Properties();
        // The path can be overridden with the system property "example.settings". A missing or
        // unreadable file stops startup with IllegalStateException, so the SDK never starts with
        // null ids.
        try (InputStream in = new FileInputStream(System.getProperty("example.settings", "example/example.properties"))) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("example settings missing", e);
        }
        // Set before MRGService.service runs below, so the host is already in place when the
        // service starts. If the property is unset, null is passed.
        MRGService.getInstance().setHost(System.getProperty("mrgs.host"));
        // appId and appSecret have no defaults, so a missing key passes null. The platform
        // defaults to ANDROID, and any other value must match an MRGSPlatform constant exactly or
        // valueOf throws IllegalArgumentException.
        MRGServiceParams params = MRGServiceParams.init(settings.getProperty("appId"), settings.getProperty("appSecret"),
                MRGSPlatform.valueOf(settings.getProperty("platform", "ANDROID")));
        params.setDebuggable(true);
        // The notifications' small icon: a drawable of the merged resources stands for the game's own.
        params.setPushIcon("ic_call_answer");
        List<MRGSModuleParams> modules = new ArrayList<>();
        modules.add(MRGSMyGamesAuthParams.init(settings.getProperty("myGamesClientId")));
        modules.add(MRGSFacebookAuthParams.init(settings.getProperty("facebookAppId")));
        modules.add(MRGSGooglePlayGamesParams.init(settings.getProperty("googleGamesClientId")));
        modules.add(MRGSAppsFlyerParams.init(settings.getProperty("appsFlyerDevKey")));
        // Samsung's billing takes its operation mode; the other platforms ignore it.
        modules.add(MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.PRODUCTION));
        // The support widget's host: the stand-in backend serves the support service too.
        MRGSMyGamesSupportParams support = new MRGSMyGamesSupportParams();
        support.setHost(System.getProperty("mrgs.host"));
        modules.add(support);
        // Passing this as the last argument is why the class implements MRGSServerDataDelegate.
        // The modules go in the order they were added.
        MRGService.service(this, params, modules, this);
        // Runs after service() has returned. ExampleRun reads the id back through
        // getCurrentUserId.
        MRGSUsers.getInstance().setUserId(settings.getProperty("userId"));
    }

    @Override
    public void loadServerDataDidFinished(MRGSMap data) {
        // Each callback appends one line holding the map's toString, so the report shows what the
        // server returned at startup.
        report.append("server data: ").append(data).append('\n');
    }

    @Override
    public void loadPromoBannersDidFinished(MRGSMap data) {
        report.append("promo banners: ").append(data).append('\n');
    }
}
