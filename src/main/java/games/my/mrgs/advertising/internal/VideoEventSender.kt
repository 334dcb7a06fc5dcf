/*
 * Turns one cross-promo video campaign's player callbacks into tracking traffic. Most callbacks
 * pass the campaign's tracking URL lists to AdTrackingLinkManager, while the show and click
 * callbacks build requests for MRGSTransferManager's sending buffer. Each event kind has its own
 * AtomicBoolean, so repeated callbacks on one instance fire it at most once. onStartVideo records
 * the first start time and onPauseVideo counts pauses, and onShowCompleted reads both, so they
 * only appear in the show request if they run before it. Video and banner clicks share the single
 * click request built in onClick but keep separate tracking lists.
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
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

@RestrictTo
class VideoEventSender(
    private val campaign: MRGSAdvertisingCampaign,
    private val payload: String?,
) {
    /**
     * Each flag is read and set by getAndSet(true) or compareAndSet, so only the first caller sees
     * false and sends that event.
     */
    private val isStartEventAlreadySent = AtomicBoolean(false)
    private val isShowEventAlreadySent = AtomicBoolean(false)
    private val isCompletedEventAlreadySent = AtomicBoolean(false)
    private val isErrorEventAlreadySent = AtomicBoolean(false)
    /**
     * This flag guards the shared click request, apart from the per-source flags for video and
     * banner clicks below.
     */
    private val isClickEventAlreadySent = AtomicBoolean(false)
    private val isClickVideoEventAlreadySent = AtomicBoolean(false)
    private val isClickBannerEventAlreadySent = AtomicBoolean(false)
    private val isMuteEventAlreadySent = AtomicBoolean(false)
    private val isFirstQuartileAlreadySent = AtomicBoolean(false)
    private val isMidpointAlreadySent = AtomicBoolean(false)
    private val isThirdQuartileAlreadySent = AtomicBoolean(false)

    /**
     * A value of -1 means no start has been recorded yet, and onShowCompleted then falls back to
     * the current time.
     */
    private var atStartWatchingTime = -1L
    private var pausedTimes = 0

    fun onStartVideo(context: Context) {
        // Only the first start is kept, so a later restart does not move the watch start time.
        if (atStartWatchingTime == -1L) {
            atStartWatchingTime = System.currentTimeMillis()
        }
        if (!isStartEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("Cross-promo startTrackingLinks.")
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.startTrackingLinks)
        }
    }

    fun onPauseVideo() {
        pausedTimes++

    }

    fun onVideoCompleted(context: Context) {
        if (!isCompletedEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("Cross-promo completeTrackingLinks.")
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.completeTrackingLinks)
        }
    }

    fun onVideoError(context: Context, message: String) {
        if (!isErrorEventAlreadySent.getAndSet(true)) {
            var errorLink = campaign.errorLink
            if (!errorLink.isNullOrEmpty()) {
                // The placeholder is replaced with the URL-encoded message; for example "timeout
                // 5s" becomes "timeout+5s", because URLEncoder encodes a space as a plus sign.
                if (errorLink.contains("[ERRORCODE]")) {
                    val code = URLEncoder.encode(message, "UTF-8")
                    errorLink = errorLink.replace("[ERRORCODE]", code)
                }
                errorLink.takeIf { it.isNotEmpty() }
                    ?.let { AdTrackingLinkManager.getInstance().addLinks(context, listOf(it)) }
            }
        }
    }

    fun onMuteVideo(context: Context) {
        if (!isMuteEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("Cross-promo muteTrackingLinks.")
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.geMuteTrackingLinks())
        }
    }

    fun onShowCompleted(context: Context, watchedTill: Long, by_timer: Boolean) {
        // The flag is set before the request is built, so a second call is only logged, even if
        // this first one fails later on.
        if (isShowEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - show event has already been sent, id: ${campaign.id}")
            return
        }
        val localUrl = payload ?: ""
        // If no user agent is available, an empty string is sent.
        val userAgent = DeviceUtils.getUserAgent(context).orElse("") as String
        // Without a recorded start, the start time is roughly the same as the queue time set
        // below.
        val atStart = if (atStartWatchingTime == -1L) {
            System.currentTimeMillis()
        } else {
            atStartWatchingTime
        }

        val showEvent =
            AdvertisingCompleteRequest.createVideoRequest(campaign.id, false, localUrl)
                .setWatchedTill(watchedTill)
                .sentByTimer(by_timer)
                .queueAddingDate(System.currentTimeMillis())
                .startWatchTime(atStart)
                .numberOfPauses(pausedTimes)
                .price(campaign.price)
                .serverPayload(campaign.serverPayload)
                .withUserAgent(userAgent)

        // The price pair is attached only when the price keeper returns one, with its first value
        // converted to Double.
        MRGSPriceKeeper.getInstance().finAnyPrice()?.let { m ->
            showEvent.ironSource(m.first.toDouble(), m.second)
        }

        MRGSTransferManager.addToSendingBuffer(showEvent.build())

        // The campaign goes into history only after its show request has been queued.
        AdvertHistoryManager.getInstance().saveCampaign(campaign)

    }

    fun onClickVideo(context: Context) {
        if (isClickVideoEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - click event has already been sent, id: ${campaign.id}")
        } else {
            // The shared click request is sent before this source's tracking links are queued.
            onClick(context)
            MRGSLog.d("Cross-promo clickTrackingLinks.")
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.clickTrackingLinks)

        }
    }

    fun onClickBanner(context: Context) {
        if (isClickBannerEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - click event has already been sent, id: ${campaign.id}")
        } else {
            onClick(context)
            MRGSLog.d("Cross-promo companionClickTracking.")
            AdTrackingLinkManager.getInstance()
                .addLinks(context, campaign.companionClickTrackingLinks)
        }
    }

    /**
     * The progress value is compared to fractions of the video. Each threshold is checked on its
     * own, so a single call at 0.8 fires the first quartile, midpoint and third quartile in that
     * order.
     */
    fun onPlayerProgress(context: Context, progress: Double) {
        if (!isFirstQuartileAlreadySent.get() && progress >= 0.25) {
            isFirstQuartileAlreadySent.set(true)
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.firstQuartileTrackingLinks)
            MRGSLog.d("Progress observing: first quartile tracking sent")
        }
        if (!isMidpointAlreadySent.get() && progress >= 0.5) {
            isMidpointAlreadySent.set(true)
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.midpointTrackingLinks)
            MRGSLog.d("Progress observing: midpoint tracking sent")
        }
        if (!isThirdQuartileAlreadySent.get() && progress >= 0.75) {
            isThirdQuartileAlreadySent.set(true)
            AdTrackingLinkManager.getInstance().addLinks(context, campaign.thirdQuartileTrackingLinks)
            MRGSLog.d("Progress observing: third quartile tracking sent")
        }
    }

    private fun onClick(context: Context) {
        // Whichever of video or banner clicks first reaches this point sends the request, and the
        // other only adds its own tracking links.
        if (isClickEventAlreadySent.compareAndSet(false, true)) {
            val userAgent = DeviceUtils.getUserAgent(context)
                .orElse("") as String
            val clickEvent = AdvertisingClickAction.createRequest(
                campaign.id,
                campaign.subId,
                userAgent
            )
            clickEvent.setPrice(campaign.price)
            clickEvent.setServerPayload(campaign.serverPayload)

            MRGSPriceKeeper.getInstance().finAnyPrice()?.let { m ->
                clickEvent.ironSource(m.first.toDouble(), m.second)
            }

            MRGSTransferManager.addToSendingBuffer(clickEvent.build())
        }
    }
}
