/*
 * Plugs the GDPR component into the service's module lifecycle. init stores the GDPR singleton,
 * and onAppStart forwards app starts to it; before init runs, the field is null and app starts are
 * ignored.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGDPRModule extends MRGSLifecycleModule {

    @Nullable
    @VisibleForTesting
    GDPR gdpr;

    @Override
    public boolean init(
            @NonNull MRGService service,
            @NonNull MRGServiceParams params,
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> jsonParams
    ) {
        // The object returned by MRGSGDPR.getInstance is cast to the internal GDPR type, and init
        // reports success in every case.
        gdpr = (GDPR) MRGSGDPR.getInstance();
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.GDPR.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.25.0:11419".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        // The field is read once, so the null check and the call use the same reference.
        GDPR gdpr = this.gdpr;
        if (gdpr != null) {
            gdpr.onAppStart();
        }
    }

}
