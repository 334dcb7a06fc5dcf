package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

/**
 * Запрос на оповещение о показе промокампании
 */
@Deprecated
public class GCCampaignCompleteRequest extends MRGSRequest {

    private GCCampaignCompleteRequest() {
        // Uses the same campaign_id body field as the begin request, but with the show action.
        mGet.put("action", "iuas_show_campaign");
    }

    /**
     * Создание запроса на показ промокампании
     *
     * @param campaignId id промокампании
     * @return запрос на показ промокампании
     */
    public static MRGSMap createRequest(String campaignId) {
        GCCampaignCompleteRequest request = new GCCampaignCompleteRequest();
        request.mPost.put("campaign_id", campaignId);

        return request.build();
    }
}
