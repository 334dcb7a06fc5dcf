/*
 * Describes the request that asks for roller campaigns. The constructor fills fixed capability
 * flags, the optional user agent and watch history, and four sending options. Unlike the click and
 * show builders, newRequest returns the request object itself rather than a built map.
 */
package games.my.mrgs.showcase.internal.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.showcase.internal.history.WatchHistory;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RollerAdsRequest extends MRGSRequest {

    private RollerAdsRequest(@Nullable String userAgent, @Nullable WatchHistory history) {
        mGet.put("action", "iuas_check_campaign");
        mPost.put("userAgentSupported", 1);
        mPost.put("full_url_supported", 1);
        mPost.put("market_url_supported", 1);
        mPost.put("md5_header", 1);
        mPost.put("forceroller", 1);
        mPost.put("roller_supported", 1);

        // An empty or missing user agent leaves the key out, while the userAgentSupported flag
        // above is still sent.
        if (!MRGSStringUtils.isEmpty(userAgent)) {
            mPost.put("userAgent", userAgent);
        }

        // A null history omits watch_history. Otherwise the history is converted to a map and
        // nested inside the post data.
        if (history != null) {
            mPost.put("watch_history", history.toMRGSMap());
        }

        mSendingParams.put("showcase", 1);
        mSendingParams.put("SEND_NOW", true);
        mSendingParams.put("DONT_RESEND", true);
        mSendingParams.put("NOT_STORE", true);
    }

    @NonNull
    public static MRGSRequest newRequest(@Nullable String userAgent, @Nullable WatchHistory history) {
        return new RollerAdsRequest(userAgent, history);
    }
}
