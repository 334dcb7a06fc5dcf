/*
 * The common shape of loaded ads: callers check canShowAd before show and call release when done.
 */
package com.braviria.ads

import android.app.Activity

/**
 * A loaded ad: it can be shown once and released.
 */
public interface Advertising {
    public fun canShowAd(): Boolean

    public fun show(activity: Activity)

    public fun release()
}
