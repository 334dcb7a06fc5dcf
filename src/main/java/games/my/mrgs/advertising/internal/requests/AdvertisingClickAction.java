/*
 * Builds a campaign click request. createRequest sets the fixed action, the campaign id and the
 * SEND_NOW flag, plus an optional sub id and user agent. It returns the request object itself, so
 * the chained setters can add price, payload and ironSource fields to the same instance.
 */
package games.my.mrgs.advertising.internal.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertisingClickAction extends MRGSRequest {

    private AdvertisingClickAction() {
        mGet.put("action", "iuas_click_campaign");
    }

    public static AdvertisingClickAction createRequest(String campaignId, @Nullable String subId, String userAgent) {
        AdvertisingClickAction request = new AdvertisingClickAction();

        request.mPost.put("campaign_id", campaignId);
        request.mSendingParams.put("SEND_NOW", true);

        // Sub id and user agent are each left out when null or empty.
        if (MRGSStringUtils.isNotEmpty(subId)) {
            request.mPost.put("sub_id", subId);
        }

        if (!MRGSStringUtils.isEmpty(userAgent)) {
            request.mPost.put("userAgent", userAgent);
        }

        return request;
    }

    @NonNull
    public AdvertisingClickAction ironSource(double isrcPrice, @NonNull String isrcCurrency) {
        mPost.put("isrcPrice", isrcPrice);
        mPost.put("isrcCurrency", isrcCurrency);
        return this;
    }

    @NonNull
    public AdvertisingClickAction setPrice(@Nullable Double price) {
        // A null price, like a null server payload below, leaves the field out rather than sending
        // null.
        if (price != null) {
            mPost.put("adPrice", price);
        }
        return this;
    }

    @NonNull
    public AdvertisingClickAction setServerPayload(@Nullable String serverPayload) {
        if (serverPayload != null) {
            mPost.put("serverPayload", serverPayload);
        }
        return this;
    }
}
