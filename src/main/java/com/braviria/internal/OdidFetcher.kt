/*
 * Suspends until the ODID request to the platform's open-device client completes. Both result
 * listeners receive the continuation and the holder goes only to the success listener. If creating
 * the client or starting the request throws, the error is logged and the call resumes with null.
 */
package com.braviria.internal

import com.huawei.hms.opendevice.OpenDevice
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class OdidFetcher(private val holder: AdvertisingInfoHolder) {

    @Suppress("TooGenericExceptionCaught")
    suspend fun fetch(): AdvertisingIdInfo? =
        suspendCoroutine { continuation ->
            try {
                val client = OpenDevice.getOpenDeviceClient(holder.context)
                // Resuming the continuation after setup is left to these two listeners.
                client.odid.apply {
                    addOnSuccessListener(OdidSuccessListener(holder, continuation))
                    addOnFailureListener(OdidFailureListener(continuation))
                }
            } catch (t: Throwable) {
                LogCategory.CORE.logError(t, OdidRequestFailedMessage)
                // Reached only when setup threw, before any listener could resume.
                continuation.resume(null)
            }
        }
}
