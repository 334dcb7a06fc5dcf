/*
 * Declares the endpoint URLs the SDK's networking needs: a scheme, base hosts and full addresses
 * for the public API, geo, consent, OAuth and per-application API calls, the latter built from an
 * application id. Implementations decide whether a default or a custom host is in use.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface MRGSHost
{
    @NonNull
    String getScheme();

    String getHost();

    String getMRGSHost();

    String getAPI();

    String getSSLAPI();

    String getGEO();

    String getGDPR();

    String getOauth();

    String getConfig(@NonNull final String appId);

    String getMetrics(@NonNull final String appId);

    String mygamesProducts(@NonNull final String appId);

    String makeEndpoint(@NonNull final String appId, final String method);

    String createEmail(@NonNull final String appId);

    String checkEmail(@NonNull final String appId);

    String deleteProfile(@NonNull final String appId);

    String cancelProfileDeletion(@NonNull final String appId);

    String paymentsGoogle(@NonNull final String appId);

    String paymentSavePayload(@NonNull final String appId);

    @NonNull
    String complianceInfo(@NonNull final String appId);

    @NonNull
    String checkPromoCode(@NonNull final String appId);

    /**
     * Reports whether the built-in host is active rather than one set by the caller.
     */
    boolean isUsingDefaultHost();
}
