/*
 * Names the two TCF type values that Storage writes and reads back.
 */
package games.my.mrgs.analytics.internal

import androidx.annotation.RestrictTo

@RestrictTo
internal enum class TCFType(val value: String) {
    AUTOMATIC("automatic"),
    MANUAL("manual")
}
