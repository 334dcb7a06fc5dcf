/*
 * The AppsFlyer part of analytics, as an abstract type whose subclasses do the work. It reports
 * the AppsFlyer id and the customer user id, and sends custom events with parameters as a JSON
 * string or a map. It also takes listeners for attribution results and deep links, and forwards
 * consent, either from a CMP or set by hand. Listeners set late still get results that came
 * before, and isMRGSUserIdEnabled decides whether the MRGS user id becomes the customer user id.
 */
package games.my.mrgs.analytics;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.deeplink.DeepLinkListener;

import java.util.Map;

/**
 * The AppsFlyer tracking subsystem, got through {@link MRGSAnalytics#getAppsFlyer()}.
 */
public abstract class MRGSAppsFlyer {

    /**
     * A log tag for subclasses; not final, so it can be reassigned.
     */
    protected static String TAG = "MRGSAppsFlyer";

    /**
     * While on, the MRGS user id is handed to AppsFlyer as its customer user id.
     */
    protected boolean isMRGSUserIdEnabled = true;

    /**
     * Attribution results, each as a JSON string.
     */
    public interface MRGSAppsFlyerConversionListener {

        /**
         * Gets the attribution data of the install as a JSON string.
         */
        void onConversionDataSuccess(String conversionData);

        /**
         * Gets the error message when attribution data could not be fetched.
         */
        void onConversionDataFail(String errorMessage);

        /**
         * Gets the attribution data of an app open, as a JSON string.
         */
        void onAppOpenAttribution(String attributionData);

        /**
         * Gets the error message when app-open attribution failed.
         */
        void onAttributionFailure(String errorMessage);
    }

    /**
     * @return the AppsFlyer id, empty when there is none
     */
    @NonNull
    public abstract String getAppsFlyerId();

    /**
     * @return the customer user id handed to AppsFlyer, empty when there is none
     */
    @NonNull
    public abstract String getCustomerUserId();

    /**
     * Set the attribution listener; results that came before are given to it at once.
     */
    public abstract void setConversionListener(@NonNull MRGSAppsFlyerConversionListener listener);

    /**
     * Send out custom event
     *
     * @param eventName    - event name
     * @param stringParams - event parameters as a JSON object string
     */
    public abstract void sendEvent(@NonNull String eventName, String stringParams);

    /**
     * Send out custom event
     *
     * @param eventName  - event name
     * @param eventValue - event parameters
     */
    public abstract void sendEvent(@NonNull String eventName, Map<String, ?> eventValue);

    /**
     * Set the unified deep link listener; a result that came before is given to it at once.
     */
    public abstract void setDeepLinkListener(DeepLinkListener listener);

    /**
     * Tell AppsFlyer that the CMP has collected the consent (TCF data).
     */
    public abstract void onCMPConsentCollectionFinished();

    /**
     * Set the user's consent by hand.
     */
    public abstract void setConsentData(@NonNull AppsFlyerConsent consent);
}
