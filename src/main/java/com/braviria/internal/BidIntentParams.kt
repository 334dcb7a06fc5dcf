package com.braviria.internal

import android.os.Bundle

@InternalApi
public class BidIntentParams(bidId: String, withOmidSdk: Boolean) {

    @InternalApi
    public val args: Bundle = Bundle()

    @InternalApi
    public val config: BooleanParcelable = BooleanParcelable()

    @InternalApi
    public val targetClass: Class<*> =
        AdFragment::class.java

    /**
     * The Bundle keys "bid_id" and "with_omid" must match whatever AdFragment reads back.
     */
    init {
        config.enabled = false
        args.putString("bid_id", bidId)
        args.putBoolean("with_omid", withOmidSdk)
    }
}
