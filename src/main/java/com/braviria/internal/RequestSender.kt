/*
 * Turns a fixed URL into a server message using the tracker's request settings, then queues it
 * without waiting for delivery.
 */
package com.braviria.internal

import java.net.URL
import kotlinx.coroutines.launch

/** Sends a tracking request to [urlString] asynchronously. */
internal class RequestSender(
  private val context: AdsProvider,
  private val urlString: String,
  private val enabled: Boolean,
  private val timeout: Int,
) {

  suspend fun send() {
    val tracker = context.eventTracker

    // URL throws MalformedURLException here if urlString is not a valid URL.
    val requestBuilder =
      CustomUrlRequestBuilder(RequestBuilder(enabled, timeout, tracker), URL(urlString))
    val urlRequest = ConfigBuilder().apply { requestBuilder.invoke(this) }
    val message = ServerMessage(urlRequest)

    val sendingQueue = tracker.sendingQueue
    // Launching in the queue's own scope lets send return before sendMessage finishes.
    sendingQueue.launch { sendingQueue.sendMessage(message) }
  }
}
