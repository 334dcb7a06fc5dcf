/*
 * Drives the MyGames subscription web page, a server-side subscription check and opening the
 * MyGames Hub in a browser. The constructor wires a server API to the service host and a
 * SessionTokenManager that receives the auth-host lookup and the credential-change callback.
 * subscribe either passes a valid access token to the page, or builds a session token that goes to
 * the manager when the user presses continue and is polled once the page closes. openHub gathers
 * app, user, device and page values into a sorted map, signs the joined query with an MD5 hash and
 * opens it. Work runs on a private coroutine scope, and subscribe and isSubscribed deliver their
 * callbacks on the main thread.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.internal.utils.getUser
import games.my.mrgs.authentication.internal.utils.isWebViewAvailable
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.authentication.mygames.internal.api.ServerApi
import games.my.mrgs.authentication.mygames.internal.api.ServerApiImp
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.getDeviceId
import games.my.mrgs.utils.optional.BiConsumer

import java.util.Locale
import java.util.TreeMap
import java.util.UUID

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onCredentialChanged is not stored; it is only handed to the SessionTokenManager built in init.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class MyGamesKt(private val projectId: String, private val settings: MRGSMyGamesAuthParams, onCredentialChanged: (MRGSCredentials?) -> Unit) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls can still
     * start coroutines.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSMyGamesAuth"))
    private val api: ServerApi
    private val sessionTokenManager: SessionTokenManager

    init {
        // The cast requires the service singleton to be MRGServiceImpl; its host feeds the API
        // here and the hub URL in openHub.
        val client = MRGService.getInstance() as MRGServiceImpl
        api = ServerApiImp(projectId, client.host)
        // Passing getAuthHost as a function reference lets the manager resolve the host whenever
        // it needs it, not once at construction.
        sessionTokenManager = SessionTokenManager(api, ::getAuthHost, onCredentialChanged)
    }

    /**
     * Examples: host "games.test" gives "account.games.test", or "account.dev-games.test" in dev;
     * null or empty gives "account.my.games" or "account.dev-my.games".
     */
    private fun getAuthHost(): String {
        val host = settings.host ?: ""
        if (host.isNotEmpty() && (host.startsWith("http://") || host.startsWith("https://"))) {
            // A host with an http or https scheme returns only its host part and skips the dev
            // prefix; the non-null assertion throws if the URL has no host.
            return Uri.parse(host).host!!
        }

        var authHost = if (host.isNotEmpty()) "account.$host" else "account.my.games"
        if (settings.isDevEnvironment) {
            authHost = authHost.replace("account.", "account.dev-")
        }

        return authHost
    }

    /**
     * When no WebView is available, the callback gets an API error and no page opens; the callback
     * is not invoked on the other paths here.
     */
    public fun subscribe(activity: Activity, network: String?, callback: ((MRGSError) -> Unit)?) {
        coroutineScope.launch {
            if (!isWebViewAvailable(activity)) {
                withContext(Dispatchers.Main) { callback?.invoke(AuthErrors.apiError("WebView is not available.")) }
                return@launch
            }
            val builder = Uri.parse("https://${getAuthHost()}").buildUpon()
                .path("/subscription/")
                .appendQueryParameter("client_id", settings.clientId)
                .appendQueryParameter("lang", getLocale())
                .appendQueryParameter("country", MRGSDevice.getInstance().country)
                .appendQueryParameter("language", MRGSDevice.getInstance().language)

            // The network offered first on the page, as the login page's show_auth_btn.
            if (!network.isNullOrEmpty()) {
                builder.appendQueryParameter("show_auth_btn", network)
            }

            // An empty user id is left out of both the page URL and the session token.
            val userId = MRGSUsers.getInstance().currentUserId.orEmpty()
            if (userId.isNotEmpty()) {
                builder.appendQueryParameter("ingame_id", userId)
            }

            val sdk = MRGSMyGames.getInstance() as MyGamesWrapper
            val token = sdk.accessToken
            // With an unexpired token, the page opens with that token and no listener, so no
            // session-token polling starts.
            if (token != null && !AuthUtils.isExpired(token)) {
                builder.appendQueryParameter("access_token", token.accessToken)
                MyGamesSubscriptionActivity.start(activity, builder.build().toString())
            } else {
                // Session token: device id, a random UUID and the current userId
                val sessionTokenBuilder = StringBuilder()
                // Example token: device id "d1", a UUID and user "42" give "d1-<uuid>-42"; with
                // neither id it is only the UUID.
                val deviceId = MRGSDevice.getInstance().getDeviceId() // device id

                if (!deviceId.isNullOrEmpty()) {
                    sessionTokenBuilder.append(deviceId).append("-")
                }

                sessionTokenBuilder.append(UUID.randomUUID().toString()) // random value
                if (userId.isNotEmpty()) {
                    sessionTokenBuilder.append("-").append(userId) // and current userId if exist
                }

                val sessionToken = sessionTokenBuilder.toString()
                builder.appendQueryParameter("session_token", sessionToken)
                // The listener hands the token to the manager on continue and starts polling on
                // close only if continue was pressed; closing first does neither.
                MyGamesSubscriptionActivity.start(activity, builder.build().toString(), object : MyGamesSubscriptionActivity.OnSubscriptionEvent {
                    private var wasContinuePressed: Boolean = false

                    override fun onContinuePressed() {
                        wasContinuePressed = true
                        setSessionToken(sessionToken)
                    }

                    override fun onClosed() {
                        if (wasContinuePressed) {
                            runSessionTokenChecking()
                        }
                    }
                })
            }
        }
    }

    /**
     * Not logged in yields false with a notLoggedIn error and no network call; any exception from
     * getUser or the API is logged and yields false with an API error.
     */
    public fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) {
        coroutineScope.launch {
            val sdk = MRGSMyGames.getInstance()
            if (!sdk.isLoggedIn) {
                withContext(Dispatchers.Main) { callback.accept(false, AuthErrors.notLoggedIn()) }
                return@launch
            }

            try {
                val user = sdk.getUser()
                val language = MRGSDevice.getInstance().language
                val isSubscribed = api.isSubscribed(user.userId, language)
                withContext(Dispatchers.Main) { callback.accept(isSubscribed, null) }
            } catch (e: Exception) {
                MRGSLog.error("MRGSMyGamesAuth#isSubscribed failed, cause: ", e)
                withContext(Dispatchers.Main) { callback.accept(false, AuthErrors.apiError(e.message)) }
            }
        }
    }

    public fun setSessionToken(sessionToken: String?) {
        sessionTokenManager.setSessionToken(sessionToken)
    }

    /**
     * Restoring and checking run inside the scope, off the caller's thread, while setSessionToken
     * and stopSessionTokenChecking call the manager directly.
     */
    public fun restoreAndRunSessionTokenChecking() {
        coroutineScope.launch { sessionTokenManager.restoreAndRunSessionTokenChecking() }
    }

    public fun runSessionTokenChecking() {
        coroutineScope.launch { sessionTokenManager.runSessionTokenChecking() }
    }

    public fun stopSessionTokenChecking() {
        sessionTokenManager.stopSessionTokenChecking()
    }

    public fun openHub(page: MRGSMyGamesHubPage?, user: MRGSUser?, token: MRGSAccessToken?) {
        // Case-insensitive ordering fixes the order of the query and hence the hash input, e.g.
        // appBuild, appId, appsflyerId, appVersion; keys differing only in case would overwrite
        // each other.
        val params = TreeMap<String, String>(Comparator { o1: String?, o2: String? ->
            o1!!.compareTo(o2!!, ignoreCase = true)
        })

        params["t"] = MRGS.timeUnix().toString()
        params["platform"] = "Android"

        val app = MRGSApplication.getInstance()
        params["appId"] = app.appId
        // Optional values are added only when non-empty, so missing ones drop out of both the
        // query and the hash.
        app.applicationVersion.takeIf { !it.isNullOrEmpty() }?.let { params["appVersion"] = it }
        app.applicationBuild.takeIf { !it.isNullOrEmpty() }?.let { params["appBuild"] = it }

        val users = MRGSUsers.getInstance()
        users.currentUserId.takeIf { !it.isNullOrEmpty() }?.let { params["userId"] = it }
        users.nickname.takeIf { !it.isNullOrEmpty() }?.let { params["nickname"] = it }

        val device = MRGSDevice.getInstance()
        device.country.takeIf { !it.isNullOrEmpty() }?.let { params["country"] = it }
        device.language.takeIf { !it.isNullOrEmpty() }?.let { params["language"] = it }

        DeviceUtils.getAppsFlyerId().takeIf { !it.isNullOrEmpty() }?.let { params["appsflyerId"] = it }

        // Page params are sorted case-sensitively, entries with an empty key or value are skipped,
        // and the joined string is encoded as one value: {b=2, a=1} becomes "a=1&b=2", sent as
        // "a%3D1%26b%3D2".
        page?.let {
            var path = ""
            for ((key, value) in it.params.toSortedMap()) {
                if (key.isNotEmpty() && value.toString().isNotEmpty()) {
                    if (path.isNotEmpty()) path += "&"
                    path += "$key=$value"
                }
            }
            if (path.isNotEmpty()) {
                params["path"] = Uri.encode(path)
            }
        }

        user?.userId.takeIf { !it.isNullOrEmpty() }?.let { params["mygamesUserId"] = it }
        // An expired token is left out, while the MyGames user id is still sent.
        if (token != null && !AuthUtils.isExpired(token)) {
            params["mygamesAccessToken"] = token.accessToken
        }
        DeviceUtils.getGPStoreCountryCode().takeIf { !it.isNullOrEmpty() }?.let { params["storeCountryCode"] = it }

        // The query, hash and launch happen only inside this callback; deviceId is added last but
        // the map sorts it into place.
        device.getOpenUDID { openUDID ->
            params["deviceId"] = openUDID!!
            var query = ""
            // Values are joined without URL encoding, in the map's sorted order.
            for ((key, value) in params) {
                if (query.isNotEmpty()) {
                    query += "&"
                }

                query += "$key=$value"
            }

            // The hash covers the query, a value from MRGSDefine and the app secret, each joined
            // by "&"; the hash itself is appended after and is not part of its own input.
            val hash: String = MRGS.md5(query + "&" + MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT) + "&" + MRGSApplication.getInstance().appSecret)
            val client = MRGService.getInstance() as MRGServiceImpl
            val hubUrl = "${client.host.mrgsHost}pub/mygamesHub.php"
            val urlString = "$hubUrl?$query&hash=$hash"
            try {
                MRGSLog.d("MRGSMyGamesAuth try to open MyGames Hub: $hubUrl")
                val appContext = MRGService.getAppContext()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                // NEW_TASK is needed because the activity is started from the application context,
                // not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(intent)
            } catch (e: Exception) {
                MRGSLog.error("MRGSMyGamesAuth couldn't open MyGames Hub, cause: ", e)
            }
        }
    }

    /**
     * "en" maps to "en_US"; any other code is doubled with an upper-case region, e.g. "de" to
     * "de_DE", with uppercasing done in the default locale.
     */
    private fun getLocale(): String {
        val language = MRGSDevice.getInstance().language
        return if ("en" == language) "en_US" else language + "_" + language.uppercase(Locale.getDefault())
    }
}
