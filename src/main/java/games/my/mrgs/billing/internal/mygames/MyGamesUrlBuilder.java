/*
 * Builds a signed market URL from purchase data in a Bundle, and reads the MyGames auth token
 * through reflection from the authentication module's credentials provider. buildUrl keeps the
 * market URL's own query parameters and adds app, user and device fields; optional fields are
 * added only when non-empty. It then adds a Unix timestamp, serializes everything with
 * MRGS.formatForHTTP, and appends an MD5 hash of that exact string combined with a server value
 * and the app secret. When the provider class is absent, getAuthToken returns null.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MyGamesUrlBuilder {

    private static final String CREDENTIALS_PROVIDER_CLASS = "games.my.mrgs.authentication.internal.CredentialsProvider";
    private static final String NETWORK_MYGAMES = "mygames";
    private static final String NETWORK_KEY = "network";
    private static final String TOKEN_KEY = "token";

    /**
     * Returns token authorized in MyGames network
     *
     * @return token for mygames network
     */
    @Nullable
    public static String getAuthToken() {
        // Every failure returns null instead of throwing: a missing class, failed instantiation, a
        // provider of another type, or an exception from the provider.
        try {
            if (!MRGSReflection.isClassExists(CREDENTIALS_PROVIDER_CLASS)) {
                return null;
            }

            MRGSReflection.Instance provider = MRGSReflection.createDeclaredInstance(CREDENTIALS_PROVIDER_CLASS);

            Provider<List<Map<String, String>>> instance = (Provider<List<Map<String, String>>>) provider.getOriginalInstance();
            if (instance == null) {
                return null;
            }

            List<Map<String, String>> entities = instance.get();

            // The first entry whose network is "mygames" wins; later entries are ignored, and a
            // null token stored there is returned as null.
            for (Map<String, String> data : entities) {
                String network = data.get(NETWORK_KEY);
                if (NETWORK_MYGAMES.equals(network)) {
                    return data.get(TOKEN_KEY);
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * market_url is required; it is parsed and split, so a null value makes the call throw.
     */
    @NonNull
    static String buildUrl(@NonNull Bundle data) {
        String marketUrl = data.getString("market_url");
        String appId = data.getString("app_id");
        String userId = data.getString("user_id");
        String developerPayload = data.getString("developer_payload");
        String mygamesToken = data.getString("mygames_auth_token");
        String deviceId = data.getString("device_id");
        String country = data.getString("country");
        String language = data.getString("language");
        String appVersionName = data.getString("app_version_name");
        String appVersionCode = data.getString("app_version_code");
        String appsflyerId = data.getString("app_appsflyer_id");
        String promoCode = data.getString("promo_code");


        Uri uri = Uri.parse(marketUrl);
        MRGSMap queries = new MRGSMap();

        // The market URL's existing parameters are copied first, so the fixed keys put afterwards
        // replace same-named ones. getQueryParameter returns only the first value of a repeated
        // name.
        for (String queryKey : uri.getQueryParameterNames()) {
            queries.put(queryKey, uri.getQueryParameter(queryKey));
        }

        // appId, userId and platform are put unconditionally, unlike the optional fields below.
        queries.put("appId", appId);
        queries.put("userId", userId);
        queries.put("platform", "Android");

        if (MRGSStringUtils.isNotEmpty(developerPayload)) {
            queries.put("developerPayload", developerPayload);
        }

        if (MRGSStringUtils.isNotEmpty(mygamesToken)) {
            queries.put("mygamesAccessToken", mygamesToken);
        }

        if (MRGSStringUtils.isNotEmpty(deviceId)) {
            queries.put("deviceId", deviceId);
        }

        if (MRGSStringUtils.isNotEmpty(country)) {
            queries.put("country", country);
        }

        if (MRGSStringUtils.isNotEmpty(language)) {
            queries.put("language", language);
        }

        if (MRGSStringUtils.isNotEmpty(appVersionName)) {
            queries.put("appVersion", appVersionName);
        }

        if (MRGSStringUtils.isNotEmpty(appVersionCode)) {
            queries.put("appBuild", appVersionCode);
        }

        if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
            queries.put("appsflyerId", appsflyerId);
        }

        if (MRGSStringUtils.isNotEmpty(promoCode)) {
            queries.put("promocode", promoCode);
        }

        String storeCountryCode = data.getString("store_country_code");
        if (MRGSStringUtils.isNotEmpty(storeCountryCode)) {
            queries.put("storeCountryCode", storeCountryCode);
        }

        // Unix timestamp
        queries.put("t", MRGS.timeUnix());

        // The hash is computed over this exact string and the same string is appended, so the
        // signature covers exactly the query that is sent.
        String dataString = MRGS.formatForHTTP(queries, null);

        final String hash = computeHash(dataString);

        // Everything after the first '?' is dropped, because those parameters were already merged
        // into dataString. For example, "base?a=1" becomes "base?" followed by the merged query
        // (a, appId, userId, platform, the optional fields and t), then "&hash=" and the digest.
        return marketUrl.split("\\?")[0] + "?" + dataString + "&hash=" + hash;
    }

    /**
     * Hashes "dataString&serverValue&appSecret" with MD5. Changing the separator, the order of the
     * parts or any part changes every hash.
     */
    @NonNull
    private static String computeHash(String dataString) {
        return MRGS.md5(
            String.format(
                "%s&%s&%s",
                dataString,
                MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT),
                MRGSApplication.getInstance().getAppSecret()));
    }

}
