/*
 * Sends a campaign's show and click events at most once each per instance, by handing requests to
 * the transfer manager's sending buffer. The show path also records the campaign in advert
 * history, and the click path does not.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSLog
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager
import games.my.mrgs.advertising.internal.requests.AdvertisingClickAction
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.utils.DeviceUtils
import java.util.concurrent.atomic.AtomicBoolean

@RestrictTo
internal class CommonEventSender(
    private val campaign: MRGSAdvertisingCampaign,
    private val payload: String?,
) {
    /**
     * These flags are per instance, so a new sender for the same campaign sends its events again.
     */
    private val isShowEventAlreadySent = AtomicBoolean(false)
    private val isClickEventAlreadySent = AtomicBoolean(false)

    fun onShow(context: Context) {
        // getAndSet marks the event as sent before the request is built, so a concurrent second
        // call returns here.
        if (isShowEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - show event has already been sent, id: ${campaign.id}")
            return
        }

        val request = AdvertisingCompleteRequest.createRequest(
            campaign.id,
            campaign.subId,
            false,
            payload ?: "",
            DeviceUtils.getUserAgent(context).orElse("")
        )

        MRGSTransferManager.addToSendingBuffer(request)
        AdvertHistoryManager.getInstance().saveCampaign(campaign)
    }

    fun onClick(context: Context) {
        if (isClickEventAlreadySent.getAndSet(true)){
            MRGSLog.vp("MRGSAdvertisingEvent - click event has already been sent, id: ${campaign.id}")
            return
        }

        val clickRequest = AdvertisingClickAction.createRequest(
            campaign.id,
            campaign.subId,
            DeviceUtils.getUserAgent(context).orElse("")
        )

        // The click helper returns a builder that is built here, while the show helper returns a
        // finished request.
        MRGSTransferManager.addToSendingBuffer(clickRequest.build())
    }
}
