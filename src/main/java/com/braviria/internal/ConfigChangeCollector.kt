/*
 * Applies each emitted remote config to logging by toggling composite logging and starting or
 * stopping remote debug flushing.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class ConfigChangeCollector(private val target: BraviriaImpl) : FlowCollector<RemoteConfigReader> {
    override suspend fun emit(value: RemoteConfigReader) {
        CompositeLogger.setEnabled(value.isDebugEnabled)
        val logger = target.logger
        // A missing remote config or flag counts as disabled.
        val debug = value.remoteConfig?.debugRemoteEnabled?.value ?: false
        logger.debugEnabled = debug
        if (debug) {
            logger.flushTask.start()
        } else {
            // Buffered entries are dropped under the buffer's lock before flushing stops.
            synchronized(logger.buffer) {
                logger.buffer.clear()
            }
            logger.flushTask.stop()
        }
    }

}
