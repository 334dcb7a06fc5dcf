/*
 * Completes a suspended wait for the app set id. The returned id is cached on the holder as
 * advertising info and then passed to the waiting continuation.
 */
package com.braviria.internal

import com.google.android.gms.appset.AppSetIdInfo

import kotlin.coroutines.Continuation

internal class AppSetIdResumer(private val holder: AdvertisingConfigSource, private val continuation: Continuation<Any?>) :
    Function1<AppSetIdInfo, Unit> {

    /**
     * Resume ASID with returned [info]
     */
    override fun invoke(info: AppSetIdInfo) {
        // The cache is set before resuming, so the resumed code reads the same stored object.
        holder.cachedValue = AdvertisingIdInfo(info.id, false)
        continuation.resumeWith(Result.Companion.success(holder.cachedValue))
    }
}
