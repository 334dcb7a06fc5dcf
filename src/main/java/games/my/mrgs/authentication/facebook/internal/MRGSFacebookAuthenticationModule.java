/*
 * Initializes Facebook authentication in the service's module setup. It resolves the Facebook
 * params and records them in the diagnostic. It then builds the cloud or mobile implementation by
 * platform and installs it into the shared FacebookWrapper. Calls made before this keep hitting
 * the stub.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.facebook.internal.cloud.FacebookCould;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSFacebookAuthenticationModule implements MRGSModule {

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams serviceParams,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params,
                        @NonNull Map<String, JSONObject> settingsMap) {
        // Explicit params are preferred over the "Facebook" remote settings entry, and a null
        // result means disabled.
        final MRGSFacebookAuthParams facebookParams = FacebookUtils.findFacebookParams(params, settingsMap);
        final FBDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class);
        // Recorded before the null check, so a disabled module still reports isEnabled false.
        diagnostic.setParams(facebookParams);
        if (facebookParams == null) {
            // Returning false leaves the wrapper on its stub implementation.
            return false;
        } else {
            final String appId = facebookParams.getAppId();
            final MRGSFacebook facebook;
            // The cloud platform needs no AppSettings. Every other platform gets the mobile
            // implementation, built from the appId and an encrypt string.
            if (serviceParams.getPlatform() == MRGSPlatform.FACEBOOK_CLOUD) {
                facebook = new FacebookCould();
            } else {
                String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
                AppSettings settings = new AppSettings(appId, encryptString);
                facebook = new FacebookMobile(settings);
            }
            // The cast holds because getInstance only ever creates a FacebookWrapper.
            final FacebookWrapper wrapper = (FacebookWrapper) MRGSFacebook.getInstance();
            wrapper.setBase(facebook);
            return true;
        }
    }

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_FB.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getVersionString() {
        // Produces "6.25.0:11419" from the two methods above.
        return getVersion() + ":" + getBuild();
    }
}
