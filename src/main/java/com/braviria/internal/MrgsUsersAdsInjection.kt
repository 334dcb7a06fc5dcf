package com.braviria.internal

/**
 * Reads the MRGS user id by name, since the ad SDK does not link the MRGS core.
 */
internal class MrgsUsersAdsInjection {
    val userId: String?
        get() = if (!MrgsUsersAvailabilityCheck()) {
            null
        } else {
            try {
                val users = Class.forName("games.my.mrgs.MRGSUsers")
                val instance = users.getMethod("getInstance").invoke(null)
                users.getMethod("getCurrentUserId").invoke(instance) as String?
            } catch (e: Throwable) {
                LogCategory.CORE.log(e, MrgsUserIdMessage)
                null
            }
        }
}
