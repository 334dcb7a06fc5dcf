package games.my.mrgs.internal.utils

import android.view.Window

/**
 * Base helper for enabling edge-to-edge. It leaves the display cutout mode unchanged.
 */
internal abstract class EdgeToEdgeBase : EdgeToEdgeImpl {
    /**
     * Left empty so levels below 28, which lack this attribute, keep the window's current cutout
     * mode.
     */
    override fun adjustLayoutInDisplayCutoutMode(window: Window) {
        // Nothing to do here
    }
}
