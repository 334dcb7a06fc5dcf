/*
 * Bridges a reflective proxy to a Kotlin lambda: an onBillingSetupFinished call with at least one
 * argument has its first argument read into a BillingResult and handed to the listener, and every
 * call returns Unit.
 */
package games.my.mrgs.internal.store.google

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

@RestrictTo
internal class BillingClientStateListenerProxy(
        private val listener: (BillingResult) -> Unit,
): InvocationHandler {

    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any?>?): Any {
        if (method?.name.equals("onBillingSetupFinished") &&
                args != null &&
                args.isNotEmpty()
        ) {
            // A null or unreadable argument is logged, not thrown, and the listener is skipped.
            try {
                val result = BillingResult(args[0]!!)
                listener(result)
            } catch (e: Exception) {
                MRGSLog.error("Couldn't handle BillingClientStateListenerProxy result", e)
            }
        }
        return Unit
    }

    companion object
}
