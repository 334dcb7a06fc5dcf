/*
 * Retries Didomi initialization after it fails. As a Didomi event listener, it reacts to an error
 * event by scheduling one delayed retry on the main thread. It reacts to a ready event by calling
 * initialized() on the DidomiDiagnostic integration info and clearing the pending-retry flag. The
 * retry itself is the listener lambda passed in, and it runs only if Didomi is still not ready and
 * auto re-initialization has not been switched off in the meantime.
 */
package games.my.mrgs.didomi.internal

import android.os.Handler
import android.os.Looper

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.integration.MRGSIntegrationCheck

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ErrorEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent

import java.util.concurrent.atomic.AtomicBoolean

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class AutoReInitializer(
    private val didomi: Didomi,
    private val listener: () -> Unit
) : EventListener() {

    /**
     * True while a retry is scheduled, so a burst of error events queues at most one retry.
     */
    private val isReInitializationRunning = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var isAutoReInitializeEnabled = true

    fun setAutoReInitializeEnabled(enabled: Boolean) {
        isAutoReInitializeEnabled = enabled
    }

    override fun ready(event: ReadyEvent) {
        MRGSLog.d("MRGSDidomiAutoReInitializer#onReady")

        MRGSIntegrationCheck.getDiagnosticInfo(DidomiDiagnostic::class.java).initialized()

        if (isReInitializationRunning.get()) {
            isReInitializationRunning.set(false)
            handler.removeCallbacks(::onReinitialize)
        }
    }

    override fun error(event: ErrorEvent) {
        MRGSLog.d("MRGSDidomiAutoReInitializer#onError: ${event.errorMessage}")

        if (!didomi.isReady && isAutoReInitializeEnabled && !isReInitializationRunning.get()) {
            isReInitializationRunning.set(true)
            handler.postDelayed(::onReinitialize, 3_000)
        }
    }

    @VisibleForTesting
    fun onReinitialize() {
        // Cleared first so a later error event can schedule a new retry, even when this attempt is
        // skipped below.
        isReInitializationRunning.set(false)

        if (didomi.isReady) {
            MRGSLog.d("MRGSDidomiAutoReInitializer skip reinitialization, cause: Didomi is ready.")
            return
        }

        if (!isAutoReInitializeEnabled) {
            MRGSLog.d("MRGSDidomiAutoReInitializer skip reinitialization, cause: AutoReInitializer was disabled.")
            return
        }

        listener.invoke()
    }
}
