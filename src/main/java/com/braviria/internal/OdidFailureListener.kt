/*
 * Completes a suspended ODID lookup when the task fails: the exception is logged on CORE and the
 * coroutine resumes with null, so the waiting code goes on without an id instead of throwing.
 */
package com.braviria.internal

import com.huawei.hmf.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** A failed ODID request resumes with no id. */
internal class OdidFailureListener(private val continuation: Continuation<AdvertisingIdInfo?>) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        LogCategory.CORE.logError(exception, OdidRequestErrorMessage)
        continuation.resume(null)
    }
}
