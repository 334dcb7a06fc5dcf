/*
 * Copies ad metadata into a ConfigBuilder's postParams when run as a builder action; the ad system
 * id and ad type are always added, and the other fields only when they are set.
 */
package com.braviria.internal

import com.braviria.internal.ads.AdSystem

internal class AdEventParamsAction(
    private val adSystem: AdSystem,
    private val adType: AdType,
    private val adPlacement: String?,
    private val instanceName: String?,
    private val auctionId: String?,
    private val bidResponse: String?,
) : Function1<ConfigBuilder, Unit> {

    override fun invoke(builder: ConfigBuilder) {
        builder.postParams += "idAdSystem" to adSystem.id
        builder.postParams += "adType" to adType.value

        adPlacement?.also { builder.postParams += "adPlacement" to it }
        instanceName?.also { builder.postParams += "instanceName" to it }
        auctionId?.also { builder.postParams += "idAuction" to it }
        // A bid response is dropped when it is empty as well as when it is null.
        bidResponse?.takeIf { it.isNotEmpty() }?.also {
            builder.postParams += "bidResponse" to it
        }
    }
}
