package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

/**
 * Запрос о клике по промокампании
 */
@Deprecated
public class GCClickAction extends MRGSRequest {

    private GCClickAction() {
        mGet.put("action", "iuas_click_campaign");
    }

    /**
     * Создание запроса
     *
     * @param campaignId  id промокампании
     * @param oldUserId   id предыдущего пользователя
     * @param oldOpenUdid uuid предыдущего пользователя
     * @return запрос о клике по промокампании
     */
    public static MRGSMap createRequest(String campaignId, String oldUserId, String oldOpenUdid) {
        GCClickAction request = new GCClickAction();
        request.mPost.put("campaign_id", campaignId);
        // The previous user's ids are put into the body as given, even when null.
        request.mPost.put("oldUserId", oldUserId);
        request.mPost.put("oldOpenUdid", oldOpenUdid);
        // Unlike the show and begin requests, a click is always flagged SEND_NOW.
        request.mSendingParams.put("SEND_NOW", true);
        return request.build();
    }

}
