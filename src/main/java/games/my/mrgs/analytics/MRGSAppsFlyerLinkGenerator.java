package games.my.mrgs.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.appsflyer.CreateOneLinkHttpTask;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;

import java.util.Map;

/**
 * AppsFlyer universal links generator
 */
public final class MRGSAppsFlyerLinkGenerator {

    /**
     * Listener for http-based requests
     */
    public interface ResponseListener {

        /**
         * Success callback
         *
         * @param response - response body
         */
        @WorkerThread
        void onResponse(final String response);

        /**
         * Failure callback
         *
         * @param error - error body
         */
        @WorkerThread
        void onResponseError(final String error);
    }

    /**
     * Every setter changes this generator in place and returns this wrapper, so calls can be
     * chained on the same object.
     */
    private final LinkGenerator linkGenerator;

    /**
     * Private: instances come only from generateInviteUrl.
     */
    private MRGSAppsFlyerLinkGenerator(@NonNull final LinkGenerator linkGenerator) {
        this.linkGenerator = linkGenerator;
    }

    /**
     * Generates an invite link
     *
     * @param context - application context
     * @return link generator
     */
    @NonNull
    public static MRGSAppsFlyerLinkGenerator generateInviteUrl(@NonNull final Context context) {
        // The returned wrapper holds the generator from ShareInviteHelper, so each call starts a
        // new, separate link configuration.
        return new MRGSAppsFlyerLinkGenerator(ShareInviteHelper.generateInviteUrl(context));
    }

    /**
     * The DeepLink is a navigation path within your app to direct users to a specific
     * destination after authentication. The DeepLink precedes any routing, handled by the router.
     *
     * @param deeplinkPath - Example: "productId/123/show"
     * @return link generator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setDeeplinkPath(final String deeplinkPath) {
        this.linkGenerator.setDeeplinkPath(deeplinkPath);
        return this;
    }

    /**
     * The baseDeeplink is necessary for redirecting users to your app on Android when the path is
     * handled internally by your application's router.
     *
     * @param baseDeeplink - Example: "myapp://screens"
     * @return link generator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setBaseDeeplink(final String baseDeeplink) {
        this.linkGenerator.setBaseDeeplink(baseDeeplink);
        return this;
    }

    /**
     * The channel tag for identifying the source of the URL. Make sure you tick the “Customize this
     * link for each channel” checkbox for each channel included in the generated links.
     *
     * @param channel - Example: "Facebook"
     * @return link generator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setChannel(final String channel) {
        this.linkGenerator.setChannel(channel);
        return this;
    }

    /**
     * The campaign tag for identifying the campaign this is associated with
     *
     * @param campaign - Example: "Summer campaign"
     * @return link generator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setCampaign(final String campaign) {
        this.linkGenerator.setCampaign(campaign);
        return this;
    }

    /**
     * The referrer name tag: name of the user referring the user, for example to send referral
     * codes
     *
     * @param referrerName - name of the referring user
     * @return link generator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerName(final String referrerName) {
        this.linkGenerator.setReferrerName(referrerName);
        return this;
    }

    /**
     * The ImageURL of the sender for the user referring the user, for example to send referral
     * codes
     *
     * @param referrerImageUrl - image url of the referring user
     * @return link generator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerImageURL(final String referrerImageUrl) {
        this.linkGenerator.setReferrerImageURL(referrerImageUrl);
        return this;
    }

    /**
     * The referrer customer-id tag: userId of the user referring the user, for example to send
     * referral codes
     *
     * @param referrerCustomerId - Example: "123"
     * @return link generator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerCustomerId(final String referrerCustomerId) {
        this.linkGenerator.setReferrerCustomerId(referrerCustomerId);
        return this;
    }

    /**
     * Optional additional parameters
     *
     * @param key   - Example: "af_char1"
     * @param value - Example: "Name1"
     * @return link generator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator addParameter(final String key, final String value) {
        this.linkGenerator.addParameter(key, value);
        return this;
    }

    /**
     * Optional additional parameters
     *
     * @param parameters - Example: { { "af_char1", "Name1"}, {"af_id1", "123456" } }
     * @return link generator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator addParameters(final Map<String, String> parameters) {
        this.linkGenerator.addParameters(parameters);
        return this;
    }

    /**
     * The brand domain setting is available with Link Domains (branded links) and determines which
     * domain you choose to use
     *
     * @param brandDomain - Example: "app.brand.example"
     * @return link generator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setBrandDomain(final String brandDomain) {
        this.linkGenerator.setBrandDomain(brandDomain);
        return this;
    }

    /**
     * The referrer UID tag: user id of the user referring the user, for example to send referral
     * codes
     *
     * @param referrerUid - Example: "9876543210"
     * @return link generator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerUID(final String referrerUid) {
        this.linkGenerator.setReferrerUID(referrerUid);
        return this;
    }

    /**
     * Generates OneLink URL
     *
     * @return generated url
     */
    @NonNull
    public String generateLink() {
        // Builds the long link locally from the values set so far and makes no network request.
        return this.linkGenerator.generateLink();
    }

    /**
     * Generates the short OneLink URL
     *
     * @param context  - application context
     * @param listener - callback
     */
    public void generateLink(@NonNull final Context context, @NonNull final ResponseListener listener) {
        // Adapts the AppsFlyer listener to the public interface so callers do not depend on
        // AppsFlyer types. Both callbacks are passed through unchanged.
        this.linkGenerator.generateLink(context, new CreateOneLinkHttpTask.ResponseListener() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(response);
            }

            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }
        });
    }
}
