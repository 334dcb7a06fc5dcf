/*
 * Reports showcase events for one campaign. A slider show records the campaign in history and
 * queues a show request. A click queues a click request. A load failure only logs and counts a
 * metric. Every method reads the Campaign passed to the constructor. The two sending methods
 * attach the device user agent, or an empty string when none is found; the request builders then
 * leave that key out.
 */
package games.my.mrgs.showcase.internal.metrics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.requests.AdvertisingClickAction;
import games.my.mrgs.showcase.internal.requests.AdvertisingCompleteRequest;
import games.my.mrgs.utils.optional.Optional;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdsEvents {
    private final Campaign campaign;

    public AdsEvents(@NonNull Campaign campaign) {
        this.campaign = campaign;
    }

    public void sendShowCampaignInSliderEvent(@NonNull Context context, @NonNull String rollerId) {
        MRGSLog.d("AdsEvents sendCampaignShowAction " + rollerId);

        // The campaign is written to history before the request is built, so a failure while
        // building the request does not undo the history entry.
        HistoryManager.getInstance().saveCampaign(campaign);

        // The roller id is wrapped with Optional.of here, so this show request always carries
        // roller_id next to campaign_id.
        MRGSTransferManager.addToSendingBuffer(
                AdvertisingCompleteRequest.newRequest(campaign.getId(), Optional.of(rollerId),
                        DeviceUtils.getUserAgent(context).orElse("")));
    }

    public void sendAdvertisingClicked(@NonNull Context context) {
        MRGSLog.vp("AdsEvents advertisingClicked id: " + campaign.getId());

        MRGSTransferManager.addToSendingBuffer(AdvertisingClickAction.createRequest(campaign.getId(),
                DeviceUtils.getUserAgent(context).orElse("")));
    }

    /**
     * Only logs and counts a metric; nothing is queued for sending.
     */
    public void sendCampaignFailed(String reason) {
        MRGSLog.error("AdsEvents campaign not loaded: " + campaign.getId() + " " + reason);

        AdsMetrics.contentLoadingError(campaign.getId());
    }
}
