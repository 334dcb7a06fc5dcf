/*
 * Keeps a one-shot session token in user defaults and polls the server with it until it yields
 * credentials, is rejected as already used, or is more than a day old. setSessionToken stores or
 * clears the token, and restoreAndRunSessionTokenChecking reloads a saved token before starting
 * the polling loop. runSessionTokenChecking runs that loop in a child job, and
 * stopSessionTokenChecking cancels it through the shared job reference. The retry counter is saved
 * with the token, so the backoff carries over between runs.
 */
package games.my.mrgs.authentication.mygames.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.mygames.internal.api.ServerApi
import games.my.mrgs.authentication.mygames.internal.api.SessionTokenAlreadyUsedException
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class SessionTokenManager(
    private val api: ServerApi,
    private val authHostProvider: () -> String,
    private val onCredentialChanged: (MRGSCredentials) -> Unit,
) {

    /**
     * True from a restore until setSessionToken or the first non-network failure, so the first
     * retry after a restore reuses the saved counter instead of raising it.
     */
    private val wasRestored = AtomicBoolean(false)
    @Volatile
    private var sessionToken: SessionToken? = null
    @Volatile
    private var runningSessionChecking: Job? = null

    /**
     * A non-empty token replaces the current one with a fresh timestamp and zero attempts and is
     * persisted. A null or empty token clears storage only when a token is held. Either way the
     * restored flag is reset.
     */
    fun setSessionToken(token: String?) {
        wasRestored.set(false)
        if (!token.isNullOrEmpty()) {
            sessionToken = SessionToken(token)
            MRGS.setUserDefaults("games.my.mrgs.auth.mygames.session_token", sessionToken?.toJson()?.toString())
        } else if (sessionToken != null) {
            sessionToken = null
            MRGS.setUserDefaults("games.my.mrgs.auth.mygames.session_token", null)
        }
    }

    /**
     * Nothing happens when no token is stored. A malformed stored value fails in the JSON
     * constructor and is only logged.
     */
    suspend fun restoreAndRunSessionTokenChecking() {
        try {
            val jsonToken = MRGS.getUserDefaults("games.my.mrgs.auth.mygames.session_token", null)
            if (!jsonToken.isNullOrEmpty()) {
                sessionToken = SessionToken(JSONObject(jsonToken))
                wasRestored.set(true)
                runSessionTokenChecking()
            }
        } catch (e: Exception) {
            MRGSLog.error("MRGSMyGamesAuth couldn't restore and run session token checking, cause: ", e)
        }
    }

    suspend fun runSessionTokenChecking() {
        // Cancels any earlier loop, so the field references only the newest job.
        stopSessionTokenChecking()
        coroutineScope {
            // coroutineScope returns only after this job ends, so the caller stays suspended for
            // the whole check.
            runningSessionChecking = launch {
                var attempt = 0

                while (isActive) {
                    var token = sessionToken
                    if (token == null) {
                        break
                    } else if (MRGS.timeUnix() - token.timestamp > 60 * 60 * 24) {
                        MRGSLog.d("MRGSMyGamesAuth#runSessionTokenChecking failed, cause: token expired")
                        setSessionToken(null)
                        break
                    }

                    try {
                        // The delay is 5 × attempt² seconds: attempt 0 waits 0 s, 1 waits 5 s, 3
                        // waits 45 s and 27 waits 3645 s.
                        val delayMs = TimeUnit.SECONDS.toMillis((5 * attempt.toDouble().pow(2.0)).toLong())
                        delay(delayMs)
                        val host = authHostProvider()
                        val userId: String? = MRGSUsers.getInstance().currentUserId
                        val credentials = api.checkAuthentication(token.token, host, userId)
                        // The token is cleared before credentials are reported, so a later loop
                        // cannot send it again.
                        setSessionToken(null)
                        onCredentialChanged(credentials)
                        break
                    } catch (ex: Exception) {
                        MRGSLog.d("MRGSMyGamesAuth#runSessionTokenChecking failed, cause: ${ex.message}")
                        when {
                            ex is CancellationException -> {
                                break
                            }
                            ex is SessionTokenAlreadyUsedException -> {
                                MRGSLog.d("MRGSMyGamesAuth stop checking token.")
                                setSessionToken(null)
                                break
                            }
                            // Connectivity problems shrink the backoff instead of growing it
                            ex is SocketTimeoutException || ex is UnknownHostException || ex is MRGSHttpException && ex.code == 0 -> {
                                // For a restored token or a counter at 1 or below, the retry uses
                                // 5 s. Otherwise the saved counter drops by one, for example from
                                // 4 to 3, which cuts the wait from 80 s to 45 s.
                                if (wasRestored.get() || token.attempt.get() <= 1) {
                                    attempt = 1
                                } else {
                                    attempt = token.attempt.decrementAndGet()
                                    MRGS.setUserDefaults("games.my.mrgs.auth.mygames.session_token", token.toJson().toString())
                                }
                            }
                            else -> {
                                // The first ordinary failure after a restore keeps the saved
                                // counter unchanged and clears the flag.
                                if (wasRestored.compareAndSet(true, false)) {
                                    attempt = token.attempt.get()
                                } else {
                                    // Cap the attempt so the delay between checks stays around an hour
                                    val limitCount = 27
                                    // Once the counter reaches 27 it is no longer increased or
                                    // saved again.
                                    if (token.attempt.get() >= limitCount) {
                                        attempt = limitCount
                                    } else {
                                        attempt = token.attempt.incrementAndGet()
                                        MRGS.setUserDefaults("games.my.mrgs.auth.mygames.session_token", token.toJson().toString())
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This cancels the job without waiting for it to finish. The reference is cleared even if the
     * job has already ended.
     */
    fun stopSessionTokenChecking() {
        val job = runningSessionChecking
        if (job != null && job.isActive) {
            job.cancel()
        }
        runningSessionChecking = null
    }

    /**
     * Holds the token with its creation time in MRGS.timeUnix seconds and the retry counter. The
     * same three JSON keys are used for writing and reading.
     */
    private class SessionToken {
        val token: String
        val timestamp: Int
        val attempt: AtomicInteger

        constructor(token: String) {
            this.token = token
            this.timestamp = MRGS.timeUnix()
            this.attempt = AtomicInteger()
        }

        @Throws(JSONException::class)
        constructor(json: JSONObject) {
            this.token = json.getString("token")
            this.timestamp = json.getInt("timestamp")
            this.attempt = AtomicInteger(json.getInt("attempts"))
        }

        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("token", token)
            json.put("timestamp", timestamp)
            json.put("attempts", attempt.get())
            return json
        }
    }
}
