/*
 * Supplies a country code by fetching the billing config and caching its country code. If the
 * billing client cannot be built, billing is null and the store reports itself unavailable.
 * Fetches run one at a time under a mutex.
 */
package games.my.mrgs.internal.store.google

import android.content.Context

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.store.Store
import games.my.mrgs.internal.utils.unwrapCancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

@RestrictTo
internal class GoogleStore(
        private val context: Context
): Store {

    private val lock = Mutex()

    internal var countryCode: String? = null
        private set

    internal val billing: BillingClient? = try {
        BillingClient(context)
    } catch (e: Exception) {
        MRGSLog.d("MRGSGoogleStore(core) couldn't create google billing: $e")
        null
    }

    override val lasKnownCountryCode: String? get() = countryCode

    override suspend fun isAvailable(): Boolean =
            billing?.run { isAvailable() } ?: false

    override suspend fun getCountryCode(): String? = when {
        countryCode != null -> countryCode
        isAvailable().not() -> countryCode
        else -> {
            lock.withLock {
                // This is checked again under the lock, so a caller that waited while another
                // caller fetched gets the cached code without a second fetch.
                if (countryCode == null && isAvailable()) {
                    try {
                        // After 10 seconds the block is cancelled with a timeout exception, which
                        // is logged and rethrown below.
                        withTimeout(10_000L) {
                            val result = billing?.getBillingConfigAsync()
                            result?.result?.run {
                                MRGSLog.d("MRGSGoogleStore(core) getBillingConfigAsync result: $responseCode, $debugMessage")
                            }
                            result?.config?.run {
                                MRGSLog.d("MRGSGoogleStore(core) getBillingConfigAsync config: $countryCode")
                                // The cache is written only when a config arrived; with a null
                                // config the result is null and a later call fetches again.
                                this@GoogleStore.countryCode = this.countryCode
                            }
                            countryCode
                        }
                    } catch (e: Exception) {
                        MRGSLog.d("Couldn't request google billing country code: ${e.unwrapCancellationException()}")
                        throw e
                    } finally {
                        // The connection is ended on success, failure or timeout, and any error
                        // from ending it is dropped.
                        billing?.runCatching { endConnection() }
                    }
                } else {
                    countryCode
                }
            }
        }
    }
}
