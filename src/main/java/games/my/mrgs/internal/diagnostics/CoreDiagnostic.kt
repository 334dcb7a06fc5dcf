/*
 * Records which startup checkpoints of the SDK have been reached and reports, through the
 * constructor's listener, any checkpoint whose follow-up step does not come in time. Three
 * watchdogs run on the main looper: core initialization is armed by onCoreInitializationCalled and
 * cancelled by onCoreInitializationFinished, session tracking is armed by
 * onSubscribeOnLifecycleCalled and cancelled by onAppStartCalled, and applicationRun is armed by
 * onApplicationRunCalled and cancelled by onApplicationRunRequestCalled. If a watchdog fires
 * first, the listener gets the test, a message and a snapshot of every flag from
 * collectDiagnostic.
 */
package games.my.mrgs.internal.diagnostics

import android.os.Handler
import android.os.Looper
import androidx.annotation.RestrictTo
import games.my.mrgs.internal.diagnostics.SelfDiagnostics.Tests
import games.my.mrgs.internal.lifecycle.LifecycleWatcher

/**
 * Collect and send core diagnostics.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CoreDiagnostic(onTestFailedListener: Function3<Tests, String, Map<String, Any>, Unit>) {
    /**
     * Every flag starts false and is only ever set to true by its matching method and never reset,
     * so a snapshot shows each checkpoint reached since construction.
     */
    private var isInitProviderCalled: Boolean = false
    private var isInitProviderCalledWithApp: Boolean = false
    private var isInitProviderInitializedWatcher: Boolean = false
    private var isApplicationRunCalled: Boolean = false
    private var isApplicationRunWithDeviceIdCalled: Boolean = false
    private var isApplicationRunRequestCalled: Boolean = false
    private var isApplicationRunResponseSuccess: Boolean = false
    private var isApplicationRunResponseFailed: Boolean = false

    private var isCoreInitializationCalled: Boolean = false
    private var isCoreInitializationFinished: Boolean = false
    private var isSubscribeOnLifecycleCalled: Boolean = false
    private var isOnAppStartCalled: Boolean = false
    private var isOnActivityResumeCalled: Boolean = false

    /**
     * Set by noMissedEvent, missedOneEvent, missedTwoEvents and missedEventBlocked; nothing here
     * makes them exclusive, so several may be true in one snapshot.
     */
    private var noWatcherMissedEvent: Boolean = false
    private var hasWatcherMissedOneEvent: Boolean = false
    private var hasWatcherMissedTwoEvents: Boolean = false
    private var hasWatcherMissedEventBlocked: Boolean = false

    private val onTestFailedListener: Function3<Tests, String, Map<String, Any>, Unit> = onTestFailedListener
    /**
     * Watchdog runnables run on the main thread; each Tests checkTime is the postDelayed delay in
     * milliseconds.
     */
    private var checkRunner: Handler = Handler(Looper.getMainLooper())

    /**
     * Builds a new nested map on each call, so a report shows flag values and the LifecycleWatcher
     * dump at failure time; it is mutable so testApplicationRunFailed can add a key.
     */
    private fun collectDiagnostic(): MutableMap<String, Any> {
        return mutableMapOf(
            "init_provider" to mutableMapOf(
                "init_called" to isInitProviderCalled,
                "with_application" to isInitProviderCalledWithApp,
                "session_watcher_initialization_called" to isInitProviderInitializedWatcher
            ),
            "session_watcher" to mutableMapOf(
                "no_missed_event" to noWatcherMissedEvent,
                "missed_one_event" to hasWatcherMissedOneEvent,
                "missed_two_events" to hasWatcherMissedTwoEvents,
                "missed_event_blocked" to hasWatcherMissedEventBlocked,
                "dump" to LifecycleWatcher.getInstance().dump()
            ),
            "core" to mutableMapOf(
                "initialization_called" to isCoreInitializationCalled,
                "initialization_finished" to isCoreInitializationFinished,
                "session_tracking_subscribed" to isSubscribeOnLifecycleCalled,
                "on_app_start_called" to isOnAppStartCalled,
                "on_activity_resume_called" to isOnActivityResumeCalled
            ),
            "application_run" to mutableMapOf(
                "called" to isApplicationRunCalled,
                "with_device_id" to isApplicationRunWithDeviceIdCalled,
                "request_called" to isApplicationRunRequestCalled,
                "response_success" to isApplicationRunResponseSuccess,
                "response_failed" to isApplicationRunResponseFailed
            )
        )
    }

    fun onInitProviderCalled() {
        isInitProviderCalled = true
    }

    fun onInitProviderCalledWithApp() {
        isInitProviderCalledWithApp = true
    }

    fun initProviderInitializedWatcher() {
        isInitProviderInitializedWatcher = true
    }

    fun noMissedEvent() {
        noWatcherMissedEvent = true
    }

    fun missedOneEvent() {
        hasWatcherMissedOneEvent = true
    }

    fun missedTwoEvents() {
        hasWatcherMissedTwoEvents = true
    }

    fun missedEventBlocked() {
        hasWatcherMissedEventBlocked = true
    }

    fun onCoreInitializationCalled() {
        isCoreInitializationCalled = true
        // Posting again on a repeat call queues another copy; removeCallbacks later clears every
        // pending copy of this runnable.
        checkRunner.postDelayed(testCoreInitialization,
            Tests.CORE_INITIALIZATION.checkTime
        )
    }

    fun onCoreInitializationFinished() {
        isCoreInitializationFinished = true
        // If this comes after checkTime has elapsed, the failure has already been reported and
        // this only records the flag.
        checkRunner.removeCallbacks(testCoreInitialization)
    }

    /**
     * Held in a field so the same instance is passed to both postDelayed and removeCallbacks.
     */
    private val testCoreInitialization: Runnable = Runnable { testCoreInitializationFailed() }

    private fun testCoreInitializationFailed() {
        val from = Tests.CORE_INITIALIZATION
        val message = "core initialization was not finished"
        val diagnostic = collectDiagnostic()
        onTestFailedListener.invoke(from, message, diagnostic)
    }

    fun onSubscribeOnLifecycleCalled() {
        isSubscribeOnLifecycleCalled = true
        checkRunner.postDelayed(testSubscribeOnLifecycle,
            Tests.TRACKING_SESSIONS.checkTime
        )
    }

    fun onAppStartCalled() {
        isOnAppStartCalled = true
        // Only app start cancels the tracking watchdog; onActivityResumeCalled records a flag but
        // cancels nothing.
        checkRunner.removeCallbacks(testSubscribeOnLifecycle)
    }

    fun onActivityResumeCalled() {
        isOnActivityResumeCalled = true
    }

    private val testSubscribeOnLifecycle: Runnable = Runnable { testSubscribeOnLifecycleFailed() }

    private fun testSubscribeOnLifecycleFailed() {
        val from = Tests.TRACKING_SESSIONS
        val message = "tracking session is broken"
        val diagnostic = collectDiagnostic()
        onTestFailedListener.invoke(from, message, diagnostic)
    }

    fun onApplicationRunCalled() {
        // Only the first call arms the watchdog; later calls change nothing.
        if (!isApplicationRunCalled) {
            isApplicationRunCalled = true
            checkRunner.postDelayed(testApplicationRun,
                Tests.APPLICATION_RUN.checkTime
            )
        }
    }

    fun onApplicationRunWithDeviceIdCalled() {
        isApplicationRunWithDeviceIdCalled = true
    }

    fun onApplicationRunRequestCalled() {
        // Only the first request cancels the watchdog; a request seen before
        // onApplicationRunCalled cancels nothing, so the later timer would still fire.
        if (!isApplicationRunRequestCalled) {
            isApplicationRunRequestCalled = true
            checkRunner.removeCallbacks(testApplicationRun)
        }
    }

    private val testApplicationRun: Runnable = Runnable { testApplicationRunFailed() }

    /**
     * The watchdog runnable passes no argument, so from that path the server response key is never
     * added; a non-empty value such as "timeout" would appear under
     * application_run_server_response.
     */
    private fun testApplicationRunFailed(serverResponse: String? = null) {
        val from = Tests.APPLICATION_RUN
        val message = "applicationRun was not sent"
        val diagnostic = collectDiagnostic()
        if (!serverResponse.isNullOrEmpty()) {
            diagnostic["application_run_server_response"] = serverResponse
        }
        onTestFailedListener.invoke(from, message, diagnostic)
    }
}
