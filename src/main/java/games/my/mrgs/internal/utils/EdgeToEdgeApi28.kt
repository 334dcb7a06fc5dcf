/*
 * Sets the window's display cutout mode to short edges on API 28 and above; all other edge-to-edge
 * setup is inherited from EdgeToEdgeApi26.
 */
package games.my.mrgs.internal.utils

import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.P)
internal open class EdgeToEdgeApi28 : EdgeToEdgeApi26() {
    @DoNotInline
    override fun adjustLayoutInDisplayCutoutMode(window: Window) {
        // Content may extend into cutouts on the short edges of the screen.
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}
