/*
 * Builds every service URL from two host names, a main host and an API host, which start at
 * built-in defaults and can be replaced through setHost. While the default main host is in place,
 * both hosts are read from HostProvider on each call, so a provider switch takes effect without
 * rebuilding anything, and setting a custom host disables that provider. Endpoint getters prepend
 * a scheme and a host to a fixed path and put the application id in place of the {app_id}
 * placeholder.
 */
package games.my.mrgs.internal;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.utils.MRGSStringUtils;

final class MRGSHostImpl implements MRGSHost
{
    private static final String _prefix = "https://";
    /**
     * Main host without scheme, kept ending in a slash; comparing it with the built-in default is
     * what decides default versus custom mode.
     */
    private String _host = "mrgs.my.games/";
    /**
     * API host without scheme, derived from the main host in setHost.
     */
    private String apiHost = "mrgs-api.my.games";
    /**
     * Picks the scheme for most URLs; getSSLMRGSHost, and getSSLAPI and getGDPR built on it, use
     * https regardless.
     */
    private boolean _useSSL = true;

    @NonNull
    @Override
    public String getScheme()
    {
        return _useSSL ? _prefix : "http://";
    }

    public String getHost()
    {
        if (isUsingDefaultHost()) {
            String host = HostProvider.getInstance().getCurrentHost();
            // The provider's value may lack the trailing slash, and callers append paths directly,
            // so one is added here.
            host = !host.endsWith("/") ? host + "/" : host;
            return host;
        } else {
            return _host;
        }
    }

    public String getApiHost() {
        // The API host is returned without a trailing slash so getMRGSApiHost can add exactly one.
        String host = isUsingDefaultHost() ? HostProvider.getInstance().getCurrentApiHost() : apiHost;
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    private String getMRGSApiHost() {
        return getScheme() + getApiHost() + "/";
    }

    public void setHost(@Nullable final String value)
    {
        Log.d("MRGService","#setHost: " + value);
        // Compares with the effective host, so passing the current provider host or the current
        // custom host (with its trailing slash) changes nothing and leaves the provider state
        // alone.
        if (getHost().equals(value)) {
            Log.d("MRGService","setting host was skipped, cause: there's no changes");
            return;
        }

        // Null or empty restores both defaults and re-enables HostProvider so its hosts are used
        // again.
        if (MRGSStringUtils.isEmpty(value)) {
            Log.d("MRGService","reset to default host");
            _host = "mrgs.my.games/";
            apiHost = "mrgs-api.my.games";

            HostProvider.getInstance().enable();
            return;
        }

        StringBuilder stringBuilder = new StringBuilder(value);
        if (value.startsWith("https://")) {
            stringBuilder.delete(0, 8);
        } else if (value.startsWith("http://")) {
            stringBuilder.delete(0, 7);
        }

        _host = stringBuilder.toString();
        if (!_host.endsWith("/")) {
            _host += "/";
        }

        Log.d("MRGService","custom host was setup " + _host);

        int firstIndex = _host.indexOf('.');
        int lastIndex = _host.lastIndexOf('.');
        if (firstIndex != -1 && firstIndex != lastIndex) {
            apiHost = stringBuilder.insert(firstIndex, "-api").toString();
        } else {
            apiHost = stringBuilder.toString();
        }

        Log.d("MRGService","custom host was setup " + apiHost);

        // Checked after the assignment, so a custom value equal to the default main host leaves
        // HostProvider enabled.
        if (!isUsingDefaultHost()) {
            Log.d("MRGService","Disable host provider, cause: used custom host.");

            HostProvider.getInstance().disable();
        }
    }

    public String getMRGSHost()
    {
        return getScheme() + getHost();
    }

    public String getSSLMRGSHost()
    {
        return _prefix + getHost();
    }

    public String getPubApi()
    {
        return "pub/api.php";
    }

    public String getGEOAPI()
    {
        return "country2";
    }

    public String getGDPRAPI()
        {
        return "pub/gdpr.php";
    }

    public String getSSLAPI()
    {
        return getSSLMRGSHost() + getPubApi();
    }

    public String getAPI()
    {
        return getMRGSHost() + getPubApi();
    }

    public String getGEO()
    {
        return getMRGSHost() + getGEOAPI();
    }

    public String getGDPR()
    {
        return getSSLMRGSHost() + getGDPRAPI();
    }

    public String getOauth()
        {
        return getMRGSHost() + "oauth/token/";
    }

    @Override
    public String getConfig(@NonNull final String appId) {
        return (getMRGSApiHost() + "api/{app_id}/config").replace("{app_id}", appId);
    }

    @Override
    public String getMetrics(@NonNull String appId) {
        return (getMRGSApiHost() + "api/{app_id}/event/metrics/add/").replace("{app_id}", appId);
    }

    @Override
    public String mygamesProducts(@NonNull String appId) {
        return (getMRGSApiHost() + "api/{app_id}/payments/mygames/products").replace("{app_id}", appId);
    }

    @Override
    public String makeEndpoint(@NonNull final String appId, final String method) throws IllegalArgumentException
    {
        // Repeated slashes are collapsed in the path alone, before the scheme is prepended, so the
        // // after https: survives. Example: method /email//check gives
        // api/{app_id}//email//check, reduced to api/{app_id}/email/check; a null method gives
        // api/{app_id}/.
        String path = "api/{app_id}/" + (method != null ? method : "");
        path = path.replaceAll("/+", "/");

        return (getMRGSApiHost() + path).replace("{app_id}", appId);
    }

    @Override
    public String createEmail(@NonNull final String appId)
    {
        return (getMRGSApiHost() + "api/{app_id}/email/create/").replace("{app_id}", appId);
    }

    @Override
    public String checkEmail(@NonNull final String appId)
    {
        return (getMRGSApiHost() + "api/{app_id}/email/check/").replace("{app_id}", appId);
    }

    @Override
    public String deleteProfile(@NonNull final String appId)
    {
        return (getMRGSApiHost() + "api/{app_id}/support/deleteProfile/").replace("{app_id}", appId);
    }

    @Override
    public String cancelProfileDeletion(@NonNull final String appId)
    {
        return (getMRGSApiHost() + "api/{app_id}/support/cancelProfileDeletion/").replace("{app_id}", appId);
    }

    @Override
    public String paymentsGoogle(@NonNull final String appId) {
        return (getMRGSApiHost() + "api/{app_id}/payments/android/add").replace("{app_id}", appId);
    }

    @Override
    public String paymentSavePayload(@NonNull final String appId) {
        return (getMRGSApiHost() + "api/{app_id}/payments/developer_payload/save").replace("{app_id}", appId);
    }

    @NonNull
    @Override
    public String complianceInfo(@NonNull String appId)
    {
        // Unlike the other per-application calls this uses the main host and passes appId as a
        // query parameter, not as a path segment.
        return getMRGSHost() + "pub/projectComplianceInfo.php"+ "?appId=" + appId;
    }

    @NonNull
    @Override
    public String checkPromoCode(@NonNull final String appId)
    {
        return (getMRGSApiHost() + "api/{app_id}/promocode/check").replace("{app_id}", appId);
    }

    @Override
    public boolean isUsingDefaultHost()
    {
        return "mrgs.my.games/".equals(_host);
    }
}
