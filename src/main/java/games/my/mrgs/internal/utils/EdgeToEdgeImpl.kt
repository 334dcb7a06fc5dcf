package games.my.mrgs.internal.utils

import android.view.View
import android.view.Window

/**
 * A helper class for enabling edge-to-edge that changes depending on the current API level:
 * - **EdgeToEdgeBase** leaves the DisplayCutout mode unchanged.
 * - **EdgeToEdgeApi28** sets DisplayCutout mode to SHORT_EDGES.
 * - **EdgeToEdgeApi30** sets DisplayCutout mode to ALWAYS.
 */
internal interface EdgeToEdgeImpl {
    /**
     * Called to set up edge-to-edge on [window] with the given status bar and navigation bar
     * styles.
     */
    fun setUp(
        statusBarStyle: SystemBarStyle,
        navigationBarStyle: SystemBarStyle,
        window: Window,
        view: View,
        isStatusBarLight: Boolean,
        isNavigationBarLight: Boolean
    )

    /** Called to set the display cutout mode of [window]. */
    fun adjustLayoutInDisplayCutoutMode(window: Window)
}
