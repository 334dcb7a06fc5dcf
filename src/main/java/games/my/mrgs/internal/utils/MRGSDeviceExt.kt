/*
 * Wraps the callback-based getOpenUDID in a suspend call that returns the udid, which may be null,
 * handed to the callback.
 */
package games.my.mrgs.internal.utils

import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSDevice
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@RestrictTo
suspend fun MRGSDevice.getDeviceId(): String? {
    return suspendCoroutine { cont ->
        getOpenUDID(object : MRGSDevice.CallbackOpenUDID {
            override fun result(udid: String?) {
                cont.resume(udid)
            }
        })
    }
}
