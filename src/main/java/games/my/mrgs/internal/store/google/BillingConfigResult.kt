/*
 * Holds a billing result with its config, which may be null.
 */
package games.my.mrgs.internal.store.google

import androidx.annotation.RestrictTo

@RestrictTo
internal class BillingConfigResult(
        val result: BillingResult,
        val config: BillingConfig?
)
