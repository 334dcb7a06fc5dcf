/*
 * A Koin logger created at ERROR level. display sends ERROR lines through CORE.error and every
 * other level through CORE.log, which writes at debug level.
 */
package com.braviria.internal

import org.koin.core.logger.Level
import org.koin.core.logger.Logger

/**
 * Sends Koin's own log lines to the SDK's CORE channel.
 */
internal class KoinLogger : Logger(Level.ERROR) {
    override fun display(level: Level, msg: String) {
        if (level == Level.ERROR) LogCategory.CORE.error { msg } else LogCategory.CORE.log { msg }
    }
}
