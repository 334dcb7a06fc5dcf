/*
 * Builds the request map for a campaign show. The campaign id is always set; roller id and user
 * agent are added only when given.
 */
package games.my.mrgs.showcase.internal.requests;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertisingCompleteRequest extends MRGSRequest {

    private AdvertisingCompleteRequest() {
        mGet.put("action", "iuas_show_campaign");
    }

    @NonNull
    public static MRGSMap newRequest(@NonNull String pCampaignId, @NonNull Optional<String> pRollerId, @NonNull String userAgent) {
        AdvertisingCompleteRequest mrgsRequest = new AdvertisingCompleteRequest();
        mrgsRequest.mPost.put("campaign_id", pCampaignId);
        // An empty Optional omits the roller_id key entirely rather than sending a blank value.
        if (pRollerId.isPresent()) {
            mrgsRequest.mPost.put("roller_id", pRollerId.get());
        }
        // The user agent follows the same rule: an empty string, which AdsEvents passes when none
        // is found, leaves the key out.
        if (!MRGSStringUtils.isEmpty(userAgent)) {
            mrgsRequest.mPost.put("userAgent", userAgent);
        }
        return mrgsRequest.build();
    }
}
