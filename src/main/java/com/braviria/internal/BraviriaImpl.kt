/*
 * Implements the public Braviria entry point. initialize runs once and builds a private Koin, and
 * the lazy service fields resolve from it afterwards. Every lazy field goes through sdkKoin(), so
 * reading one before koin is set throws IllegalStateException. scope uses a SupervisorJob, so one
 * failed child coroutine does not cancel the others.
 */
package com.braviria.internal

import android.content.Context
import android.os.SystemClock
import com.braviria.Braviria
import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * The SDK: validates the key, starts its own Koin, activates OMID and launches the startup work.
 */
internal class BraviriaImpl : Braviria() {
    /**
     * started guards against repeated initialize calls; initialized is set only after every
     * startup step and backs isInitialized.
     */
    private val started = AtomicBoolean(false)
    private val initialized = AtomicBoolean(false)

    lateinit var context: Context
    lateinit var config: BraviriaConfig
    lateinit var params: BraviriaParams

    @Volatile
    var koin: Koin? = null

    val logger = BufferedLogger()

    val scope = CoroutineScope(SupervisorJob() + CoroutineName("Braviria") + MainThreadUtils.defaultDispatcher.value)

    val adsScope: Lazy<AdsCenterScope> = lazy { sdkKoin().get() }
    val adsCenterScope: Lazy<AdsCenterScope> get() = adsScope
    val adsService: Lazy<AdsService> = lazy { sdkKoin().get() }
    val serviceHolder: Lazy<PrefsHolder> = lazy { sdkKoin().get() }
    val eventTracker: Lazy<EventTracker> = lazy { sdkKoin().get() }
    val sessionManager: Lazy<SessionManager> = lazy { sdkKoin().get() }
    val eventQueueSender: Lazy<EventQueueSender> = lazy { sdkKoin().get() }

    override val isInitialized: Boolean
        get() = initialized.get()

    override fun initialize(context: Context, appKey: String, config: BraviriaConfig, params: BraviriaParams) {
        LogCategory.CORE.log(SdkStartMessage)
        // compareAndSet lets exactly one caller proceed; any other call logs a warning and
        // returns.
        if (!started.compareAndSet(false, true)) {
            LogCategory.CORE.warn(StartAlreadyCalledMessage)
            return
        }
        val startedAt = SystemClock.elapsedRealtime()
        try {
            AppKeyValidator.validateAppKey(appKey)
        } catch (e: ValidationException) {
            // Clearing started lets a later call with a valid key try again; the validation error
            // is still rethrown.
            started.set(false)
            LogCategory.CORE.logError(e, AppKeyValidationMessage)
            throw e
        }
        // Only the application context is kept, so an Activity passed in is not retained.
        this.context = context.applicationContext
        this.config = config
        this.params = params
        (context.applicationContext as? android.app.Application)?.let { LifecycleWatcher.start(it) }
        // koin must be assigned before the sdkKoin() calls below, or they throw.
        koin = koinApplication(KoinStartupAction(appKey, this)).koin
        LogCategory.remote = logger
        sdkKoin().get<OmidActivator>().activate(this.context)
        AppStartupTask(scope, this).start()
        // Set last, so isInitialized stays false if any earlier step throws.
        initialized.set(true)
        // Logs the startup time in milliseconds, measured with elapsedRealtime.
        LogCategory.CORE.log(InitFinishedLogMessage(SystemClock.elapsedRealtime() - startedAt))
    }

    /**
     * Follows the remote config: debug logging and the remote log buffer.
     */
    suspend fun readStateFlow() {
        StateFlowCollector(this).invoke(scope)
    }

    suspend fun handlePlaybackChange(state: PlaybackState) {
        PlaybackStateCollector(this).emit(state)
    }
}

/**
 * The started SDK's own Koin, kept apart from any Koin the game runs.
 */
internal fun sdkKoin(): Koin =
    (Braviria.instance as BraviriaImpl).koin ?: throw IllegalStateException("Braviria SDK is not initialized.")
