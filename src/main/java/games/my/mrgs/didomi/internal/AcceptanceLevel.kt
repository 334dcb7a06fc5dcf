/*
 * Names the three outcomes that checkAcceptanceLevel derives from a Didomi user status.
 */
package games.my.mrgs.didomi.internal

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal enum class AcceptanceLevel {
    ACCEPTED_ALL,
    DECLINED_ALL,
    PARTIAL
}
