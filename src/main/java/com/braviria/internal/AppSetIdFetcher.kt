package com.braviria.internal

import com.google.android.gms.appset.AppSet
import kotlin.coroutines.suspendCoroutine

internal class AppSetIdFetcher(private val owner: AdvertisingConfigSource) {
    /**
     * If getting the client or task throws, the failure is logged and the continuation is
     * resumed through the failure listener.
     */
    suspend fun fetch() = suspendCoroutine { continuation ->
        kotlin.runCatching {
            with(AppSet.getClient(owner.context).appSetIdInfo) {
                // Success and failure listeners both resume the same continuation.
                val c = AppSetIdResumer(owner, continuation)
                addOnSuccessListener(OnSuccessAdapter(c))
                addOnFailureListener(AppSetIdFailureListener(continuation))
            }
        }.onFailure {
            LogCategory.CORE.log(it, AsidRequestErrorMessage2)
            AppSetIdFailureListener(continuation).onFailure(it as? Exception ?: Exception(it))
        }
    }

}
