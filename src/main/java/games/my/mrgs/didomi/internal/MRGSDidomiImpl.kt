/*
 * Wraps the Didomi SDK singleton behind the MRGSDidomi API, with two optional guards that can
 * abandon initialization before the SDK becomes ready. setup stores the application and
 * parameters. setupInternal then arms an init timeout and a country check, each as a coroutine on
 * a shared scope, before calling didomi.initialize. The ready event cancels both pending jobs, the
 * timeout cancels the country check, and a negative country result cancels the timeout. A skip is
 * reported to the consent manager and, on the UI thread, to the app listener. Consent queries turn
 * SDK exceptions into null or false, and show methods route plain activities through proxy
 * activities.
 */
package games.my.mrgs.didomi.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.FragmentActivity

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.didomi.internal.api.Api
import games.my.mrgs.didomi.internal.ui.ProxyNoticeActivity
import games.my.mrgs.didomi.internal.ui.ProxyPreferenceActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSThreadUtil

import io.didomi.sdk.Didomi
import io.didomi.sdk.DidomiInitializeParameters
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent
import io.didomi.sdk.functionalinterfaces.DidomiEventListener
import io.didomi.sdk.models.CurrentUserStatus
import io.didomi.sdk.models.UserStatus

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

@RestrictTo
class MRGSDidomiImpl constructor() : MRGSDidomi() {
    /**
     * SupervisorJob keeps a failed timeout or country-check coroutine from cancelling the scope,
     * so later setups can still launch jobs; the Default dispatcher runs them off the main thread.
     */
    private val coroutineScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSDidomi"))
    /**
     * Taken from the first setup call only and reused by re-initialization; null until setup runs.
     */
    private var applicationContext: Application? = null
    private val didomi: Didomi = Didomi.getInstance()
    private val api: Api
    private val autoReInitializer: AutoReInitializer
    private val consentManager: ConsentManager
    private val eventLogger: EventLogger
    /**
     * Adapter around the app's MRGSDidomiListener, kept so that replacing the listener can
     * unregister the old adapter from the SDK.
     */
    private var onDidomiListener: ThirdPartyLibraryInitializerAdapter? = null
    /**
     * Last parameters given to setup; onReInitialize reuses them.
     */
    private var initializeParams: DidomiInitializeParameters? = null
    /**
     * Seconds to wait for the ready event; zero or less disables the timeout.
     */
    private var initTimeout = 0
    /**
     * Non-null while a timeout is armed, which stops another setup from launching a second one.
     */
    private var initTimeoutJob: Job? = null
    private var checkCountryBeforeInit = false
    /**
     * Pending country-check coroutine, guarded the same way as initTimeoutJob.
     */
    private var checkCountryJob: Job? = null

    init {
        api = Api((MRGService.getInstance() as MRGServiceImpl).host)
        autoReInitializer = AutoReInitializer(didomi) { onReInitialize() }
        consentManager = ConsentManager(didomi)
        eventLogger = EventLogger(didomi)
        // Cancels pending timeout and country-check jobs once the SDK reports ready; the
        // AtomicBoolean limits this to the first ready event, so ready events after a
        // re-initialization do nothing here.
        didomi.addEventListener(object : EventListener() {
            private val isReadyCalled = AtomicBoolean(false)
            override fun ready(event: ReadyEvent) {
                if (isReadyCalled.compareAndSet(false, true)) {
                    synchronized(this) {
                        initTimeoutJob?.let {
                            it.cancel()
                            Log.d("MRGSDidomi", "Init timeout canceled")
                        }
                        initTimeoutJob = null

                        checkCountryJob?.let {
                            it.cancel()
                            Log.d("MRGSDidomi", "Country checking canceled")
                        }
                        checkCountryJob = null
                    }
                }
            }
        })
        didomi.addEventListener(autoReInitializer)
        didomi.addEventListener(eventLogger)
        didomi.addEventListener(consentManager)
        // This adapter wraps consentManager and stays registered for the object's lifetime, unlike
        // the app-listener adapter swapped in setOnDidomiListener.
        didomi.addEventListener(ThirdPartyLibraryInitializerAdapter(didomi, consentManager))
    }

    @VisibleForTesting
    fun onReInitialize() {
        // Called by AutoReInitializer. Before any setup both fields are null, so the casts throw
        // and the exception is logged instead of re-initializing.
        try {
            setupInternal(applicationContext as Application, initializeParams as DidomiInitializeParameters)
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi, re-initialization skipped, cause: " + e.message)
        }
    }

    /**
     * Read only when setupInternal runs, so it must be set before setup to affect that attempt.
     */
    override fun setInitTimeout(timeoutSec: Int) {
        Log.d("MRGSDidomi", "#setInitTimeout: $timeoutSec")
        initTimeout = timeoutSec
    }

    /**
     * Like the timeout, read only during setup; a later change applies to the next setup or
     * re-initialization.
     */
    override fun setCheckCountryBeforeInit(check: Boolean) {
        Log.d("MRGSDidomi", "#setCheckCountryBeforeInit: $check")
        checkCountryBeforeInit = check
    }

    override fun setAutoReInitialize(autoReInit: Boolean) {
        MRGSLog.d("MRGSDidomi#setAutoReInitialize: $autoReInit")
        autoReInitializer.setAutoReInitializeEnabled(autoReInit)
    }

    override fun addEventListener(listener: DidomiEventListener) {
        MRGSLog.function()
        didomi.addEventListener(listener)
    }

    override fun removeEventListener(listener: DidomiEventListener) {
        MRGSLog.function()
        didomi.removeEventListener(listener)
    }

    override fun setOnDidomiListener(listener: MRGSDidomiListener?) {
        MRGSLog.function()

        // The previous adapter is unregistered before the new listener is wrapped, so at most one
        // app-listener adapter is registered through this method; passing null just removes it.
        onDidomiListener?.let { didomi.removeEventListener(it) }
        onDidomiListener = if (listener != null) {
            ThirdPartyLibraryInitializerAdapter(didomi, listener).also {
                didomi.addEventListener(it)
            }
        } else {
            null
        }

    }

    override fun getUserStatus(): UserStatus? {
        MRGSLog.function()
        // Any SDK exception is logged and mapped to null, so callers must treat null as an unknown
        // status.
        try {
            return didomi.getUserStatus()
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#getUserStatus failed, cause: $e")
        }
        return null
    }

    override fun getCurrentUserStatus(): CurrentUserStatus? {
        MRGSLog.function()
        try {
            return didomi.getCurrentUserStatus()
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#getCurrentUserStatus failed, cause: $e")
        }
        return null
    }

    override fun isConsentRequired(): Boolean {
        MRGSLog.function()
        try {
            return didomi.isConsentRequired()
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#isConsentRequired failed, cause: $e")
        }

        // false means either that consent is not required or that the query failed; callers cannot
        // tell these apart.
        return false
    }

    override fun shouldUserStatusBeCollected(): Boolean {
        MRGSLog.function()
        try {
            return didomi.shouldUserStatusBeCollected()
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#shouldUserStatusBeCollected failed, cause: $e")
        }
        return false
    }

    override fun hasAcceptedAdvertising(): Boolean {
        MRGSLog.function()
        // When consent is not required, or isConsentRequired failed and returned false,
        // advertising counts as accepted.
        if (!isConsentRequired()) {
            return true
        }

        try {
            val purposes = didomi.getUserStatus().purposes
            // Basic advertising depends on the purpose id "cookies" alone.
            return purposes.hasAcceptedPurpose("cookies")
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#hasAcceptedAdvertising failed, cause: $e")
        }
        return false
    }

    override fun hasAcceptedPersonalizedAdvertising(): Boolean {
        MRGSLog.function()
        if (!isConsentRequired()) {
            return true
        }

        try {
            val purposes = didomi.getUserStatus().purposes
            // Personalized ads need basic advertising plus both the profile and the
            // personalized-selection purposes; the nested call repeats the consent-required check.
            return hasAcceptedAdvertising() &&
                    purposes.hasAcceptedPurpose("create_ads_profile") &&
                    purposes.hasAcceptedPurpose("select_personalized_ads")
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#hasAcceptedPersonalizedAdvertising failed, cause: $e")
        }

        return false
    }

    override fun hasAcceptedAgreement(): Boolean {
        MRGSLog.function()
        // Unlike the other queries, SDK exceptions propagate from here.
        return didomi.hasAcceptedAgreement()
    }

    override fun setup(context: Context, apiKey: String) {
        MRGSLog.function()
        // An empty key is rejected; a non-empty key becomes parameters holding just that key.
        if (apiKey.isNotEmpty()) {
            val builder = DidomiInitializeParameters(apiKey)
            setup(context, builder)
        } else {
            throw IllegalArgumentException("Didomi apiKey cannot be null or empty.")
        }
    }

    override fun setup(context: Context, params: DidomiInitializeParameters) {
        MRGSLog.function()
        // The first context's application is kept; later calls keep it but replace the parameters.
        if (applicationContext == null) {
            applicationContext = context.applicationContext as Application
        }
        initializeParams = params
        setupInternal(applicationContext as Application, params)
    }

    @VisibleForTesting
    fun setupInternal(application: Application, params: DidomiInitializeParameters) {
        try {
            Log.d("MRGSDidomi", "Starting initialization")
            // Both guards are armed before initialize, so a ready event raised during initialize
            // finds their jobs to cancel; each returns early if the SDK is already ready.
            runInitTimeout()
            checkCountry(application, params)
            didomi.initialize(application, params)
        } catch (e: Exception) {
            Log.e("MRGSDidomi", "Couldn't initialize Didomi cause: " + e.message, e)
        }
    }

    private fun runInitTimeout() {
        // Cheap checks run outside the lock and again inside it, so concurrent setups cannot
        // launch two timeout jobs.
        if (didomi.isReady()) return
        var timeout = initTimeout
        if (timeout <= 0) return
        if (initTimeoutJob != null) return
        synchronized(this@MRGSDidomiImpl) {
            timeout = initTimeout
            if (didomi.isReady()) return
            if (timeout <= 0) return
            if (initTimeoutJob != null) return
            Log.d("MRGSDidomi", "Starting initialization timeout: $timeout")
            initTimeoutJob = coroutineScope.launch {
                // For example, a timeout of 5 gives a 5000 ms delay; cancelling the job during the
                // delay stops it before onInitTimeoutReached.
                delay(TimeUnit.SECONDS.toMillis(timeout.toLong()))
                onInitTimeoutReached()
            }
        }
    }

    internal fun onInitTimeoutReached() {
        // Cleared before the lock so that a later setup may arm a fresh timeout.
        initTimeoutJob = null
        synchronized(this@MRGSDidomiImpl) {
            // The SDK became ready first, so no skip is reported.
            if (didomi.isReady()) {
                Log.d(
                    "MRGSDidomi",
                    "Couldn't stop Didomi init by timeout, cause: Didomi is ready now."
                )
                return
            }
        }
        Log.d("MRGSDidomi", "Init timeout trigger was reached.")
        // The pending country check is cancelled so that its later result is dropped by the
        // isActive check.
        checkCountryJob?.let {
            it.cancel()
            checkCountryJob = null
        }
        consentManager.onInitializationSkipped(InitializationSkipReason.TIMEOUT)
        // The consent manager is notified on the coroutine thread, while the app listener is
        // called on the UI thread.
        ThreadUtils.runOnUiThread(Runnable {
            onDidomiListener?.onInitializationSkipped(InitializationSkipReason.TIMEOUT)
        })
    }

    private fun checkCountry(application: Application, parameters: DidomiInitializeParameters) {
        if (didomi.isReady()) return
        val check = checkCountryBeforeInit
        if (!check) return
        if (checkCountryJob != null) return
        synchronized(this@MRGSDidomiImpl) {
            if (didomi.isReady()) return
            if (!checkCountryBeforeInit) return
            if (checkCountryJob != null) return
            Log.d("MRGSDidomi", "Starting country checking")
            checkCountryJob = coroutineScope.launch {
                // Asks the API, with the application and API key, whether the SDK should be
                // initialized; if the job was cancelled meanwhile, isActive drops the result.
                val shouldInitializeDidomi = api.shouldInitializeDidomi(
                    application,
                    parameters.apiKey
                )
                if (isActive) {
                    onCheckCountryResult(shouldInitializeDidomi)
                }
            }
        }
    }

    private fun onCheckCountryResult(shouldInitializeDidomi: Boolean) {
        checkCountryJob = null
        // A positive answer lets initialization proceed; only a negative one can skip it, and only
        // while the SDK is not ready.
        if (shouldInitializeDidomi) {
            Log.d(
                "MRGSDidomi",
                "Couldn't stop Didomi init by country, cause: Didomi should be initialized."
            )
            return
        }
        synchronized(this@MRGSDidomiImpl) {
            if (didomi.isReady()) {
                Log.d(
                    "MRGSDidomi",
                    "Couldn't stop Didomi init by country, cause: Didomi is ready now."
                )
                return
            }
        }
        Log.d("MRGSDidomi", "Check country trigger was reached.")
        // Mirrors onInitTimeoutReached: the pending timeout is cancelled so that the country
        // reason is the one reported.
        initTimeoutJob?.let {
            it.cancel()
            initTimeoutJob = null
        }
        consentManager.onInitializationSkipped(InitializationSkipReason.NOT_TCF_COUNTRY)
        ThreadUtils.runOnUiThread(Runnable {
            onDidomiListener?.onInitializationSkipped(InitializationSkipReason.NOT_TCF_COUNTRY)
        })
    }

    override fun showNotice(activity: FragmentActivity) {
        MRGSLog.function()
        // setupUI is posted to the UI thread without waiting for readiness; failures are logged,
        // not thrown.
        MRGSThreadUtil.runOnUiThread {
            try {
                didomi.setupUI(activity)
            } catch (e: Exception) {
                MRGSLog.error("MRGSDidomi#showNotice failed, cause: " + e.message, e)
            }
        }
    }

    override fun showNotice(activity: Activity) {
        MRGSLog.function()
        // After the smart cast Kotlin picks the FragmentActivity overload, so this is not
        // recursive; a plain activity gets a proxy activity once the SDK is ready, and only when
        // user status should be collected.
        if (activity is FragmentActivity) {
            showNotice(activity)
        } else {
            didomi.onSafeReady {
                if (didomi.shouldUserStatusBeCollected()) {
                    ProxyNoticeActivity.start(activity)
                }
            }
        }
    }

    override fun showPreferences(activity: FragmentActivity) {
        MRGSLog.function()
        // The cast selects the Views overload with no specific view.
        showPreferences(activity, null as Views?)
    }

    override fun showPreferences(activity: Activity) {
        MRGSLog.function()
        showPreferences(activity, null as Views?)
    }

    override fun showPreferences(activity: FragmentActivity, views: Views?) {
        MRGSLog.function()
        // Deferred until the SDK is ready and then run on the UI thread; views is unwrapped
        // through originalView, and null passes null to the SDK.
        didomi.onSafeReady {
            MRGSThreadUtil.runOnUiThread {
                try {
                    didomi.showPreferences(activity, views?.originalView)
                } catch (e: Exception) {
                    MRGSLog.error(
                        "MRGSDidomi#showPreferences failed, cause: " + e.message,
                        e
                    )
                }
            }
        }
    }

    override fun showPreferences(activity: Activity, views: Views?) {
        MRGSLog.function()
        if (activity is FragmentActivity) {
            showPreferences(activity, views)
        } else {
            // A plain activity goes through a proxy activity that receives the same unwrapped
            // view.
            didomi.onSafeReady { ProxyPreferenceActivity.start(activity, views?.originalView) }
        }
    }

    override fun reset() {
        // Delegates straight to the SDK; local jobs, the listener and the stored parameters are
        // left unchanged.
        didomi.reset()
    }

    override fun enableFirebaseConsentSetting(enable: Boolean) {
        consentManager.enableFirebaseConsentSetting(enable)
    }

    /**
     * Forwards a start signal to EventLogger; nothing in this class calls it.
     */
    fun onStart() {
        eventLogger.onStart()
    }
}
