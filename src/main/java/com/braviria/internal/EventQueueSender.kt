package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.http.isSuccess
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * This is the queue of messages to be sent.
 *
 * Messages are persisted through a [MessageFileStore] until they are
 * sent. Once one is sent, it's removed from this queue.
 *
 * If a send fails and the attempt limit isn't reached, the message is
 * kept and sent later. If the limit is reached, or for some failure
 * types right away, it's discarded and not sent anymore.
 */
@Suppress("TooManyFunctions")
internal class EventQueueSender(
    private val deviceInfo: DeviceInfo,
    private val httpClient: HttpClient,
    private val enricher: EventPayloadBuilder,
    private val requestFactory: ConfigTracker,
    private val responseFactory: AppStateStore,
    val storage: MessageFileStore,
    override val coroutineContext: CoroutineContext,
) : CoroutineScope {
    @Volatile
    var lastRunMillis: Long = 0
    val lock = ReentrantLock()
    val condition = lock.newCondition()
    @Volatile
    var running = true
    /**
     * Runs sendLoop at the lowest priority, so queue work yields to other threads.
     */
    val senderThread = Thread(this::sendLoop, "NorthwindSendingQueueThread").apply {
        priority = Thread.MIN_PRIORITY
    }

    fun sendLoop() {
        // runBlocking holds this thread for as long as WaitForSignalTask runs.
        runBlocking { waitForSignal() }
    }

    suspend fun processQueue() {
        val stay = running
        if (stay && System.currentTimeMillis() - lastRunMillis >= 15000) return

        if (!deviceInfo.isNetworkConnected()) {
            LogCategory.NETWORK.log(NoInternetMessage)
            return
        }

        // Storage reads run on the IO dispatcher so the calling thread is not blocked.
        val messages = withContext(MainThreadUtils.ioDispatcher.value) { storage.readAllMessages() }
        if (messages.isEmpty()) {
            LogCategory.NETWORK.log(EmptyQueueMessage)
            return
        }

        for (cachedMsg in messages) {
            val msg = storage.getCachedMessage(cachedMsg)
            // An unreadable entry is skipped and left in storage, so it is seen again on the next
            // pass.
            if (msg == null) {
                LogCategory.NETWORK.log(MessageReadErrorMessage(cachedMsg))
                continue
            }

            if (msg.failedAttempts > 0) {
                val lastSendTime = System.currentTimeMillis()
                // Backoff: without a retryInterval the wait is 10 minutes per failed attempt. For
                // example, 3 failures mean 30 minutes after lastSendTime.
                val minInterval = msg.retryInterval ?: (EventQueueSender.TEN_MINUTES * msg.failedAttempts)
                val sendScheduledTime = msg.lastSendTime + minInterval
                // A scheduled time equal to now also counts as too early, and the message waits
                // for a later pass.
                if (sendScheduledTime >= lastSendTime) {
                    LogCategory.NETWORK.log(ScheduledTimeMismatchMessage(sendScheduledTime, msg))
                    continue
                }
            }

            try {
                val response = executeRequest(msg, EmptyRequestConfigurator)
                // A non-success status becomes an exception, so it goes through handleFailure like
                // any other failure.
                if (!response.status.isSuccess()) throw IllegalStateException("This response should failed before.")

                // The file is deleted before the event is emitted, so a subscriber never sees a
                // success for a message that is still queued.
                storage.deleteFile(cachedMsg)
                successEvents.value.emit(msg to response)
            } catch (e: Exception) {
                handleFailure(cachedMsg, msg, e)
            }
        }
    }

    /**
     * These are lazy, so no flow is allocated until it is first used.
     */
    val successEvents = lazy { MutableSharedFlow<Pair<ServerMessage, ServerResponse>>(extraBufferCapacity = 10) }
    val successFlow by lazy { successEvents.value.asSharedFlow() }
    val failureEvents = lazy { MutableSharedFlow<Pair<ServerMessage, Throwable>>(extraBufferCapacity = 10) }
    val failureFlow by lazy { failureEvents.value.asSharedFlow() }

    private suspend fun handleFailure(cachedMsg: String, msg: ServerMessage, e: Exception) {
        val ex = AppStateStore.toNetworkException(e)
        // Messages that accept any status code are also discarded on parse and coded failures.
        // Both branches always discard wrapped and unknown errors.
        val discardException = if (msg.acceptsAnyStatusCode) {
            ex is ConnectionException ||
                ex is TimeoutAppException ||
                ex is ServerException ||
                ex is RateLimitException ||
                ex is CodedMessageException ||
                ex is ParseException ||
                ex is CodedMessageFailure
        } else {
            ex is ConnectionException ||
                ex is TimeoutAppException ||
                ex is ServerException ||
                ex is RateLimitException ||
                ex is CodedMessageException
        } || ex is WrappedErrorException || ex is UnknownException

        if (discardException) {
            // These failure types are discarded and not re-queued.
            storage.deleteFile(cachedMsg)
            failureEvents.value.emit(msg to ex)
            return
        }

        // Otherwise it stays in the queue for a later retry while attempts remain.
        val newFailedAttempts = msg.failedAttempts + 1
        // For example, with maxAttempts of 3, failures 1 and 2 rewrite the file with the new
        // count, and the third deletes it.
        if (newFailedAttempts < msg.maxAttempts) {
            val newMsg = msg.updateState {
                failedAttempts = newFailedAttempts
                lastSendTime = System.currentTimeMillis()
            }
            // Persisting the new count in storage keeps the backoff growing across later passes.
            withContext(MainThreadUtils.ioDispatcher.value) { storage.ReplaceFileCoroutine(cachedMsg, newMsg) }
        } else {
            // Exceeded max attempts. Discard it.
            storage.deleteFile(cachedMsg)
            failureEvents.value.emit(msg to ex)
        }
    }

    suspend fun sendMessage(message: ServerMessage) {
        val configuredMsg = enricher.configure(message)
        val id = withContext(MainThreadUtils.ioDispatcher.value) { storage.writeMessage(configuredMsg) }
        // A non-null id means the write to storage succeeded.
        if (id != null) {
            LogCategory.NETWORK.log(MessageAlreadyQueuedMessage(message))
        } else {
            LogCategory.NETWORK.log(null, QueueAddFailureMessage(message))
        }
    }

    /**
     * Given a [ServerMessage] and for the [HttpClient] instance, it builds a valid request with
     * the proper type configured.
     *
     * In case of an exception, it's intercepted, logged and re-thrown as the mapped exception type.
     *
     * If the type of the [ServerMessage] request is [RequestModes], the message is updated
     * before the request is built.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun executeRequest(
        source: ServerMessage,
        requestConfigurator: HttpRequestBuilder.() -> Unit,
    ): ServerResponse = try {
        val sourceWithRequestId = when (source.type) {
            // Only BRAVIRIA messages get injectUidIfNeeded; all others are sent unchanged.
            RequestModes.BRAVIRIA -> source.updateState(RequestIdInjector)
            else -> source
        }

        val request = io.ktor.client.request.request(RequestConfigurer(requestFactory, sourceWithRequestId))
        val config = request.apply(requestConfigurator)

        val serverResponse = httpClient.request(config)
        // Parsing receives the original source, not the copy with the injected uid.
        responseFactory.handleResponse(source, serverResponse)
    } catch (e: Exception) {
        LogCategory.NETWORK.log(e, MakeMessageRequestErrorMessage)
        // Every exception is logged and rethrown as its mapped type, which handleFailure then
        // classifies.
        throw AppStateStore.toNetworkException(e)
    }

    private companion object {
        /**
         * 600,000 ms.
         */
        const val TEN_MINUTES = 10 * 60 * 1000L
    }
}
