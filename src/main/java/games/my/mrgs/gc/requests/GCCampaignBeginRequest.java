package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

/**
 * Постановка на показ промокампании
 */
@Deprecated
public class GCCampaignBeginRequest extends MRGSRequest {

    private GCCampaignBeginRequest() {
        // The action is sent as a query parameter, while the campaign id goes in the request body.
        mGet.put("action", "iuas_begin_campaign");
    }

    /**
     * Создание запроса на начало промокампании
     *
     * @param campaignId id промокампании
     * @return запрос на начало промокампании
     */
    public static MRGSMap createRequest(String campaignId) {
        GCCampaignBeginRequest request = new GCCampaignBeginRequest();
        // The campaign id is added as given, with no check that it is non-null or non-empty.
        request.mPost.put("campaign_id", campaignId);

        return request.build();
    }
}
