/*
 * Each field is @Volatile, so a value set on one thread is seen by readers on other threads.
 */
package com.braviria.internal

/**
 * Privacy settings that the mediation network hands over; sent with every request.
 */
internal object MediationSettings {
    @Volatile
    var consentString: String? = null

    @Volatile
    var usPrivacyConsentString: String = ""

    @Volatile
    var tcfGdprApplies: Boolean? = null

    @Volatile
    var isAgeRestrictedUser: Boolean = false
}
