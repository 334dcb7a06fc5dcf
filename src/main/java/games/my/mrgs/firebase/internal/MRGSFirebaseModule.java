/*
 * Plugs Firebase analytics in as an MRGS lifecycle module. init casts the service to
 * MRGServiceImpl and initialises the analytics singleton with its context. It then marks the
 * Firebase diagnostic entry enabled and registers one PaymentCheckHandler for two transfer-manager
 * answer names. onAppStart forwards each app start to the same singleton.
 */
package games.my.mrgs.firebase.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

/**
 * Firebase analytics module: initialises the Firebase analytics singleton and forwards the
 * server's payment answers to it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MRGSFirebaseModule extends MRGSLifecycleModule {

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> extra,
                        @NonNull Map<String, JSONObject> configs) {
        // The service must be an MRGServiceImpl for its context and delegate registration to be
        // reachable; any other type makes this cast throw.
        MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        ((FirebaseAnalyticsImpl) MRGSFirebaseAnalytics.getInstance()).init(serviceImpl.getContext());
        // Enables the diagnostic entry only after analytics initialisation, because an exception
        // in that call skips this line.
        MRGSIntegrationCheck.getDiagnosticInfo(FirebaseDiagnostic.class).setEnabled(true);

        PaymentCheckHandler paymentCheckHandler = new PaymentCheckHandler();
        // One handler instance serves both payment answer names, so both kinds of payment reach
        // analytics the same way.
        serviceImpl.registerTransferManagerDelegate("payments_android_add", paymentCheckHandler);
        serviceImpl.registerTransferManagerDelegate("payments_catappult_add", paymentCheckHandler);
        // init always reports success once these steps have run without throwing.
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.FIREBASE.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon into one string.
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        ((FirebaseAnalyticsImpl) MRGSFirebaseAnalytics.getInstance()).onAppStart();
    }
}
