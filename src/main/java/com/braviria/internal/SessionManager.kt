/*
 * Tracks the app's ad session and reports its start and end through the event tracker.
 * pauseSession records the pause time and writes the current session as JSON to shared
 * preferences. The next startSession decides whether to begin a new session, then reads that
 * stored copy, sends session_end if its id differs from the current session, and clears it.
 * Callers that change session counters lock on this manager, as startSession does when it replaces
 * the session.
 */
package com.braviria.internal

import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class SessionManager(
    private val config: RemoteConfigReader,
    private val eventTracker: EventTracker,
    private val prefProvider: Lazy<SharedPreferences>,
) {
    private val started = AtomicBoolean()
    private val lastActiveTime = AtomicLong()

    /**
     * Volatile so other threads see a replaced Session; counter updates still need the manager's
     * lock.
     */
    @Volatile
    var session: Session = Session()

    @Volatile
    var cache: AdRevenueEvent? = null

    /**
     * On the first call the initial Session is kept and only session_start is sent; later calls
     * create a Session only when a recorded pause exceeds config.sessionTimeoutMs.
     */
    fun startSession() {
        // A new session starts on the first call or after the app stayed inactive longer than the timeout
        if (!started.getAndSet(true) || lastActiveTime.get() > 0 && synchronized(this) {
                // getAndSet(0) consumes the pause time either way, so only one caller can act on
                // it. With a 30000 ms timeout, a pause 45000 ms ago starts a new session, while
                // one 10000 ms ago keeps the current one.
                if (lastActiveTime.get() > 0 && System.currentTimeMillis() - lastActiveTime.getAndSet(0) > config.sessionTimeoutMs) {
                    session = Session()
                    LogCategory.CORE.logInfo(SessionStartedMessage(this))
                    true
                } else {
                    false
                }
            }) {
            eventTracker.trackEvent(AnalyticsEvent("session_start"))
        }
        // Because this runs after the start check, a resumed session with the same id is dropped
        // silently, while a replaced one is reported as ended.
        val stored = prefProvider.value.getString("session", null)
        if (stored != null) {
            val previous = try {
                Session(JSONObject(stored))
            } catch (throwable: JSONException) {
                // A corrupt stored value is logged, and it is still cleared below.
                LogCategory.CORE.logError(throwable, SessionReadErrorMessage)
                null
            }
            if (previous != null && previous.id != session.id) {
                eventTracker.trackEvent(
                    AnalyticsEvent(
                        "session_end",
                        params =                         mapOf(
                            "idSession" to previous.id,
                            "sessionStart" to previous.startTimestamp,
                            "sessionAdsShown" to previous.adsShown,
                            "sessionAdsErrors" to previous.adsErrors,
                            "sessionAdsMaxPrice" to previous.adsMaxPrice,
                            "sessionAdsAvgPrice" to previous.adsAvgPrice,
                        ),
                    ),
                )
            }
            prefProvider.value.edit().putString("session", null).apply()
        }
    }

    fun pauseSession() {
        // Recorded before saving so the next startSession can measure how long the app was
        // inactive.
        lastActiveTime.set(System.currentTimeMillis())
        try {
            prefProvider.value.edit()
                .putString("session", session.toJson().toString())
                .apply()
        } catch (throwable: JSONException) {
            LogCategory.CORE.logError(throwable, SessionCacheErrorMessage)
        }
    }
}
