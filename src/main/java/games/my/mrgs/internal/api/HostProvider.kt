/*
 * Picks the backend host the SDK sends requests to, and switches to another known host when
 * requests keep failing. A single lazily built instance loads the last chosen host from user
 * defaults, and callers read currentHost or currentApiHost. Callers report network errors through
 * onHandle, which counts failures against the current host and, past ten, clears the cached
 * timestamp and calls runPingAsync. The ping job queries every known host in parallel, and
 * swapHost stores the winner plus a timestamp that suppresses new pings for an hour. enable and
 * disable turn this on and off, and disable cancels any running ping.
 */
package games.my.mrgs.internal.api

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.tookTimeDirty
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

@RestrictTo
class HostProvider @VisibleForTesting constructor() {

    //region public stuff

    @Volatile
    var isEnabled: Boolean = true
        private set

    @Volatile
    var currentHost: String = DEFAULT_MAIN_HOST
        private set

    val currentApiHost: String
        get() {
            return ApiUtils.toApiHost(currentHost)
        }

    /**
     * Turning the provider back on starts a ping right away, though runPingAsync may still skip it
     * if the last swap is under an hour old.
     */
    fun enable() {
        if (!isEnabled) {
            isEnabled = true
            runPingAsync()
        }
    }

    /**
     * A ping cancelled here before it swaps leaves currentHost unchanged, because
     * swapHostWithCheck only swaps while the coroutine is active.
     */
    fun disable() {
        if (isEnabled) {
            isEnabled = false
            runningPingJob?.cancel()
            runningPingJob = null
        }
    }

    /**
     * Errors are dropped while disabled, while a ping runs, or while offline, so they never count
     * against the current host.
     */
    fun onHandle(failedUrl: String, error: IOException) {
        if (!isEnabled ||
                (runningPingJob?.isActive == true) ||
                !DeviceUtils.isNetworkAvailable()) {
            return
        }

        MRGSLog.error("HostProvider: handle error: $error for url: $failedUrl")
        try {
            val url = URI.create(failedUrl)
            // Every "-api" substring is removed so that an API URL maps back to its base host; for
            // example, "a-api.b" becomes "a.b".
            var host = if (url.host!!.contains("-api")) url.host!!.replace("-api", "") else url.host
            if (host.isNullOrEmpty()) {
                throw IllegalStateException("Couldn't read host: $failedUrl")
            }
            if (!DEFAULT_HOSTS.contains(host)) {
                throw IllegalStateException("Unknown host, this url should be here: $failedUrl")
            }

            // An error for a host that has already been replaced is stale. The check runs once
            // without the lock and again inside it.
            if (host != this.currentHost) {
                MRGSLog.d("HostProvider: $host was changed to $currentHost already")
                return
            }

            synchronized(this) {
                if (host != this.currentHost) {
                    MRGSLog.d("HostProvider: $host was changed to $currentHost already")
                    return
                }

                // Calls that arrive while the count is 0 through 9 only raise it. The call that
                // finds it at 10 starts a ping, and runPingAsync then resets the count to 0.
                if (this.caughtFailedRequests < 10) {
                    this.caughtFailedRequests++
                    MRGSLog.d("HostProvider: $host failed times: ${this.caughtFailedRequests} (Max: 10)")
                    return
                }

                // Zeroing the timestamp makes the expiry check in runPingAsync fail, so the ping
                // is not skipped.
                MRGS.setUserDefaults("core.current_host_timestamp", 0L)
                runPingAsync()
            }

        } catch (e: Exception) {
            MRGSLog.error("HostProvider: couldn't handle http error, cause: ${e.message}", e)
            return
        }
    }

    fun runPingAsync() {
        // to prevent multiple calls we check timestamp from defaults
        val now = System.currentTimeMillis()
        val expiration = MRGS.getUserDefaults("core.current_host_timestamp", 0L)
        // A ping is skipped only if the stored time lies within the past hour. After a swap at
        // time T, a call at T+30min is skipped and one at T+61min runs. A value of 0 or a future
        // time never skips.
        if (expiration < now && expiration + CURRENT_HOST_EXPIRATION_INTERVAL > now) {
            MRGSLog.d("HostProvider: run ping was skipped, cause: unexpired cache.")
            return
        }

        if (!isEnabled || (runningPingJob?.isActive == true)) {
            return
        }

        // Checked again under the lock so that two callers cannot both start a ping job.
        synchronized(this) {
            if (!isEnabled || (runningPingJob?.isActive == true)) {
                return
            }

            try {
                caughtFailedRequests = 0
                runningPingJob = runPing()
            } catch (e: Exception) {
                MRGSLog.error("HostProvider: couldn't run ping, cause: ${e.message}", e)
            }
        }
    }
    //endregion

    //region private stuff

    companion object {

        @JvmStatic
        val instance: HostProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HostProvider() }

        /**
         * Given in seconds and used for both read and connect; the whole request gets 5 more,
         * which makes 20 seconds.
         */
        private const val PING_TIMEOUT = 15L
        private val DEFAULT_MAIN_HOST = "mrgs.my.games/".replace("/", "")

        private val DEFAULT_HOSTS = listOf(
            DEFAULT_MAIN_HOST,
            "mrgs.mg-inf.com"
        )
        private const val CURRENT_HOST_EXPIRATION_INTERVAL = 1000 * 60 * 60L // 1h
    }

    /**
     * SupervisorJob keeps a failed ping job from cancelling the scope and later pings.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                CoroutineName("MRGService.HostProvider")
    )

    private val httpClient = RestClient.Builder()
        .readTimeout(PING_TIMEOUT, TimeUnit.SECONDS)
        .connectTimeout(PING_TIMEOUT, TimeUnit.SECONDS)
        .requestTimeout(PING_TIMEOUT + 5, TimeUnit.SECONDS)
        .addInterceptor(RetryRequestInterceptorV2 { config ->
            config.setMaxRetries(2)
            // Up to 2 retries, and only for code 0 or exceptions; any real HTTP status is accepted
            // as it is.
            config.retryIf { _, _, response ->
                // retry only on 0 (no response)
                response.code == 0
            }
            config.retryOnException(true)
        })
        .addInterceptor(HttpLoggingInterceptor())
        .build()

    @Volatile
    private var caughtFailedRequests = 0

    @Volatile
    private var runningPingJob: Job? = null

    /**
     * An empty or unknown stored host falls back to the main host, and the zeroed timestamp lets
     * the next runPingAsync go ahead.
     */
    init {
        val host = MRGS.getUserDefaults("core.current_host", "")
        currentHost = host
        if (currentHost.isEmpty() || !DEFAULT_HOSTS.contains(currentHost)) {
            currentHost = DEFAULT_MAIN_HOST
            MRGS.setUserDefaults("core.current_host_timestamp", 0L)
        }
    }

    private fun runPing(): Job {
        MRGSLog.d("HostProvider run ping.")
        return scope.launch {
            // Every host is pinged at once on the IO dispatcher. Failed pings return null and are
            // dropped, and the rest are sorted fastest first.
            val jobs = DEFAULT_HOSTS.map { host -> async(Dispatchers.IO) { ping(host) } }
            val fastestPings = jobs.mapNotNull {
                it.await()
            }.sortedBy { it.tookTime }

            if (fastestPings.isNotEmpty()) {
                val swapHostWithCheck = { ping: PingResult ->
                    if (isActive) {
                        swapHost(ping)
                    }
                }

                // The main host at 130 ms against a fastest of 100 ms gives a ratio of 1.3, so the
                // main host is kept. At 140 ms the fastest host wins.
                val interestResult = fastestPings.firstOrNull { it.host == DEFAULT_MAIN_HOST }
                val fastest = fastestPings.first()
                // keep the main host unless it is more than 30% slower than the fastest one
                if (interestResult != null &&
                        (interestResult == fastest || interestResult.tookTime / fastest.tookTime <= 1.3)) {
                    swapHostWithCheck(interestResult)
                    return@launch
                }

                swapHostWithCheck(fastest)
                return@launch
            }

            // No host answered. After 30 seconds a new coroutine on the scope cancels and awaits
            // this job, so the active-job check in runPingAsync lets a new ping start.
            MRGSLog.d("HostProvider: there is no available hosts, try in 30 seconds.")
            delay(TimeUnit.SECONDS.toMillis(30))
            scope.launch {
                runningPingJob?.cancelAndJoin()
                runPingAsync()
            }
        }
    }

    /**
     * Returns null on any exception and treats code 0 as unreachable. The scheme is taken from the
     * service's own host, so pings use the same protocol as normal traffic.
     */
    private suspend fun ping(host: String) = supervisorScope<PingResult?> {
        try {
            val scheme = (MRGService.getInstance() as MRGServiceImpl).host.scheme

            val response = httpClient.request {
                url("$scheme$host/country2")
            }

            if (response.code == 0) {
                throw IllegalStateException("Couldn't reach server.")
            }

            PingResult(host, response.tookTimeDirty().toFloat())
        } catch (e: Exception) {
            MRGSLog.d("HostProvider ping failed, cause: ${e::class.qualifiedName} - ${e.message}")
            null
        }
    }

    /**
     * Storage and the timestamp are written even when the host does not change, which restarts the
     * one-hour window in which runPingAsync skips.
     */
    @VisibleForTesting
    internal fun swapHost(newHost: PingResult) {
        if (currentHost != newHost.host) {
            MRGSLog.d("HostProvider: swap host to ${newHost.host}")
        }
        currentHost = newHost.host
        MRGS.setUserDefaults("core.current_host", currentHost)
        MRGS.setUserDefaults("core.current_host_timestamp", System.currentTimeMillis())
    }

    @VisibleForTesting
    class PingResult(
        val host: String,
        val tookTime: Float
    )
    //endregion
}
