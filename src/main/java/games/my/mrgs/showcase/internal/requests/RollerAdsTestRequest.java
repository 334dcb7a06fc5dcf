/*
 * Describes the test variant of the roller request. It asks for one campaign by its integer
 * iuas_id and sets the same capability flags plus roller. Unlike RollerAdsRequest, it sends no
 * user agent and no userAgentSupported flag.
 */
package games.my.mrgs.showcase.internal.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.showcase.internal.history.WatchHistory;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RollerAdsTestRequest extends MRGSRequest {

    private RollerAdsTestRequest(int iuasId, @Nullable WatchHistory history) {
        mGet.put("action", "iuas_test_campaign");
        mPost.put("iuas_id", iuasId);

        mPost.put("full_url_supported", 1);
        mPost.put("market_url_supported", 1);
        mPost.put("md5_header", 1);
        mPost.put("roller", 1);
        mPost.put("roller_supported", 1);
        mPost.put("forceroller", 1);

        // Watch history is optional here too: null leaves the key out, otherwise it is nested as a
        // map.
        if (history != null) {
            mPost.put("watch_history", history.toMRGSMap());
        }

        mSendingParams.put("showcase", 1);
        mSendingParams.put("SEND_NOW", true);
        mSendingParams.put("NOT_STORE", true);
        mSendingParams.put("DONT_RESEND", true);
    }

    @NonNull
    public static MRGSRequest newRequest(int iuasId, @Nullable WatchHistory history) {
        return new RollerAdsTestRequest(iuasId, history);
    }
}
