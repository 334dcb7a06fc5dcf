/*
 * Starts a background poll on app start that asks the Google store for the user's country code
 * until it gets one. The first non-empty code is saved to user defaults, and the store reference
 * is then cleared. `googleStore` being null means the work is finished or the store is unusable,
 * so later starts launch nothing. Stopping the app cancels the poll, and the next start launches
 * it again.
 */
package games.my.mrgs.internal.store

import android.content.Context

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.store.google.GoogleStore
import games.my.mrgs.internal.utils.unwrapCancellationException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@RestrictTo
internal class StoreManager constructor(
        context: Context
) {

    /**
     * `SupervisorJob` keeps the scope alive when a child fails, so a later start can still launch
     * a new poll.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGServiceStoreManager"))

    private var updateJob: Job? = null
    private var googleStore: Store? = GoogleStore(context)

    fun onAppStarted() {
        if (updateJob?.isActive != true && googleStore != null) {
            // The check is repeated under the lock so that concurrent calls launch at most one
            // job.
            synchronized(this) {
                if (updateJob?.isActive != true && googleStore != null) {
                    updateJob = scope.launch { updateStoresInfo() }
                }
            }
        }
    }

    fun onAppStopped() {
        updateJob?.cancel()
        updateJob = null
    }

    private suspend fun updateStoresInfo() = withContext(Dispatchers.IO) {
        // Retries while the store stays available and no country code is known yet.
        do {
            kotlin.runCatching {
                val countryCode = googleStore?.getCountryCode()
                if (!countryCode.isNullOrEmpty()) {
                    MRGS.setUserDefaults("billing.google.country_code", countryCode)
                    googleStore = null
                    return@withContext
                }
            }
                    .onFailure { thr ->
                        thr.unwrapCancellationException().run {
                            MRGSLog.d("MRGServiceStoreManager couldn't get google play store country code, cause: $this")
                            // Missing methods or classes mean the store API cannot be called, so
                            // the store is dropped and the loop ends; other failures are only
                            // logged and retried.
                            if (this is NoSuchMethodException
                                    || this is NoSuchMethodError
                                    || this is ClassNotFoundException) {
                                googleStore = null
                            }
                        }
                    }
            // Between tries the loop waits 5000 ms. An unavailable store is dropped, which makes
            // the loop condition false. The loop also ends on cancellation or once the store
            // reports a last known country code.
            if (googleStore?.isAvailable() == true) delay(5000)
            else googleStore = null
        } while (isActive && (googleStore?.isAvailable() == true
                        && googleStore?.lasKnownCountryCode.isNullOrEmpty()))
    }

}
