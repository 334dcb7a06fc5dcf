/*
 * Bridges Didomi SDK events to a wrapped MRGSDidomiListener by implementing both Didomi's
 * EventListener and MRGSDidomiListener. Ready and consent-changed events go through
 * onReceiveConsentStatus, which notifies the wrapped listener on a background thread. Skipped
 * initialization is forwarded on the UI thread.
 */
package games.my.mrgs.didomi.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSThreadUtil

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent

@RestrictTo
class ThirdPartyLibraryInitializerAdapter(
    private val didomi: Didomi,
    private val listener: MRGSDidomiListener
) : EventListener(), MRGSDidomiListener {

    /**
     * If consent is not required, the status is reported at once. If it is required, the status is
     * reported only after acceptance; otherwise the listener hears nothing until a consentChanged
     * event.
     */
    override fun ready(event: ReadyEvent) {
        if (!didomi.isConsentRequired) {
            onReceiveConsentStatus()
            return
        }
        if (didomi.hasAcceptedAgreement()) {
            onReceiveConsentStatus()
        }
    }

    override fun consentChanged(event: ConsentChangedEvent) {
        onReceiveConsentStatus()
    }

    override fun onReceiveConsentStatus() {
        MRGSThreadUtil.invokeInBackground(listener::onReceiveConsentStatus)
    }

    override fun onInitializationSkipped(reason: MRGSDidomi.InitializationSkipReason) {
        ThreadUtils.runOnUiThread { listener.onInitializationSkipped(reason) }
    }
}
