/*
 * Translates an AptError into the MaxAdapterError reported to AppLovin MAX, returning a predefined
 * constant for the listed codes and otherwise building a new error from the AptError's own
 * message.
 */
package com.elneren.adapters.custom.braviria

import androidx.annotation.RestrictTo
import com.applovin.mediation.adapter.MaxAdapterError
import com.braviria.ads.AptError

@RestrictTo
fun AptError.toApplovinError(): MaxAdapterError {
    // Code 2 is matched before the inner when; any code not listed there falls back to code -5200
    // carrying this error's message.
    return when (code) {
        2 -> {
            MaxAdapterError.NOT_INITIALIZED
        }

        else -> when (this.code) {
            19, 10011, 10022 -> {
                MaxAdapterError.AD_DISPLAY_FAILED
            }

            20011 -> {
                MaxAdapterError.WEBVIEW_ERROR
            }

            10018,
            10019 -> {
                MaxAdapterError.AD_DISPLAY_FAILED
            }

            10020 -> {
                MaxAdapterError.INVALID_LOAD_STATE
            }

            else -> MaxAdapterError(-5200, message)
        }
    }
}
