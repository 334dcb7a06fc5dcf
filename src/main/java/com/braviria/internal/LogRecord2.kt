/*
 * Timestamped log message; hashCode combines timestamp and msg, and equals is still the generated
 * one.
 */
package com.braviria.internal

internal data class LogRecord2(
    val msg: String,
    val timestamp: Long
) {

    override fun hashCode(): Int = timestamp.hashCode() * 31 + msg.hashCode()

    override fun toString(): String = "LogRecord(timestamp=$timestamp, msg=$msg)"
}
