/*
 * Holds the GDPR compliance state: a server-fetched ComplianceInfo kept in memory, with values
 * stored by VersionHandler used until a fetch succeeds. update launches a fetch on a background
 * scope, queues callers' listeners and uses a mutex so fetches run one at a time. A failed fetch
 * starts one polling loop that retries every 30 seconds while no info is held. Both fetch paths
 * end in onUpdated, which stores the info, stops polling, caches the agreement, runs a pending
 * auto-accept and answers queued listeners on the main thread. The accept and query methods
 * compare the agreed version with the current agreement version.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.util.Log

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import androidx.annotation.VisibleForTesting

import games.my.mrgs.MRGService
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.internal.statistics.EventManager
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.ServerTimeManager
import games.my.mrgs.internal.api.HostSwapInterceptor

import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.api.RetryRequestInterceptorV2

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal class ComplianceCenter(private val versionHandler: VersionHandler,
                                private val eventManager: EventManager) {

    /**
     * Stays null until a fetch succeeds; once set, update answers from it without a request and
     * the polling loop stops. Volatile because it is written on Default or IO threads and read
     * from any thread.
     */
    @Volatile
    var complianceInfo: ComplianceInfo? = null
        private set

    /**
     * Checked and replaced under synchronized(this) in startUpdatePolling; cancelled and cleared
     * in onUpdated.
     */
    private var updatePollingJob: Job? = null

    /**
     * Held around the whole request in update, so concurrent callers wait and then recheck
     * complianceInfo instead of fetching again.
     */
    private val lock = Mutex()

    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                CoroutineName("MRGSGDPR")
    )

    /**
     * Set when the first stored acceptance is version 1; onUpdated clears it once and re-accepts
     * the version the server reports.
     */
    private val isAutoAcceptEnabled = AtomicBoolean(false)

    /**
     * Callbacks waiting for a fetch result, guarded by synchronized(listeners); each success or
     * failure calls them all on the main thread and then empties the list.
     */
    internal val listeners = ArrayList<(info: ComplianceInfo?, error: Exception?) -> Unit>()

    /**
     * Built at construction and needs MRGService.getInstance() to be an MRGServiceImpl, otherwise
     * the cast throws.
     */
    private val api: Api = (MRGService.getInstance() as MRGServiceImpl).let { service ->
        val client = RestClient.Builder()
            .connectTimeout(30000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
            .addInterceptor(RetryRequestInterceptorV2())
            .addInterceptor(HostSwapInterceptor())
            .build()
        Api(service.getHost(), client)
    }

    /**
     * The fetched value wins; the stored one is used only before the first successful fetch.
     */
    fun getAgreementVersion(context: Context): Int =
        complianceInfo?.agreementVersion ?: versionHandler.getAgreementVersion(context)

    fun getAgreementTime(context: Context): Long =
        complianceInfo?.agreementTime ?: versionHandler.getAgreementTime(context)

    fun getLatestComplianceInfo(context: Context): ComplianceInfo? {
        // if complianceInfo is null fall back to the version handler
        return complianceInfo ?: versionHandler.getLatestCompliance(context)
    }

    fun getAgreement(context: Context): MRGSGDPRAgreement {
        // if complianceInfo is null return default
        val info = getLatestComplianceInfo(context) ?: ComplianceInfo(JSONObject())
        return Agreement(info)
    }

    /**
     * Example: agreed 2 and current 3 gives true; agreed 3 and current 3 gives false.
     */
    fun hasNewAgreementVersion(context: Context): Boolean {
        val agreedVersion = getAgreedVersion(context)
        val agreementVersion = getAgreementVersion(context)
        Log.w("MRGSGDPR", "hasNewAgreementVersion - agreedVersion: $agreedVersion, agreementVersion: $agreementVersion")
        return agreementVersion > agreedVersion
    }

    fun hasNewPublisher(context: Context): Boolean {
        val hasAgreementAcceptedAtLeastOnce = hasAgreementAcceptedAtLeastOnce(context)
        if (!hasAgreementAcceptedAtLeastOnce) {
            Log.d("MRGSGDPR", "#hasNewPublisher return false, cause: user has never accepted agreements")
            return false
        }

        val currentComplianceInfo = getLatestComplianceInfo(context)
        if (currentComplianceInfo == null) {
            Log.d("MRGSGDPR", "#hasNewPublisher return false, cause: compliance is null.")
            return false
        }

        Log.d("MRGSGDPR", "#hasNewPublisher current compliance: $currentComplianceInfo")

        val agreedVersion = getAgreedVersion(context)
        Log.d("MRGSGDPR", "#hasNewPublisher agreedVersion: $agreedVersion")

        val agreedPublisher = getAgreedPublisher(context)
        Log.d("MRGSGDPR", "#hasNewPublisher agreedPublisher: $agreedPublisher")

        // All three must hold. Example: agreed 2 with publisher A, compliance
        // publisherAgreementVersion 3 with publisher B gives true. If the agreed version is 1, the
        // result is false whatever the publisher.
        val hasNewPublisher =
            (currentComplianceInfo.publisherAgreementVersion > agreedVersion) &&
            (currentComplianceInfo.publisher != agreedPublisher) &&
            (agreedVersion != 1)

        Log.d("MRGSGDPR", "#hasNewPublisher return: $hasNewPublisher")

        return hasNewPublisher
    }

    fun getAgreedVersion(context: Context): Int = versionHandler.getAgreedVersion(context)

    fun getAgreedPublisher(context: Context): String = versionHandler.getAgreedPublisher(context)

    fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? {
        val agreedVersion = getAgreedVersion(context)
        // -1 is treated as nothing accepted yet.
        if (agreedVersion == -1) {
            return null
        }

        return AcceptedAgreement(
            agreedVersion,
            getAgreementTime(context),
            isAdvertisingAccepted(context),
            getAgreedPublisher(context),
            MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash())
        )
    }

    fun isAdvertisingAccepted(context: Context): Boolean = versionHandler.isAdvertisingAccepted(context)

    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean {
        val agreedVersion = getAgreedVersion(context)
        // Values below 1, including -1, mean never accepted.
        return agreedVersion >= 1
    }

    fun setAgreedVersion(
        context: Context,
        agreementVersion: Int,
        publisher: String?,
        isAdvertisingAccepted: Boolean?
    ) {
        // Read before writing, so the code knows whether this is the first acceptance.
        val acceptedAgreement = getAcceptedAgreement(context)
        Log.d("MRGSGDPR", "#setAgreedVersion previous accepted agreement: $acceptedAgreement")

        // A first acceptance of version 1 arms auto-accept, so the next onUpdated replaces it with
        // the server's version.
        if (acceptedAgreement == null && agreementVersion == 1) {
            isAutoAcceptEnabled.set(true)
        }

        versionHandler.setAgreedVersion(context, agreementVersion, publisher, isAdvertisingAccepted)

        Log.d("MRGSGDPR", "#setAgreedVersion new accepted agreement: ${getAcceptedAgreement(context)}")
    }

    fun acceptCurrentAgreement(context: Context, projectId: String, isAdvertisingAccepted: Boolean) {
        // Does nothing unless the current agreement version is above the agreed one.
        if (!hasNewAgreementVersion(context)) {
            Log.d("MRGSGDPR", "#acceptCurrentAgreement skipped, cause agreement already accepted")
            return
        } else {
            val agreementVersion = getAgreementVersion(context)
            val currentCompliance = getLatestComplianceInfo(context)
            val publisher = currentCompliance?.publisher
            // Uses the device locale's country when no compliance info is known.
            val country: String = currentCompliance?.country ?: Locale.getDefault().country

            setAgreedVersion(
                context = context,
                agreementVersion = agreementVersion,
                publisher = publisher,
                isAdvertisingAccepted = isAdvertisingAccepted
            )
            // Sent only after the new version is stored.
            eventManager.sendAcceptAgreementEvent(
                projectId,
                agreementVersion,
                country,
                isAdvertisingAccepted
            )
        }
    }

    fun reset(context: Context) = versionHandler.reset(context)

    fun update(
        context: Context,
        projectId: String,
        updateListener: ((complianceInfo: ComplianceInfo?, error: Exception?) -> Unit)? = null
    ) {
        // Runs on Dispatchers.Default; the caller returns at once and hears back through the
        // listener.
        scope.launch {
            // Fast path: this listener is called on the main thread directly and never joins the
            // queue.
            if (complianceInfo != null) {
                withContext(Dispatchers.Main) {
                    updateListener?.invoke(complianceInfo, null)
                }
                return@launch
            }

            // Queued before taking the lock, so a fetch already running for another caller also
            // answers this one.
            if (updateListener != null) {
                synchronized(listeners) {
                    listeners += updateListener
                }
            }

            lock.withLock {
                // Another caller's fetch may have finished while this one waited for the mutex, so
                // the queued listeners are answered from it.
                if (complianceInfo != null) {
                    withContext(Dispatchers.Main) {
                        synchronized(listeners) {
                            for (listener in listeners) {
                                listener.invoke(complianceInfo, null)
                            }
                            listeners.clear()
                        }
                    }
                    return@launch
                }

                // A lambda, so the polling loop reads the hash again on every attempt.
                val gdprHashProvider: () -> String? = { MRGSIDCache.getGDPRHash().orElse(null) }

                try {
                    val info = api.complianceInfo(projectId, gdprHashProvider())
                    onUpdated(context, projectId, info)
                } catch (e: Exception) {
                    Log.e("MRGSGDPR", "#update failed, cause: ${e.message}", e)

                    // Polling starts before listeners get the error. A later success only reaches
                    // listeners that are queued when onUpdated runs.
                    startUpdatePolling(context, projectId, gdprHashProvider)

                    withContext(Dispatchers.Main) {
                        synchronized(listeners) {
                            for (listener in listeners) {
                                listener.invoke(null, e)
                            }
                            listeners.clear()
                        }
                    }
                }
            }
        }
    }

    /**
     * Double-checked: a check without the lock, then again inside synchronized(this), so
     * overlapping failures start only one loop.
     */
    private fun startUpdatePolling(
        context: Context,
        projectId: String,
        gdprHashProvider: () -> String?
    ) {
        val pollingJob = updatePollingJob
        if (complianceInfo == null && (pollingJob == null || !pollingJob.isActive)) {
            synchronized(this) {
                val currentJob = updatePollingJob
                if (complianceInfo == null && (currentJob == null || !currentJob.isActive)) {
                    updatePollingJob = scope.launch(Dispatchers.IO) {
                        Log.d("MRGSGDPR", "#start compliance polling")
                        // Ends once onUpdated has stored info from either path; each failed
                        // attempt waits 30 seconds before the next.
                        while (complianceInfo == null) {
                            try {
                                val info = api.complianceInfo(
                                    projectId,
                                    gdprHashProvider(),
                                    true
                                )

                                // Skips delivery if the job was cancelled while the request ran.
                                if (isActive) {
                                    onUpdated(context, projectId, info)
                                }
                            } catch (e: Exception) {
                                // retry after a pause
                                delay(30000L)
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Both update and the polling loop end here after a successful request.
     */
    @VisibleForTesting
    suspend fun onUpdated(context: Context, projectId: String, complianceInfo: ComplianceInfo) {
        this.complianceInfo = complianceInfo

        Log.d("MRGSGDPR", "#onUpdated received a new compliance: ${this.complianceInfo}")

        // clean
        updatePollingJob?.cancel()
        updatePollingJob = null

        // update from compliance
        if (complianceInfo.agreementVersion >= getAgreementVersion(context)) {
            Log.d("MRGSGDPR", "Cached a new agreement")
            versionHandler.setAgreementVersion(context, complianceInfo)
        }

        // update from accept agreement is first run
        if (isAutoAcceptEnabled.get() && hasAgreementAcceptedAtLeastOnce(context)) {
            // change status
            isAutoAcceptEnabled.set(false)

            // automatically accept new agreement version and send stats
            Log.d("MRGSGDPR", "First run, auto accept new version: $complianceInfo")

            val agreementVersion = complianceInfo.agreementVersion
            val publisher = complianceInfo.publisher
            val country = complianceInfo.country
            val isAdvertisingAccepted = isAdvertisingAccepted(context)

            setAgreedVersion(context, agreementVersion, publisher, isAdvertisingAccepted)
            eventManager.sendAcceptAgreementEvent(
                projectId,
                agreementVersion,
                country,
                isAdvertisingAccepted
            )
        }

        // update server time
        val serverTimeManager = ServerTimeManager.getInstance(context)
        // Server time is set only if none is known yet (0 or less) and the server sent a positive
        // value.
        if (serverTimeManager.serverTime <= 0 && complianceInfo.serverTimeUnix > 0) {
            serverTimeManager.serverTime = complianceInfo.serverTimeUnix
        }

        // Queued listeners get the stored info on the main thread, and the list is then emptied.
        withContext(Dispatchers.Main) {
            synchronized(listeners) {
                for (listener in listeners) {
                    listener.invoke(this@ComplianceCenter.complianceInfo, null)
                }
                listeners.clear()
            }
        }
    }
}
