/*
 * Reports whether the class games.my.mrgs.MRGService can be loaded. Any Throwable from the lookup
 * is logged as a missing class and yields false.
 */
package com.braviria.internal

internal object MrgsClassAvailabilityCheck : () -> Boolean {

    override fun invoke(): Boolean {
        return try {
            Class.forName("games.my.mrgs.MRGService")
            true
        } catch (ex: Throwable) {
            LogCategory.CORE.logEvent(ClassMissingError("games.my.mrgs.MRGService"))
            false
        }
    }
}
