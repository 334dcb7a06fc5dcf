/*
 * Collects the sending queue's failures and sends the filtered pairs to an EventTrackingCollector
 * bound to this tracker.
 */
package com.braviria.internal

internal suspend fun EventTracker.observeSendingQueue() {
    sendingQueue.failureFlow
        .collect(FilteringFlowCollector2(EventTrackingCollector(this)))
}
