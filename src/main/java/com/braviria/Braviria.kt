package com.braviria

import android.content.Context
import com.braviria.internal.BraviriaImpl

/**
 * The ad SDK's entry point: initialize it once with the app key, then load ads.
 */
public abstract class Braviria {
    public abstract val isInitialized: Boolean

    /**
     * Starts the SDK; throws ValidationException when the app key has a wrong format.
     */
    public abstract fun initialize(
        context: Context,
        appKey: String,
        config: BraviriaConfig = BraviriaConfig(),
        params: BraviriaParams = BraviriaParams(),
    )

    public companion object {
        @Volatile
        private var sdk: Braviria? = null

        @JvmStatic
        public val instance: Braviria
            get() = sdk ?: synchronized(this) { sdk ?: BraviriaImpl().also { sdk = it } }
    }
}
