/*
 * Opens an activity that asks Didomi to show its preferences screen, optionally at a view chosen
 * by the caller. The activity finishes when the preferences are hidden and no longer visible.
 */
package games.my.mrgs.didomi.internal.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.HidePreferencesEvent

internal class ProxyPreferenceActivity : BaseProxyActivity() {

    override var didomiListener: EventListener? = object : EventListener() {
        override fun hidePreferences(event: HidePreferencesEvent) {
            // Closing waits until Didomi reports the preferences not visible, not just on any hide
            // event.
            if (!Didomi.getInstance().isPreferencesVisible) {
                closeActivity()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when start received no view id; the value is passed to showPreferences unchanged.
        val viewId = intent.getStringExtra(EXTRA_VIEW_ID)
        Didomi.getInstance().showPreferences(this, viewId)
    }

    companion object {

        private const val EXTRA_VIEW_ID = "view"

        fun start(activity: Activity, viewId: String?) {
            val intent = Intent(activity, ProxyPreferenceActivity::class.java)
            intent.putExtra(EXTRA_VIEW_ID, viewId)
            activity.startActivity(intent)
        }
    }
}
