/*
 * Lists the outcomes a consent check can report to listeners.
 */
package games.my.mrgs.internal

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.GROUP_ID)
enum class ConsentStatus {
    FINISHED,
    NOT_TCF_COUNTRY,
    TIMEOUT
}
