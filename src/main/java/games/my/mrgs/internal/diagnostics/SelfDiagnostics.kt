/*
 * Singleton that owns the core diagnostic and turns each failure it reports into an error log line
 * and an mrgs_self_diagnostics tracker event. The test name and message go in customString1 and
 * customString2, and the diagnostic map goes in customParams.
 */
package games.my.mrgs.internal.diagnostics

import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSLog
import games.my.mrgs.tracker.MRGSTracker
import java.util.concurrent.TimeUnit

/**
 * Holds the core self-diagnostics; a failed check is logged and sent as a tracker event.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
object SelfDiagnostics {

    @JvmField
    val core: CoreDiagnostic = CoreDiagnostic { test, message, diagnostic -> onTestFailed(test, message, diagnostic) }

    private fun onTestFailed(test: Tests, message: String, diagnostic: Map<String, Any>) {
        MRGSLog.error("SelfDiagnostics ${test.name} failed: $message, diagnostic: $diagnostic")
        MRGSTracker.trackEvent(
            "mrgs_self_diagnostics",
            mutableMapOf("customString1" to test.name, "customString2" to message, "customParams" to diagnostic)
        )
    }

    /**
     * Each check fires when its step has not been reached within checkTime milliseconds.
     */
    enum class Tests(val checkTime: Long) {
        /**
         * CORE_INITIALIZATION and TRACKING_SESSIONS allow 10 000 ms, APPLICATION_RUN 30 000 ms.
         */
        CORE_INITIALIZATION(TimeUnit.SECONDS.toMillis(10)),
        TRACKING_SESSIONS(TimeUnit.SECONDS.toMillis(10)),
        APPLICATION_RUN(TimeUnit.SECONDS.toMillis(30))
    }
}
