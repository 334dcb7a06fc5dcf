/*
 * Drives Firebase Analytics purely through MRGSReflection, so the module works whether or not
 * Firebase is on the classpath. Availability is probed once by class name, while the instance, the
 * ConsentStatus and ConsentType enum values, and both calls are looked up by name at call time.
 * Failures in getInstance, the enum lookups and both calls are caught and logged, so they return
 * null or give up instead of throwing to the caller.
 */
package games.my.mrgs.didomi.internal

import android.content.Context
import android.util.Log

import androidx.annotation.RestrictTo

import games.my.mrgs.internal.MRGSReflection

/**
 * Evaluated once on first use, and the result is kept for the rest of the process.
 */
private val firebaseAnalyticsLibAvailable: Boolean by lazy {
    MRGSReflection.isClassExists("com.google.firebase.analytics.FirebaseAnalytics")
}

internal fun isFirebaseAnalyticsLibAvailable(): Boolean = firebaseAnalyticsLibAvailable

/**
 * Returns null when the static getInstance(Context) call fails, after logging the error.
 */
private fun getInstance(context: Context): Any? {
    return try {
        MRGSReflection.invokeStaticMethodWithResult(
            "com.google.firebase.analytics.FirebaseAnalytics",
            "getInstance", arrayOf(Context::class.java), context
        )
    } catch (t: Throwable) {
        Log.e("MRGSDidomi", "Couldn't call FirebaseAnalytics#getInstance(Context)", t)
        null
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun setFirebaseAnalyticsCollectionEnabled(context: Context, enabled: Boolean) {
    try {
        Log.d("MRGSDidomi", "FirebaseAnalytics#setAnalyticsCollectionEnabled: $enabled")
        MRGSReflection.invokeDynamicMethod(
            getInstance(context), "setAnalyticsCollectionEnabled",
            arrayOf(java.lang.Boolean.TYPE), enabled
        )
    } catch (t: Throwable) {
        Log.e("MRGSDidomi", "FirebaseAnalytics#setAnalyticsCollectionEnabled failed, cause: ", t)
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun setFirebaseAnalyticsConsent(
    context: Context,
    analyticsGranted: Boolean,
    adGranted: Boolean
) {
    // Insertion order makes the log line list analytics storage first. A type or status whose enum
    // value can't be resolved is left out; for example, analyticsGranted=false and adGranted=true
    // give ANALYTICS_STORAGE=DENIED and GRANTED for AD_STORAGE, AD_USER_DATA and
    // AD_PERSONALIZATION.
    val params = LinkedHashMap<Any, Any>()

    getConsentStatus(analyticsGranted)?.let { consentStatus ->
        getConsentType("ANALYTICS_STORAGE")?.let { consentType ->
            params[consentType] = consentStatus
        }
    }

    // The single ad flag sets all three ad-related consent types to the same status.
    getConsentStatus(adGranted)?.let { consentStatus ->
        getConsentType("AD_STORAGE")?.let { consentType ->
            params[consentType] = consentStatus
        }
        getConsentType("AD_USER_DATA")?.let { consentType ->
            params[consentType] = consentStatus
        }
        getConsentType("AD_PERSONALIZATION")?.let { consentType ->
            params[consentType] = consentStatus
        }
    }

    if (params.isEmpty()) {
        Log.d("MRGSDidomi", "FirebaseAnalytics#setConsent skipped, cause: params is empty.")
        return
    }

    try {
        Log.d("MRGSDidomi", "FirebaseAnalytics#setConsent: $params")
        // The parameter type is given as MutableMap, which is java.util.Map at runtime, so
        // setConsent is matched by that signature.
        MRGSReflection.invokeDynamicMethod(
            getInstance(context), "setConsent",
            arrayOf(MutableMap::class.java),
            params
        )
    } catch (t: Throwable) {
        Log.e("MRGSDidomi", "FirebaseAnalytics#setConsent failed, cause: ", t)
    }
}

private fun getConsentStatus(granted: Boolean): Any? {
    return try {
        MRGSReflection.getEnumValue(
            "com.google.firebase.analytics.FirebaseAnalytics\$ConsentStatus",
            if (granted) "GRANTED" else "DENIED"
        )
    } catch (t: Throwable) {
        Log.e("MRGSDidomi", "Couldn't get FirebaseAnalytics.ConsentStatus", t)
        null
    }
}

private fun getConsentType(type: String): Any? {
    return try {
        MRGSReflection.getEnumValue(
            "com.google.firebase.analytics.FirebaseAnalytics\$ConsentType",
            type
        )
    } catch (t: Throwable) {
        Log.e("MRGSDidomi", "Couldn't get FirebaseAnalytics.ConsentType", t)
        null
    }
}
