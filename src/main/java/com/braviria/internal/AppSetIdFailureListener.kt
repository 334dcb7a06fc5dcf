/*
 * Turns a failed app set id request into a logged error and a null result for the suspended
 * caller.
 */
package com.braviria.internal

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** A failed app set id request resumes with no id. */
internal class AppSetIdFailureListener(private val continuation: Continuation<Any?>) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        LogCategory.CORE.e(exception, AsidRequestErrorMessage)
        // A continuation may be resumed only once, so the success path must not resume it too.
        continuation.resume(null)
    }
}
