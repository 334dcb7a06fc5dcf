package games.my.mrgs.internal.identifier

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Message
import androidx.annotation.RestrictTo
import androidx.core.content.ContextCompat
import games.my.mrgs.utils.MRGSThreadUtil
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@RestrictTo
internal class MRGSOpenUdidClient private constructor(internal val application: Application) {
    private val availableServices = ArrayList<ComponentName>()
    private val isFindingServicesCompleted = AtomicBoolean(false)
    private val isRequestingCompleted = AtomicBoolean(false)

    private val callbacks: MutableList<ResultCallback> =
        Collections.synchronizedList(ArrayList())

    /**
     * Contains the number of calls for udid's for each received udid. After we received from all services udids, we select the most popular
     */
    private val ratedUdids: MutableMap<String, Int> = LinkedHashMap()

    /**
     * Contains number of running calls of services
     */
    private val runningCalls = AtomicInteger(0)

    /**
     * Client will execute one call each time
     */
    private val isRunning = AtomicBoolean(false)

    /**
     * Last error received from a service call
     */
    private var lastError: Exception? = null

    /**
     * The udid form services that is most popular among others
     */
    private var popularUdid: String? = null

    private val executorService = Executors.newSingleThreadExecutor()

    /**
     * Reading this property may query the package manager on its first access.
     */
    val isServiceAvailable: Boolean
        get() {
            findServices()
            return availableServices.isNotEmpty()
        }

    private fun hasPermission(): Boolean {
        val openUdidPerm = application.packageName + ".permission.OPEN_UDID"
        return ContextCompat.checkSelfPermission(
            application,
            openUdidPerm
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun getOpenUDID(callback: ResultCallback) {
        // Once requesting has completed, the stored result is reused, so services are queried at
        // most once per client instance.
        if (isRequestingCompleted.get()) {
            callbacks.add(callback)
            notifyAboutResult()
        } else if (!hasPermission()) {
            val exception = OpenUDIDServicesPermissionException()
            callback.onFailure(exception)
        } else if (!isServiceAvailable) {
            // There is no services on device.
            val exception = OpenUDIDServicesNotAvailableException()
            callback.onFailure(exception)
        } else {
            callbacks.add(callback)

            // If client is already running we just need to collect all callbacks to
            // calls them.
            if (isRunning.getAndSet(true)) return

            // The counter is set before any call is enqueued, so a callback that finishes early
            // cannot drive it to zero while other services are still pending.
            runningCalls.set(availableServices.size)

            // Perform calls on services. If udid is not received an error will be send, in other case return udid.
            val message = Message.obtain(null, 1)
            for (name in availableServices) {
                val intent = Intent()
                intent.component = name
                val call = ApiCall(this, intent, message)
                call.enqueue(object : ApiCallback {
                    override fun onSuccess(call: ApiCall, response: Message) {
                        val data = response.data
                        val udid = data.getString("udid", null)
                        if (!udid.isNullOrEmpty()) {
                            synchronized(ratedUdids) {
                                if (ratedUdids.containsKey(udid)) {
                                    ratedUdids[udid] = ratedUdids[udid]!! + 1
                                } else {
                                    // A udid's first report counts as 0, not 1, so a udid reported
                                    // twice scores 1; only relative order matters when picking the
                                    // most popular.
                                    ratedUdids[udid] = 0
                                }
                            }
                        }
                        onCallCompleted()
                    }

                    override fun onFailure(call: ApiCall, error: Exception) {
                        lastError = error
                        onCallCompleted()
                    }
                })
            }
        }
    }

    @Throws(Exception::class)
    fun getOpeUDIDIBlocking(): String? {
        return executorService.submit(object : Callable<String?> {
            @Volatile
            private var result: String? = null
            private val hasResponse = AtomicBoolean(false)

            @Throws(InterruptedException::class)
            override fun call(): String? {
                getOpenUDID(object : ResultCallback {
                    override fun onSuccess(udid: String?) {
                        result = udid
                        hasResponse.set(true)
                    }

                    override fun onFailure(error: Exception) {
                        hasResponse.set(true)
                    }
                })
                // Polling ends when either callback fires; the outer 15-second get bounds the
                // wait, so a service that never answers makes this method throw instead of
                // hanging.
                while (!hasResponse.get()) {
                    Thread.sleep(500)
                }
                return result
            }
        })[15, TimeUnit.SECONDS]
    }

    /**
     * Each call notifies the client about response, after all calls will finished we can choose popular udid.
     */
    private fun onCallCompleted() {
        // Only the call that brings the counter to zero evaluates the result; every other
        // completion returns here.
        if (runningCalls.decrementAndGet() != 0) {
            return
        }
        isRunning.set(false)
        isRequestingCompleted.set(true)

        // Evaluate and select the most popular udid
        var popular: MutableMap.MutableEntry<String, Int>? = null
        for (entry in ratedUdids.entries) {
            // Strict comparison keeps the earlier entry on a tie, and the map keeps insertion
            // order, so the udid reported first wins ties.
            if (popular == null || popular.value < entry.value) {
                popular = entry
            }
        }

        // If popular is still null it means that all goes wrong and could not get udid at all.
        popularUdid = popular?.key
        notifyAboutResult()
    }

    /**
     * Notifies all scheduled callbacks about result.
     */
    private fun notifyAboutResult() {
        // Callbacks are copied and cleared under the list lock, so each one is invoked once even
        // if notification runs again concurrently.
        val scheduled = ArrayList<ResultCallback>()
        synchronized(callbacks) {
            scheduled.addAll(callbacks)
            callbacks.clear()
        }
        MRGSThreadUtil.runOnUiThread {
            for (callback in scheduled) {
                val openUdid = popularUdid
                val exception = lastError
                // An error is reported only when no udid was chosen; a udid from one service wins
                // over failures from the others, and success with a null udid is possible when no
                // error was recorded.
                if (openUdid.isNullOrEmpty() && exception != null) {
                    callback.onFailure(exception)
                } else {
                    callback.onSuccess(openUdid)
                }
            }
        }
    }

    /**
     * Searches available services on device.
     */
    private fun findServices() {
        // The lookup runs once per client, even if permission is missing, so a permission granted
        // later does not add services to this instance.
        if (!isFindingServicesCompleted.compareAndSet(false, true)) return

        if (!hasPermission()) return

        // Query an intent to search other apps with the action OPEN_UDID to allow these apps with the granted permission to
        // give the udid.
        val openUdidIntent = Intent("games.my.mrgs.intent.action.OPEN_UDID")
        val packageManager = application.packageManager
        val udidServices: List<ResolveInfo> =
            packageManager.queryIntentServices(openUdidIntent, 0)
        for (info in udidServices) {

            // Exclude this app
            if (info.serviceInfo.packageName == application.packageName) {
                continue
            }
            val componentName =
                ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)
            availableServices.add(componentName)
            // At most 3 services are queried, which also caps the number of responses counted per
            // request.
            if (availableServices.size >= 3) { // Do not collect more 3 services
                break
            }
        }
    }

    interface ResultCallback {
        fun onSuccess(udid: String?)
        fun onFailure(e: Exception)
    }

    companion object {
        @JvmStatic
        fun getClient(context: Context): MRGSOpenUdidClient {
            // Each call returns a new client, so the cached services and result are not shared
            // between instances.
            val application = context.applicationContext as Application
            return MRGSOpenUdidClient(application)
        }
    }
}
