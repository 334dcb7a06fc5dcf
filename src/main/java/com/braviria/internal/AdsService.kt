/*
 * Fetches the remote config in its own scope on the IO dispatcher. syncData sends a "config"
 * action request, parses the answer, sets it on the shared RemoteConfigReader and stores its json.
 * On any Exception it falls back to the stored json, if there is any. Either way, the reader is
 * emitted once at the end.
 */
package com.braviria.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/**
 * Syncs the remote config: asks the "config" action, keeps the answer in [ConfigStore] and, when
 * the server can't be reached, falls back to the stored one. Each config read is emitted.
 */
internal class AdsService(
    private val remoteConfigReader: RemoteConfigReader,
    private val requestExecutor: RequestExecutor,
    private val prefsHolder: PrefsHolder,
) : CoroutineScope, KoinComponent {
    /**
     * A SupervisorJob, so one failed child coroutine doesn't cancel the service's other work.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName("AdsService") + MainThreadUtils.ioDispatcher.value

    private val configStore by lazy(ConfigStoreResolver(this))

    /**
     * replay = 1 keeps the last emission, so a collector that subscribes after a sync still gets
     * the reader.
     */
    private val mutableEvents = MutableSharedFlow<RemoteConfigReader>(replay = 1, extraBufferCapacity = 10)

    val events: SharedFlow<RemoteConfigReader> = mutableEvents.asSharedFlow()

    override fun getKoin(): Koin = sdkKoin()

    suspend fun syncData() {
        try {
            val message = ServerMessage(ConfigBuilder().apply { ActionRequestBuilder(EmptyRequestBuilder, "config").invoke(this) })
            val response = ConfigFetcher.fetchConfig(requestExecutor.execute(message, DefaultRequestOptions))
            // Set before the save, so readers use the new config even before it is stored.
            remoteConfigReader.remoteConfig = response.config
            configStore.save(response.config.json)
        } catch (e: Exception) {
            LogCategory.CORE.log(e, RemoteConfigErrorMessage)
            // null when no config was ever saved. remoteConfig then stays as it was, which may be
            // null.
            val stored = configStore.load()
            if (stored == null) {
                LogCategory.CORE.log(RestoreConfigSkippedMessage)
            } else {
                remoteConfigReader.remoteConfig = RemoteConfig(stored)
            }
        }
        // Emitted after a success and after a fallback alike, so subscribers learn that a sync
        // ended, not that it succeeded.
        mutableEvents.emit(remoteConfigReader)
    }
}
