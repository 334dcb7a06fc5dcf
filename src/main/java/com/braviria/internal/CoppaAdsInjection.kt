package com.braviria.internal

/**
 * The game's age restriction as the SDK hands it to ad requests.
 */
internal class CoppaAdsInjection(private val params: com.braviria.BraviriaParams) {
    val isAgeRestrictedUser: Boolean
        get() = params.isAgeRestrictedUser || MediationSettings.isAgeRestrictedUser
}
