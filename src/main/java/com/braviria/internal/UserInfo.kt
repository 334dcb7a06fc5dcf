/*
 * Describes the game's user; only userId is looked up, while the other fields keep fixed defaults.
 */
package com.braviria.internal

import com.braviria.BraviriaParams

/**
 * The game's user as far as the SDK knows it; the MRGS user id is read when MRGS is present.
 */
internal class UserInfo(private val params: BraviriaParams) {
    enum class Gender(val id: Int) { UNKNOWN(0), MALE(1), FEMALE(2) }

    /**
     * Each read builds a new MrgsUsersAdsInjection, so the id is never cached here.
     */
    val userId: String?
        get() = MrgsUsersAdsInjection().userId

    val email: String? = null
    val myGamesId: String? = null
    val gender: Gender = Gender.UNKNOWN
    val age: Int = 0
}
