/*
 * Suspends until getCurrentUser calls back, then resumes with the user or throws an Exception
 * whose message carries the error code and text. If the callback never fires, the caller stays
 * suspended.
 */
package games.my.mrgs.authentication.internal.utils

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSUser

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

@RestrictTo
internal suspend fun MRGSAuthentication.getUser() = suspendCoroutine<MRGSUser> { continuation ->
    this.getCurrentUser(object : MRGSAuthentication.UserCallback {
        override fun onSuccess(user: MRGSUser) = continuation.resume(user)
        override fun onError(error: MRGSError) =
            continuation.resumeWithException(Exception("code: ${error.errorCode}, message: ${error.errorText}"))
    })
}
