/*
 * Creates a new Handler on the main thread's looper on each call.
 */
package com.braviria.internal

import android.os.Handler
import android.os.Looper

internal object MainHandlerProvider : () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }
}
