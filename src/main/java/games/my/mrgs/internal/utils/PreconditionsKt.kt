/*
 * Throws IllegalArgumentException with lazyMessage for null or empty values, otherwise returns the
 * value unchanged.
 */
package games.my.mrgs.internal.utils

import androidx.annotation.RestrictTo

@RestrictTo
internal fun <T : CharSequence?> T.requireNotEmpty(lazyMessage: () -> Any): T {
    require(!isNullOrEmpty(), lazyMessage)
    return this
}
