/*
 * Records Didomi consent UI events as MRGS metrics keyed by the EventId codes. Each SDK callback
 * funnels into onSendEvent, which sends at once after onStart has run and otherwise queues the id
 * in unsentEvents. onStart flips the flag and flushes the queue on a background executor, keeping
 * the queued order.
 */
package games.my.mrgs.didomi.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSMetrics
import games.my.mrgs.utils.MRGSThreadUtil

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.NoticeClickMoreInfoEvent
import io.didomi.sdk.events.ShowNoticeEvent
import io.didomi.sdk.events.ShowPreferencesEvent

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class EventLogger(private val didomi: Didomi) : EventListener() {

    /**
     * Numeric ids passed as the last argument to MRGSMetrics.addMetric; changing a value changes
     * what is reported.
     */
    private object EventId {
        const val NOTICE_SHOW_NOTICE = 0
        const val NOTICE_CHANGED = 1
        const val NOTICE_ACCEPT_ALL = 2
        const val NOTICE_DECLINE_ALL = 3
        const val NOTICE_PARTIAL = 4
        const val NOTICE_CLICK_MORE_INFO = 5
        const val DIDOMI_STATUS_COOKIES = 6
        const val DIDOMI_STATUS_CREATE_ADS_PROFILE = 7
        const val DIDOMI_STATUS_SELECT_PERSONALIZED_ADS = 8
        const val PREFERENCES_SHOW_PREFERENCES = 9
    }

    @Volatile
    private var canSendEventsImmediately = false

    /**
     * Guarded by its own monitor, both in onSendEvent and in the flush task.
     */
    private val unsentEvents = ArrayList<Int>()

    override fun showNotice(event: ShowNoticeEvent) {
        onSendEvent(EventId.NOTICE_SHOW_NOTICE)
    }

    override fun showPreferences(event: ShowPreferencesEvent) {
        // Opening preferences without the notice on screen also counts as a notice show, recorded
        // before the preferences event.
        if (!didomi.isNoticeVisible) {
            onSendEvent(EventId.NOTICE_SHOW_NOTICE)
        }
        onSendEvent(EventId.PREFERENCES_SHOW_PREFERENCES)
    }

    override fun noticeClickMoreInfo(event: NoticeClickMoreInfoEvent) {
        onSendEvent(EventId.NOTICE_CLICK_MORE_INFO)
    }

    /**
     * One change sends NOTICE_CHANGED, then exactly one acceptance-level id, then one id per
     * accepted purpose among cookies, create_ads_profile and select_personalized_ads; for example,
     * ACCEPTED_ALL with all three purposes accepted sends five ids.
     */
    override fun consentChanged(event: ConsentChangedEvent) {
        onSendEvent(EventId.NOTICE_CHANGED)

        val userStatus = didomi.userStatus

        when (userStatus.checkAcceptanceLevel()) {
            AcceptanceLevel.ACCEPTED_ALL -> onSendEvent(EventId.NOTICE_ACCEPT_ALL)
            AcceptanceLevel.DECLINED_ALL -> onSendEvent(EventId.NOTICE_DECLINE_ALL)
            AcceptanceLevel.PARTIAL -> onSendEvent(EventId.NOTICE_PARTIAL)
        }

        if (userStatus.purposes.hasAcceptedPurpose("cookies")) {
            onSendEvent(EventId.DIDOMI_STATUS_COOKIES)
        }

        if (userStatus.purposes.hasAcceptedPurpose("create_ads_profile")) {
            onSendEvent(EventId.DIDOMI_STATUS_CREATE_ADS_PROFILE)
        }

        if (userStatus.purposes.hasAcceptedPurpose("select_personalized_ads")) {
            onSendEvent(EventId.DIDOMI_STATUS_SELECT_PERSONALIZED_ADS)
        }
    }

    private fun onSendEvent(eventId: Int) {
        if (canSendEventsImmediately) {
            MRGSMetrics.addMetric(-20, 1, 0, eventId)
        } else synchronized(unsentEvents) {
            unsentEvents.add(eventId)
        }
    }

    fun onStart() {
        canSendEventsImmediately = true
        resendEvent()
    }

    private fun resendEvent() {
        if (unsentEvents.isEmpty()) {
            return
        }
        MRGSThreadUtil.getExecutor().submit {
            // Sending and clearing under one lock keeps ids from being added between the loop and
            // clear().
            synchronized(unsentEvents) {
                for (eventId in unsentEvents) {
                    MRGSMetrics.addMetric(-20, 1, 0, eventId)
                }
                unsentEvents.clear()
            }
        }
    }
}
