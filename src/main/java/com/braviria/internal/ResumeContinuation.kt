/*
 * Continuation frame for a suspending method of AdInfoHolder; on resumption it records the result
 * and re-enters owner.resume with itself, so the owner continues from label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.braviria.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ResumeContinuation(
    private val owner: AdInfoHolder,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var peer: AdInfoHolder? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The Result wrapper itself is stored, not its unwrapped value or exception.
        this.result = result
        // Flags the label so the owner resumes from its saved state
        label = label or Int.MIN_VALUE

        return owner.resume(this)
    }
}
