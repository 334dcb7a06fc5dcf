/*
 * On API 30 and above, sets the window's cutout mode to ALWAYS, so content may extend into cutouts
 * on every edge; other setup is inherited from EdgeToEdgeApi29.
 */
package games.my.mrgs.internal.utils

import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.R)
internal class EdgeToEdgeApi30 : EdgeToEdgeApi29() {
    @DoNotInline
    override fun adjustLayoutInDisplayCutoutMode(window: Window) {
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
}
