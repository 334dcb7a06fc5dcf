@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.braviria.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SequencerContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the label so fetchJson resumes from its saved state
        label = label or Int.MIN_VALUE

        // The null first argument is used only on resume; fetchJson takes its state from this
        // continuation.
        return suspend { (null as ServerResponse?)!!.fetchJson() }.startCoroutineUninterceptedOrReturn(this)
    }
}
