/*
 * Combines the params flag with a reflective MRGS lookup. The params flag short-circuits, so
 * reflection runs only when that flag is false.
 */
package com.braviria.internal

/**
 * The game's age restriction as the SDK hands it to ad requests: the game's own setting, or the
 * MRGS COPPA answer, read by name like the user id since the ad SDK does not link the MRGS core.
 */
internal class CoppaAdsInjection(private val params: com.braviria.BraviriaParams) {
    val isAgeRestrictedUser: Boolean
        get() = params.isAgeRestrictedUser || isMrgsUnderage()

    private fun isMrgsUnderage(): Boolean = try {
        // Before MRGService starts there is no answer to read.
        val context = Class.forName("games.my.mrgs.MRGService").getMethod("getAppContext").invoke(null)
        val coppa = Class.forName("games.my.mrgs.coppa.MRGSCOPPA")
        // The answer is turned into a string and compared with TRUE, so any other answer, a
        // missing class or method, or any throwable yields false.
        context != null && coppa.getMethod("isUnderage", android.content.Context::class.java)
            .invoke(coppa.getMethod("getInstance").invoke(null), context).toString() == "TRUE"
    } catch (e: Throwable) {
        false
    }
}
