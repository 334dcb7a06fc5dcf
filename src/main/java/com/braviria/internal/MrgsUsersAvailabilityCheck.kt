/*
 * Reports whether the MRGSUsers class can be loaded. Any loading failure is reported to the core
 * log and returns false.
 */
package com.braviria.internal

internal object MrgsUsersAvailabilityCheck : () -> Boolean {

    override fun invoke(): Boolean = try {
        Class.forName("games.my.mrgs.MRGSUsers")
        true
    } catch (error: Throwable) {
        LogCategory.CORE.report(ClassMissingError("games.my.mrgs.MRGSUsers"))
        false
    }
}
