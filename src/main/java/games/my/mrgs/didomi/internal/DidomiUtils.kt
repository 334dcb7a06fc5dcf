/*
 * Extension helpers over the Didomi SDK: a guarded onReady registration, plus checks that read a
 * UserStatus to tell whether the user answered the consent screen, how much they accepted, and
 * whether a given purpose is accepted.
 */
package games.my.mrgs.didomi.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog

import io.didomi.sdk.Didomi
import io.didomi.sdk.functionalinterfaces.DidomiCallable
import io.didomi.sdk.models.UserStatus

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun Didomi.onSafeReady(callback: DidomiCallable) {
    try {
        onReady(callback)
    } catch (e: Exception) {
        MRGSLog.error("MRGSDidomiExt#onSafeRead failed, cause: ${e.message}", e)
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun Didomi.hasAcceptedAgreement(): Boolean = try {
    // User confirmed Consent screen
    fun UserStatus.Ids.isNotEmpty() = enabled.isNotEmpty() || disabled.isNotEmpty()
    // True when any of the four purpose or vendor groups has an entry, enabled or disabled; any
    // exception while reading the status yields false.
    userStatus.purposes.consent.isNotEmpty()
            || userStatus.purposes.legitimateInterest.isNotEmpty()
            || userStatus.vendors.consent.isNotEmpty()
            || userStatus.vendors.legitimateInterest.isNotEmpty()
} catch (e: Exception) {
    MRGSLog.d("MRGSDidomiExt#hasAcceptedAgreement failed, cause: $e")
    false
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun UserStatus.checkAcceptanceLevel(): AcceptanceLevel {
    return when {
        // The disabled lists are checked first, so a status with every list empty counts as
        // ACCEPTED_ALL, not DECLINED_ALL; one disabled purpose alongside one enabled vendor falls
        // through to PARTIAL.
        purposes.consent.disabled.isEmpty() &&
                purposes.legitimateInterest.disabled.isEmpty() &&
                vendors.consent.disabled.isEmpty() &&
                vendors.legitimateInterest.disabled.isEmpty() -> {
            AcceptanceLevel.ACCEPTED_ALL
        }
        purposes.consent.enabled.isEmpty() &&
                purposes.legitimateInterest.enabled.isEmpty() &&
                vendors.consent.enabled.isEmpty() &&
                vendors.legitimateInterest.enabled.isEmpty() -> {
            AcceptanceLevel.DECLINED_ALL
        }
        else -> AcceptanceLevel.PARTIAL
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun UserStatus.Purposes.hasAcceptedPurpose(purpose: String): Boolean {
    // A purpose needs explicit consent and must not be disabled under legitimate interest; being
    // absent from the legitimate-interest lists still passes.
    if (!consent.enabled.contains(purpose)) {
        return false
    }
    if (legitimateInterest.disabled.contains(purpose)) {
        return false
    }
    return true
}
