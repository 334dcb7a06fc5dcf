/*
 * Supplies the fixed message that NotifyAdViewAction logs when sending a view event fails.
 */
package com.braviria.internal

import com.braviria.InternalAPI

@InternalAPI
internal object NotifyAdViewErrorMessage : () -> String {
    override fun invoke(): String {
        return "NotifyAdView error"
    }
}
