/*
 * Holds a response code and a debug message, either given directly or read by reflection from an
 * object's getResponseCode and getDebugMessage.
 */
package games.my.mrgs.internal.store.google

import androidx.annotation.RestrictTo

@RestrictTo
internal class BillingResult(
        val responseCode: Int,
        val debugMessage: String
) {

    internal constructor(obj: Any): this(
            obj.javaClass.getMethod("getResponseCode").invoke(obj) as Int,
            obj.javaClass.getMethod("getDebugMessage").invoke(obj) as String
    )
}
