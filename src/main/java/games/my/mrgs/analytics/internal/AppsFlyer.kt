/*
 * Pushes this device's and the current user's identifiers to the AppsFlyer SDK as additional data,
 * and relays SDK-wide events into it. `initialize` sends the identifiers once, then starts
 * long-running collectors in this class's own coroutine scope. One collector reacts to user
 * changes by sending a login event and re-sending the identifiers. Another forwards consent
 * changes to `onConsentCollectionChangedListener`. A third, when uninstall measurement is enabled,
 * hands each Firebase push token to AppsFlyer. Each call to `initialize` starts a fresh set of
 * collectors.
 */
package games.my.mrgs.analytics.internal

import android.content.Context
import androidx.annotation.RestrictTo
import com.appsflyer.AppsFlyerLib
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.analytics.MRGSAnalytics
import games.my.mrgs.analytics.MRGSAppsFlyerParams
import games.my.mrgs.internal.ConsentStatus
import games.my.mrgs.internal.CoreDelegates
import games.my.mrgs.internal.MRGSUsersImpl
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.utils.optional.Consumer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AppsFlyerKt : CoroutineScope {
    /**
     * SupervisorJob keeps a failure in one collector from cancelling the other collectors launched
     * here.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSAppsFlyer")

    /**
     * Read each time a consent change arrives, so a listener assigned after `initialize` still
     * receives later changes; while it is null, changes are dropped.
     */
    var onConsentCollectionChangedListener: Consumer<ConsentStatus>? = null

    fun initialize(context: Context, appsFlyerParams: MRGSAppsFlyerParams) {
        // Sent before any collector starts, so AppsFlyer gets the identifiers even if no user
        // change ever fires.
        updateAdditionalParams()

        launch(Dispatchers.Default) {
            (MRGSUsers.getInstance() as MRGSUsersImpl).onUserChangedEvent.collect {
                // The login event is sent first; the identifier refresh that follows carries the
                // new user id.
                onUserChanged()
                updateAdditionalParams()
            }
        }
        launch(Dispatchers.Default) {
            CoreDelegates.onConsentChanged.collect {
                this@AppsFlyerKt.onConsentCollectionChangedListener?.accept(it)
            }
        }
        // Without this flag, no collector is started and push tokens never reach AppsFlyer.
        if (appsFlyerParams.isUninstallMeasurementEnabled) {
            launch(Dispatchers.Default) {
                CoreDelegates.onFirebasePushTokenChanged.collect {
                    MRGSLog.d("MRGSAppsFlyer#updateServerUninstallToken: $it")
                    AppsFlyerLib.getInstance().updateServerUninstallToken(context, it)
                }
            }
        }
    }

    private fun onUserChanged() {
        val userId = MRGSUsers.getInstance().currentUserId
        // No login event is sent while no user is signed in.
        if (userId != null) {
            MRGSAnalytics.getInstance().sendEvent("mrgs_user_login", mapOf("mrgs_user_id" to userId))
        }
    }

    private fun updateAdditionalParams() {
        // The map is built inside the callback, so it holds whatever device id the lookup
        // produced. Each identifier is added only when it is both available and non-null. For
        // example, with no device id, no user and only GAID available, the map holds only
        // "advertising_id".
        DeviceUtils.getDeviceIdAsync { deviceId ->
            val params = mutableMapOf<String, String>().also {
                if (deviceId != null) {
                    it["mrgs_device_id"] = deviceId
                }

                val user = MRGSUsers.getInstance().currentUserId
                if (user != null) {
                    it["mrgs_user_id"] = user
                }

                if (DeviceUtils.isGaidAvailable()) {
                    val info = DeviceUtils.getGaidInfo()
                    val gaid = info?.id
                    if (gaid != null) {
                        it["advertising_id"] = gaid
                    }
                }

                if (DeviceUtils.isAsidAvailable()) {
                    val info = DeviceUtils.getAsidInfo()
                    val appSet = info?.id
                    if (appSet != null) {
                        it["appset_id"] = appSet
                    }
                }

                if (DeviceUtils.isOaidAvailable()) {
                    val info = DeviceUtils.getOaidInfo()
                    val oaid = info?.id
                    if (oaid != null) {
                        it["oaid"] = oaid
                    }
                }

                if (DeviceUtils.isOdidAvailable()) {
                    val info = DeviceUtils.getOdidInfo()
                    val odid = info?.id
                    if (odid != null) {
                        it["odid"] = odid
                    }
                }

                if (DeviceUtils.isAfidAvailable()) {
                    val info = DeviceUtils.getAfidInfo()
                    val afid = info?.id
                    if (afid != null) {
                        it["amazon_advertising_id"] = afid
                    }
                }
            }

            AppsFlyerLib.getInstance().setAdditionalData(params)
        }
    }
}
