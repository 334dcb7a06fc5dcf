/*
 * Play Services task failure listener that logs the exception and resumes the waiting coroutine
 * with null instead of throwing.
 */
package com.braviria.internal

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class TaskFailureContinuation(
    private val continuation: Continuation<String?>,
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        LogCategory.CORE.e(exception, AsidRequestErrorMessage)
        // A Continuation may be resumed only once, so this listener must not also fire alongside a
        // success path.
        continuation.resume(null)
    }
}
