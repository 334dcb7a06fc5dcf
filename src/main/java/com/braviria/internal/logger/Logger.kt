/*
 * Holds only the log tag and severity enums; it has no logging code of its own.
 */
package com.braviria.internal.logger

/**
 * Tags and levels shared by the SDK's loggers.
 */
internal object Logger {
    enum class Tag { ADS, CORE, NETWORK, EVENT }

    enum class Level { DEBUG, INFO, WARNING, ERROR }
}
