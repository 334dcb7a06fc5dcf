package com.braviria.internal.ads

import android.os.Bundle
import android.os.ResultReceiver
import com.braviria.ads.AptError
import com.braviria.internal.AdCallback
import com.braviria.internal.IoDispatchers

internal abstract class AdResultReceiver(
    private val callback: AdCallback,
) : ResultReceiver(IoDispatchers.mainHandler()), AdCallback {

    /**
     * The wrapped callback always runs on the main thread, whatever thread onCompleted() is called
     * from.
     */
    final override fun onCompleted() {
        IoDispatchers.runOnMainThread { callback.onCompleted() }
    }

    // Result codes: 0 success, 1 completed, 2 retry, 3 fatal error with an AptError under "error".
    final override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        super.onReceiveResult(resultCode, resultData)
        // Codes other than 0 to 3 are ignored.
        when (resultCode) {
            0 -> {
                onSuccess()
            }
            1 -> {
                onCompleted()
            }
            2 -> {
                retry()
            }
            3 -> {
                // Code 3 requires a bundle carrying an AptError under "error"; a missing bundle
                // throws here.
                val error = resultData!!.getSerializable("error") as AptError
                onFatalError(error)
            }
        }
    }
}
