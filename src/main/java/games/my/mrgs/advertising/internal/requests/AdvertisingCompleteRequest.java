/*
 * Builds the campaign show request that reports a finished or skipped view. createRequest fills
 * every field, stamps the current time as the queue date and returns the finished map at once.
 * createVideoRequest returns the request object instead, so the chained setters can add watch
 * times, pause count, prices and user agent. Each time value passes through
 * convertAndroidToIosTime before it is stored.
 */
package games.my.mrgs.advertising.internal.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertisingCompleteRequest extends MRGSRequest {

    private AdvertisingCompleteRequest() {
        mGet.put("action", "iuas_show_campaign");
    }

    public static MRGSMap createRequest(String campaignId, @Nullable String subId, boolean skipped, String payload,
                                                @Nullable String userAgent) {
        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
        request.mPost.put("campaign_id", campaignId);
        // skipped is sent as the integer 1 or 0.
        request.mPost.put("skipped", skipped ? 1 : 0);
        // The queue date is the moment of building; createVideoRequest sets none until
        // queueAddingDate is called.
        request.mPost.put("queue_adding_date", convertAndroidToIosTime(System.currentTimeMillis()));

        // Payload, sub id and user agent are each omitted when null or empty.
        if (!MRGSStringUtils.isEmpty(payload)) {
            request.mPost.put("payload", payload);
        }

        if (MRGSStringUtils.isNotEmpty(subId)) {
            request.mPost.put("sub_id", subId);
        }

        if (!MRGSStringUtils.isEmpty(userAgent)) {
            request.mPost.put("userAgent", userAgent);
        }

        request.mSendingParams.put("SEND_NOW", true);
        return request.build();
    }

    public static AdvertisingCompleteRequest createVideoRequest(String campaignId, boolean skipped,
                                                                String payload) {
        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
        request.mPost.put("campaign_id", campaignId);
        request.mPost.put("skipped", skipped ? 1 : 0);

        if (!MRGSStringUtils.isEmpty(payload)) {
            request.mPost.put("payload", payload);
        }

        request.mSendingParams.put("SEND_NOW", true);
        return request;
    }

    public AdvertisingCompleteRequest setWatchedTill(long watchedTill) {
        // Same seconds format as the other times, so a value of 90000 is stored as "90.000".
        mPost.put("watched_till", convertAndroidToIosTime(watchedTill));
        return this;
    }

    public AdvertisingCompleteRequest sentByTimer(boolean sentByTimer) {
        // Unlike skipped, this flag is sent as the string "1" or "0".
        mPost.put("sent_by_timer", sentByTimer ? "1" : "0");
        return this;
    }

    public AdvertisingCompleteRequest queueAddingDate(long queueAddingDate) {
        mPost.put("queue_adding_date", convertAndroidToIosTime(queueAddingDate));
        return this;
    }

    public AdvertisingCompleteRequest startWatchTime(long startWatchTime) {
        mPost.put("start_watch_time", convertAndroidToIosTime(startWatchTime));
        return this;
    }

    public AdvertisingCompleteRequest numberOfPauses(int numberOfPauses) {
        mPost.put("number_of_pauses", numberOfPauses);
        return this;
    }

    @NonNull
    public AdvertisingCompleteRequest price(@Nullable Double advertisingPrice) {
        if (advertisingPrice != null) {
            mPost.put("adPrice", advertisingPrice);
        }
        return this;
    }

    @NonNull
    public AdvertisingCompleteRequest serverPayload(@Nullable String serverPayload) {
        if (serverPayload != null) {
            mPost.put("serverPayload", serverPayload);
        }
        return this;
    }

    public AdvertisingCompleteRequest ironSource(double isrcPrice, @NonNull String isrcCurrency) {
        mPost.put("isrcPrice", isrcPrice);
        mPost.put("isrcCurrency", isrcCurrency);
        return this;
    }

    /**
     * Same empty check as createRequest, so a null or empty agent adds nothing.
     */
    public AdvertisingCompleteRequest withUserAgent(@Nullable String userAgent) {
        if (!MRGSStringUtils.isEmpty(userAgent)) {
            mPost.put("userAgent", userAgent);
        }

        return this;
    }

    @NonNull
    private static String convertAndroidToIosTime(long orig) {
        double time = 0;
        if (orig > 0) {
            time = orig * 0.001;
        }
        return String.format(Locale.US, "%.3f", time);
    }
}
