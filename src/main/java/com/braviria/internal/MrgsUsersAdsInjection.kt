/*
 * Looks up the MRGS user id through reflection, guarded first by the availability check and then
 * by MRGService already having an app context.
 */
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
                // Before MRGService starts there is no user to read.
                val started = Class.forName("games.my.mrgs.MRGService").getMethod("getAppContext").invoke(null) != null
                val users = Class.forName("games.my.mrgs.MRGSUsers")
                // getInstance and getCurrentUserId are looked up and called again on every read.
                if (started) users.getMethod("getCurrentUserId").invoke(users.getMethod("getInstance").invoke(null)) as String? else null
            } catch (e: Throwable) {
                // Any failure, including a missing class or method, is logged on CORE, and the
                // read gives null.
                LogCategory.CORE.log(e, MrgsUserIdMessage)
                null
            }
        }
}
