/*
 * Collects what is needed to show the ad for one bid. The bid id and OMID flag go into a Bundle,
 * the target is the AdFragment class, and the BooleanParcelable config starts with enabled set to
 * false.
 */
package com.braviria.internal

import com.braviria.InternalAPI

import android.os.Bundle

@InternalAPI
internal class BidIntentParams(bidId: String, withOmidSdk: Boolean) {

    @InternalAPI
    public val args: Bundle = Bundle()

    @InternalAPI
    public val config: BooleanParcelable = BooleanParcelable()

    @InternalAPI
    public val targetClass: Class<*> =
        AdFragment::class.java

    init {
        config.enabled = false
        args.putString("bid_id", bidId)
        args.putBoolean("with_omid", withOmidSdk)
    }
}
