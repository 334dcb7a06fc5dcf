/*
 * Provides static helpers for the Facebook module. They resolve module params from explicit params
 * or remote settings JSON, build users and tokens in the library's shared auth types, and format
 * Graph avatar and redirect URLs.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUser;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FacebookUtils {

    private final static String GRAPH_API_VERSION = "v19.0";

    @Nullable
    static MRGSFacebookAuthParams findFacebookParams(@NonNull Map<Class<?
            extends MRGSModuleParams>, MRGSModuleParams> params,
                                                      @NonNull Map<String, JSONObject> settingsMap) {
        // Explicitly supplied params win. The "Facebook" settings entry is consulted only when no
        // MRGSFacebookAuthParams key is present.
        return params.containsKey(MRGSFacebookAuthParams.class)
                ? (MRGSFacebookAuthParams) params.get(MRGSFacebookAuthParams.class)
                : parseFacebook(settingsMap.get("Facebook"));
    }

    @Nullable
    @VisibleForTesting
    static MRGSFacebookAuthParams parseFacebook(@Nullable JSONObject facebookSettings) {
        // Settings count only when "enable" is true. A missing "appId" becomes an empty string
        // from optString, which the precondition in init rejects.
        if (facebookSettings != null && facebookSettings.optBoolean("enable", false)) {
            return MRGSFacebookAuthParams.init(facebookSettings.optString("appId"));
        }
        return null;
    }

    @NonNull
    public static MRGSUser parseUser(MRGSMap map, boolean isGameGraph) {
        // A missing id falls back to "-1", and that same value is used to build the avatar URL.
        String id = (String) map.get("id", "-1");
        return AuthUser.builder(id, MRGSFacebook.SOCIAL_ID)
                .withFirstName((String) map.get("first_name", ""))
                .withLastName((String) map.get("last_name", ""))
                .withMiddleName((String) map.get("middle_name", ""))
                .withFullName((String) map.get("name", ""))
                .withBirthDate((String) map.get("birthday", ""))
                .withGender((String) map.get("gender", ""))
                .withAvatarUrl(getAvatarUrl(id, isGameGraph))
                .build();
    }

    public static String getAvatarUrl(String userId, boolean isGameGraph) {
        return getAvatarUrl(userId, 0, 0, isGameGraph);
    }

    public static String getAvatarUrl(String userId, int width, int height, boolean isGameGraph) {
        String domain = isGameGraph ? "https://graph.fb.gg" : "https://graph.facebook.com";
        if (width == 0 && height == 0) {
            return String.format(Locale.US, "%s/%s/%s/picture", domain, GRAPH_API_VERSION, userId);
        } else {
            return String.format(Locale.US,"%s/%s/%s/picture?width=%d&height=%d", domain, GRAPH_API_VERSION, userId, width, height);
        }
    }

    public static String getRedirectUrl(String appId) {
        return "fb" + appId + "://authorize";
    }

    public static String getActionViewUrl(String appId) {
        return "fbconnect://cct." + appId;
    }

    @NonNull
    public static MRGSAccessToken toMRGSToken(@NonNull Token token) {
        // Passes the token's live granted-scope list, not a copy, to the builder.
        return AuthToken.builder(MRGSFacebook.SOCIAL_ID)
                .withAccessToken(token.getAccessToken())
                .withExpirationDate(token.getExpireDate())
                .withGrantedScopes(token.getGrantedScope())
                .build();
    }
}
