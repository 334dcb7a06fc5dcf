/*
 * Helpers for the Amazon billing path that turn a PurchaseResponse's request status into its
 * ordinal or a short text, and tell an Amazon helper class, found by reflection, that an activity
 * is visible. The reflective calls are tried in a fixed order, and the first one that runs ends
 * the method.
 */
@file:JvmName("AmazonBillingUtils")

package games.my.mrgs.billing.internal

import android.app.Activity
import android.util.Log

import com.amazon.device.iap.model.PurchaseResponse

import games.my.mrgs.internal.MRGSReflection

/**
 * Gives the enum position of the status, so the number shifts if the order of the enum's constants
 * changes.
 */
internal fun PurchaseResponse.requestStatusOrdinal() = requestStatus.ordinal

/**
 * Any status not listed below maps to "Unknown".
 */
internal fun PurchaseResponse.describeRequestStatus(): String {
    return when (requestStatus) {
        PurchaseResponse.RequestStatus.SUCCESSFUL -> "OK"
        PurchaseResponse.RequestStatus.FAILED -> "Failed"
        PurchaseResponse.RequestStatus.INVALID_SKU -> "Invalid sku"
        PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> "Already purchased."
        PurchaseResponse.RequestStatus.NOT_SUPPORTED -> "Not supported."
        else -> {
            "Unknown"
        }
    }
}

internal fun notifyActivityVisible(activity: Activity) {
    // Prefer the cross-platform plugin helper when it is present.
    try {
        if (MRGSReflection.isClassExists("com.amazon.android.CrossPlatformPluginUtils")) {
            MRGSReflection.invokeStaticMethodWithResult(
                "com.amazon.android.CrossPlatformPluginUtils",
                "notifyActivityVisible",
                arrayOf(Activity::class.java),
                activity
            )
            // Returning here keeps the fallback class from also being notified.
            return
        }
    } catch (e: Throwable) {
        // A failure is only logged, so control goes on to the fallback below.
        Log.e("MRGSAmazonBilling", "Couldn't call  com.amazon.android.CrossPlatformPluginUtils", e)
    }
    // Otherwise fall back to the Amazon SDK entry point.
    try {
        if (MRGSReflection.isClassExists("com.amazon.a.d")) {
            MRGSReflection.invokeStaticMethodWithResult(
                "com.amazon.a.d",
                "a",
                arrayOf(Activity::class.java),
                activity
            )
            return
        }
    } catch (e: Throwable) {
        Log.e("MRGSAmazonBilling", "Couldn't call  com.amazon.a.d", e)
    }
    // Reached when neither class exists or both calls threw, in which case the activity is not
    // reported anywhere.
    Log.w("MRGSAmazonBilling", "NotifyActivityVisible was skipped.")
}
