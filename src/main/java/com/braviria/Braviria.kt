/*
 * The SDK's public entry point: an abstract type whose single instance, a BraviriaImpl, the
 * companion creates on first use. Callers check isInitialized and call initialize once, with a
 * context, the app key and optional config and params, before loading ads.
 */
package com.braviria

import android.content.Context
import com.braviria.internal.BraviriaImpl

/**
 * The ad SDK's entry point: initialize it once with the app key, then load ads.
 */
public abstract class Braviria {
    public abstract val isInitialized: Boolean

    /**
     * Starts the SDK; throws an [com.braviria.ads.AptError] with code 1 when the app key has a wrong
     * format.
     */
    @Throws(com.braviria.ads.AptError::class)
    public abstract fun initialize(
        context: Context,
        appKey: String,
        config: BraviriaConfig = BraviriaConfig(),
        params: BraviriaParams = BraviriaParams(),
    )

    public companion object {
        @Volatile
        private var sdk: Braviria? = null

        // The volatile field is read without the lock. Only when it is null is the companion
        // locked and the field checked again, so at most one BraviriaImpl is created even when
        // first calls race. @JvmStatic gives Java callers getInstance().
        @JvmStatic
        public val instance: Braviria
            get() = sdk ?: synchronized(this) { sdk ?: BraviriaImpl().also { sdk = it } }
    }
}
