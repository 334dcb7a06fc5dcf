/*
 * Applies edge-to-edge drawing to an activity window. The decor view's resources are used to work
 * out whether each bar is light, an implementation is picked by SDK level, and then setUp runs,
 * followed by adjustLayoutInDisplayCutoutMode. By default the status bar follows night mode over a
 * transparent scrim, and the navigation bar uses the two scrims defined here.
 */
package games.my.mrgs.internal.utils

import android.app.Activity
import android.graphics.Color
import android.os.Build
import androidx.annotation.ColorInt

/**
 * Lays an activity's content out behind the system bars and colours the bars by the given
 * styles. Call it before the activity's super.onCreate.
 */
object EdgeToEdge {
    /**
     * Alpha 0xe6 is 230 of 255, about 90% opaque white, and 0x80 is about 50% opaque dark grey.
     */
    private val DefaultLightScrim = Color.argb(0xe6, 0xFF, 0xFF, 0xFF)
    private val DefaultDarkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

    @ColorInt
    fun getDefaultDarkScrim(): Int = DefaultDarkScrim

    @JvmStatic
    @JvmOverloads
    fun enable(
        activity: Activity,
        statusBarStyle: SystemBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        navigationBarStyle: SystemBarStyle = SystemBarStyle.auto(DefaultLightScrim, DefaultDarkScrim)
    ) {
        val window = activity.window
        val view = window.decorView
        // A bar is light when its style does not detect dark mode; an auto style in night mode
        // gives false here.
        val isStatusBarLight = !statusBarStyle.detectDarkMode(view.resources)
        val isNavigationBarLight = !navigationBarStyle.detectDarkMode(view.resources)
        // The first matching branch wins, so API 33 uses EdgeToEdgeApi30.
        val impl: EdgeToEdgeImpl = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> EdgeToEdgeApi30()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> EdgeToEdgeApi29()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> EdgeToEdgeApi28()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> EdgeToEdgeApi26()
            // Below 26 the navigation bar icons can't be made dark, so the window is left as is.
            else -> return
        }
        impl.setUp(statusBarStyle, navigationBarStyle, window, view, isStatusBarLight, isNavigationBarLight)
        impl.adjustLayoutInDisplayCutoutMode(window)
    }
}
