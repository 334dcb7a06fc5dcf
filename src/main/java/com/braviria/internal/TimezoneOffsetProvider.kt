/*
 * Formats the default time zone's offset from UTC at the current instant as a sign plus hhmm.
 */
package com.braviria.internal

import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

internal object TimezoneOffsetProvider : () -> String {
    override fun invoke(): String {
        val timeZone = TimeZone.getDefault()
        val offsetMillis = timeZone.getOffset(Date().time)
        val offsetSec = offsetMillis / 1000
        val offsetMin = offsetSec / 60
        val offsetHour = abs((offsetMin / 60).toDouble())
        val timeSign = if (offsetMin >= 0) "+" else "-"
        // For example, a -2h30m offset gives offsetMin -150, hour 2 and minutes abs(-150 % 60) =
        // 30, producing "-0230".
        return String.format(Locale.ENGLISH, "%s%02d%02d", timeSign, offsetHour.toInt(), abs(offsetMin % 60))
    }

}
