/*
 * Ignores every call made through its proxy and returns Unit whatever the method.
 */
package games.my.mrgs.internal.store.google

import androidx.annotation.RestrictTo

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

@RestrictTo
internal class PurchasesUpdatedListenerProxy: InvocationHandler {

    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any?>?): Any {
        return Unit
    }

    companion object
}
