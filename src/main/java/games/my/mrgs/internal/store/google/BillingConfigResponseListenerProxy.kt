/*
 * Bridges an onBillingConfigResponse call made on a reflective proxy to a Kotlin lambda: the first
 * argument becomes a BillingResult, the optional second argument becomes a BillingConfig, and both
 * go to the listener.
 */
package games.my.mrgs.internal.store.google

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

@RestrictTo
internal class BillingConfigResponseListenerProxy(
        private val listener: (BillingResult, BillingConfig?) -> Unit,
): InvocationHandler {

    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any?>?): Any {
        if (method?.name.equals("onBillingConfigResponse") &&
                args != null &&
                args.isNotEmpty()
        ) {
            try {
                val result = BillingResult(args[0]!!)
                // A missing or null second argument gives a null config instead of failing.
                listener(result, args.getOrNull(1)?.let { BillingConfig(it) })
            } catch (e: Exception) {
                MRGSLog.error("Couldn't handle BillingConfigResponseListenerProxy result", e)
            }
        }
        return Unit
    }

    companion object
}
