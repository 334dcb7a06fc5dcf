/*
 * Shared state for the ad code. Its dependencies are injected from the SDK's own Koin container,
 * not from the global one. load lets CachedSessionRestorer report and delete the ads of the
 * previous run, and the jobs restoreCompletion and preloadJob let ad loads wait for that restore
 * and for the prefetch. Each send method wraps its report in a one-use helper that is given this
 * holder.
 */
package com.braviria.internal

import android.content.SharedPreferences
import com.braviria.ads.AptError
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import org.json.JSONObject
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The ad repository: the folders of cached ads and of prefetched files, the jobs that ad loads
 * wait for, and the reports about ads.
 */
internal class AdInfoHolder : KoinComponent {
    val eventTracker: EventTracker by inject()
    val sender: EventQueueSender by inject()
    val requestExecutor: RequestExecutor by inject()
    val downloader: FileDownloader by inject()
    /**
     * A Lazy, so the preferences are resolved only when first used.
     */
    val preferences: Lazy<SharedPreferences> by inject(ApiModule.prefsQualifier)
    private val configReader: RemoteConfigReader by inject()
    private val filesDir: File by inject(ApiModule.fileQualifier)

    /** One folder per loaded ad, named by its bid id; served to the WebView. */
    val cacheDir: File
        get() = File(filesDir, ADS_DIR).apply { mkdirs() }

    /** Files that many ads share, fetched once from the prefetch manifest. */
    val prefetchDir: File
        get() = File(filesDir, PREFETCH_DIR).apply { mkdirs() }

    /**
     * Null until a config has been fetched or restored from storage.
     */
    val remoteConfig: RemoteConfig?
        get() = configReader.remoteConfig

    /** Completed once the ads left from the last run were reported and removed. */
    val restoreCompletion: CompletableJob = Job()
    /**
     * The same job object as restoreCompletion, typed as a plain Job, so callers can wait on it
     * but not complete it.
     */
    val initJob: Job get() = restoreCompletion

    /** Completed once the prefetch finished, well or not. */
    val preloadJob: CompletableJob = Job()

    /**
     * Volatile, so a job assigned on one thread is seen by readers on other threads.
     */
    @Volatile
    var job: Job = Job()

    /**
     * Every inject above resolves against sdkKoin(), not against Koin's global context.
     */
    override fun getKoin(): Koin = sdkKoin()

    /**
     * Reports and removes the ads that the last run loaded and never finished showing.
     */
    suspend fun load() {
        CachedSessionRestorer(this).restore()
    }

    /**
     * Lets code that doesn't suspend run load with its own continuation. It returns
     * COROUTINE_SUSPENDED if load suspends, or else load's result, and it starts on the caller's
     * thread with no dispatcher.
     */
    fun resume(continuation: Continuation<Any?>): Any? =
        suspend { load() }.startCoroutineUninterceptedOrReturn(continuation)

    fun sendAdViewEvent(ad: AdInfo) {
        AdViewStartSignal(ad, this).start()
    }

    suspend fun sendAdErrorEvent(bidId: String, error: AptError) {
        AdErrorEventSender(this, bidId, error).send()
    }

    /**
     * Reports the loss of a bid to the tracker and to its loss urls.
     */
    fun sendEvents(payload: JSONObject?, action: String, events: List<Any?>, request: CloseReason) {
        // Only the LossUrlConfig entries of events are kept. Items of any other type are dropped
        // without notice.
        AdLossNotifier(this, action, payload, events.filterIsInstance<LossUrlConfig>(), request).send()
    }

    companion object {
        /**
         * Both folders sit side by side under the injected files dir. The cacheDir and prefetchDir
         * getters call mkdirs on every access, so the folders exist again even after being
         * deleted.
         */
        const val ADS_DIR = "braviria_ads"
        const val PREFETCH_DIR = "braviria_prefetch"
    }
}
