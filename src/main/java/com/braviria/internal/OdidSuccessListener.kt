/*
 * Completes a suspended advertising-info request from a Huawei ODID task. The result's ID is
 * cached on the owner with tracking not limited, then that cached value resumes the continuation,
 * which can be resumed only once.
 */
package com.braviria.internal

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.support.api.opendevice.OdidResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class OdidSuccessListener(
    private val owner: AdvertisingInfoHolder,
    private val continuation: Continuation<AdvertisingIdInfo?>
) : OnSuccessListener<OdidResult> {

    override fun onSuccess(result: OdidResult) {
        val id = result.id
        owner.cache = AdvertisingIdInfo(
            id = id,
            isLimitAdTracking = false
        )
        continuation.resume(owner.cache)
    }
}
