/*
 * Forwards a click to the receiver's callback; does nothing when no callback is set.
 */
package com.braviria.internal

import com.braviria.internal.ads.AdResultReceiver

internal class CallbackInvokerLambda(
    private val token: AdResultReceiver,
) : Function0<Unit> {
    override fun invoke() {
        token.callback?.onAdClicked()
    }
}
