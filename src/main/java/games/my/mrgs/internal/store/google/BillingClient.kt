/*
 * Wraps the billing library's client behind reflection. The library's class objects are resolved
 * when the wrapper is constructed, and the client is built at once through its builder, with a
 * purchases listener proxy and pending purchases enabled. isAvailable reuses the shared client
 * field, or rebuilds it under the instance lock, and then suspends until the state listener proxy
 * reports the setup result. getBillingConfigAsync only reads that field, so after endConnection
 * has cleared it, isAvailable must run first or the config call throws. The factories at the end
 * make java.lang.reflect.Proxy objects that implement the library's listener interfaces.
 */
package games.my.mrgs.internal.store.google

import android.content.Context

import androidx.annotation.RestrictTo

import java.lang.reflect.Proxy

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Calls Play's BillingClient by reflection, so the core needs no compile-time dependency on the
 * billing library. Creation throws when the library is missing.
 */
@RestrictTo
internal class BillingClient(
        private val context: Context
) {

    /**
     * Each lookup throws ClassNotFoundException when the library is absent, so construction fails
     * before any client exists.
     */
    private val clientClass: Class<*> = Class.forName("$PACKAGE.BillingClient")
    private val builderClass: Class<*> = Class.forName("$PACKAGE.BillingClient\$Builder")
    private val stateListenerClass: Class<*> = Class.forName("$PACKAGE.BillingClientStateListener")

    /**
     * A closed client cannot be reused, so endConnection drops it and the next connection builds
     * a new one.
     */
    @Volatile
    private var client: Any? = null

    init {
        // Built eagerly, so any reflective failure in newClient also surfaces from the
        // constructor.
        client = newClient()
    }

    /**
     * The listener and pending purchases are set on the builder before build is called; the !!
     * turns a null build result into a NullPointerException.
     */
    private fun newClient(): Any {
        val purchasesListenerClass = Class.forName("$PACKAGE.PurchasesUpdatedListener")
        val builder = clientClass.getMethod("newBuilder", Context::class.java).invoke(null, context)
        builderClass.getMethod("setListener", purchasesListenerClass)
                .invoke(builder, PurchasesUpdatedListenerProxy.create(purchasesListenerClass))
        builderClass.getMethod("enablePendingPurchases").invoke(builder)
        return builderClass.getMethod("build").invoke(builder)!!
    }

    /**
     * True when the client is connected, connecting first if needed.
     */
    suspend fun isAvailable(): Boolean {
        // Holding the lock means two callers racing after endConnection build only one new client.
        val current = synchronized(this) { client ?: newClient().also { client = it } }
        // isReady comes back boxed as Any, so comparing with true also treats null as not ready.
        if (clientClass.getMethod("isReady").invoke(current) == true) {
            return true
        }
        // A callback that arrives after cancellation, or a second time, is ignored, because
        // resuming a finished continuation would throw.
        val result = suspendCancellableCoroutine<BillingResult> { cont ->
            val listener = BillingClientStateListenerProxy.create(stateListenerClass) { result ->
                if (cont.isActive) cont.resume(result)
            }
            clientClass.getMethod("startConnection", stateListenerClass).invoke(current, listener)
        }
        // Only code 0 counts as connected; any other response code, for example an error during
        // setup, gives false.
        return result.responseCode == RESPONSE_CODE_OK
    }

    /**
     * Looks up the params and listener types on every call; getMethod throws NoSuchMethodException
     * if the loaded library lacks them.
     */
    suspend fun getBillingConfigAsync(): BillingConfigResult {
        val paramsClass = Class.forName("$PACKAGE.GetBillingConfigParams")
        val listenerClass = Class.forName("$PACKAGE.BillingConfigResponseListener")
        val paramsBuilder = paramsClass.getMethod("newBuilder").invoke(null)
        val params = Class.forName("$PACKAGE.GetBillingConfigParams\$Builder").getMethod("build").invoke(paramsBuilder)
        val method = clientClass.getMethod("getBillingConfigAsync", paramsClass, listenerClass)
        // Read without the lock and never reconnects; after endConnection this throws until
        // isAvailable has rebuilt the client.
        val current = client ?: throw IllegalStateException("BillingClient is not connected")
        return suspendCancellableCoroutine { cont ->
            val listener = BillingConfigResponseListenerProxy.create(listenerClass) { result, config ->
                if (cont.isActive) cont.resume(BillingConfigResult(result, config))
            }
            method.invoke(current, params, listener)
        }
    }

    fun endConnection() {
        // The field is swapped to null under the lock and the library call is made outside it, so
        // a second call finds null and returns early.
        val current = synchronized(this) { client.also { client = null } } ?: return
        clientClass.getMethod("endConnection").invoke(current)
    }

    private companion object {
        const val PACKAGE = "com.android.billingclient.api"
        /**
         * Matches the library's OK response code.
         */
        const val RESPONSE_CODE_OK = 0
    }
}

/**
 * Created in the listener interface's own class loader, so the proxy implements the very interface
 * type the builder's setListener expects.
 */
internal fun PurchasesUpdatedListenerProxy.Companion.create(listenerClass: Class<*>): Any =
        Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass), PurchasesUpdatedListenerProxy())

internal fun BillingClientStateListenerProxy.Companion.create(listenerClass: Class<*>, listener: (BillingResult) -> Unit): Any =
        Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass), BillingClientStateListenerProxy(listener))

internal fun BillingConfigResponseListenerProxy.Companion.create(
        listenerClass: Class<*>,
        listener: (BillingResult, BillingConfig?) -> Unit
): Any = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass), BillingConfigResponseListenerProxy(listener))
