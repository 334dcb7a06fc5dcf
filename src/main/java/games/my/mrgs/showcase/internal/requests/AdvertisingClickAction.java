/*
 * Builds the request map for a campaign click. The action goes in the get parameters, the campaign
 * id and user agent go in the post fields, and SEND_NOW is set in the sending params.
 */
package games.my.mrgs.showcase.internal.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

public class AdvertisingClickAction extends MRGSRequest {

    private AdvertisingClickAction() {
        mGet.put("action", "iuas_click_campaign");
    }

    public static MRGSMap createRequest(String pCampaignId, String userAgent) {
        AdvertisingClickAction mrgsRequest = new AdvertisingClickAction();
        mrgsRequest.mPost.put("campaign_id", pCampaignId);
        mrgsRequest.mSendingParams.put("SEND_NOW", true);
        // The empty-string fallback from AdsEvents is left out rather than sent as a blank value.
        if (!MRGSStringUtils.isEmpty(userAgent)) {
            mrgsRequest.mPost.put("userAgent", userAgent);
        }

        return mrgsRequest.build();
    }
}
