/*
 * Receives the result of an ApiCall: the service reply on success, or the exception from binding
 * or sending.
 */
package games.my.mrgs.internal.identifier

import android.os.Message
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
interface ApiCallback {
    fun onSuccess(call: ApiCall, message: Message)
    fun onFailure(call: ApiCall, exception: Exception)
}
