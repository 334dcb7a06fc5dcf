@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.braviria.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import org.json.JSONObject

internal class SequencerContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the label as resumed
        label = label or Int.MIN_VALUE

        // fetchJson suspends only while the body is parsed, so resuming it finishes fetchJson with
        // the parsed body.
        return CacheConfig(result.getOrThrow() as JSONObject)
    }
}
