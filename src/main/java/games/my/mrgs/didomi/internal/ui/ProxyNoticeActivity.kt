/*
 * Opens an activity whose only job is to give Didomi a host for its consent notice. The activity
 * finishes once Didomi reports the notice hidden and no longer visible.
 */
package games.my.mrgs.didomi.internal.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.HideNoticeEvent
import io.didomi.sdk.events.ShowNoticeEvent

internal class ProxyNoticeActivity : BaseProxyActivity() {
    override var didomiListener: EventListener? = object : EventListener() {
        override fun showNotice(event: ShowNoticeEvent) {
            super.showNotice(event)
        }

        override fun hideNotice(event: HideNoticeEvent) {
            // A hide event alone is not enough; the activity closes only when Didomi says the
            // notice is actually not visible.
            if (!Didomi.getInstance().isNoticeVisible) {
                closeActivity()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Didomi.getInstance().setupUI(this)
    }

    companion object {
        /**
         * Starts from the caller's activity with no extras, so the notice needs nothing else from
         * the caller.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, ProxyNoticeActivity::class.java))
        }
    }
}
