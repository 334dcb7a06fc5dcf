package com.braviria.internal.ads

import android.os.Bundle
import android.os.ResultReceiver
import com.braviria.ads.AptError
import com.braviria.internal.AdCallback
import com.braviria.internal.CallbackInvokerLambda
import com.braviria.internal.MainThreadUtils
import java.util.concurrent.atomic.AtomicBoolean

internal abstract class AdResultReceiver(
    val callback: AdCallback?,
) : ResultReceiver(MainThreadUtils.mainHandler.value) {

    /**
     * The ad's end reaches the callback once, whether it comes from completion or from closing.
     */
    private val finished = AtomicBoolean(false)

    abstract fun onLoaded()

    abstract fun onClosed()

    abstract fun onError(error: AptError)

    /**
     * The wrapped callback always runs on the main thread, whatever thread onCompleted() is called
     * from.
     */
    fun onCompleted() {
        if (finished.compareAndSet(false, true)) {
            MainThreadUtils.runOnMainThread { callback?.onAdFinished() }
        }
    }

    fun finishOnce(): Boolean = finished.compareAndSet(false, true)

    // Result codes: 0 displayed, 1 completed, 2 closed, 3 fatal error with an AptError under
    // "error", 4 clicked.
    final override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        super.onReceiveResult(resultCode, resultData)
        // Codes other than 0 to 4 are ignored.
        when (resultCode) {
            0 -> {
                onLoaded()
            }
            1 -> {
                onCompleted()
            }
            2 -> {
                onClosed()
            }
            3 -> {
                // Code 3 requires a bundle carrying an AptError under "error"; a missing bundle
                // throws here.
                val error = resultData!!.getSerializable("error") as AptError
                onError(error)
            }
            4 -> {
                MainThreadUtils.runOnMainThread(CallbackInvokerLambda(this))
            }
        }
    }
}
