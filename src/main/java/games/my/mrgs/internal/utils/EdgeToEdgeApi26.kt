/*
 * Draws the window behind both bars and gives each bar the scrim of its style, picked by whether
 * that bar is dark. It also sets the bar icon appearance to match.
 */
package games.my.mrgs.internal.utils

import android.os.Build
import android.view.View
import android.view.Window
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Only for API 26 and up; both bars get their style's scrim and matching icon colours.
 */
@RequiresApi(Build.VERSION_CODES.O)
internal open class EdgeToEdgeApi26 : EdgeToEdgeBase() {
    @DoNotInline
    override fun setUp(
        statusBarStyle: SystemBarStyle,
        navigationBarStyle: SystemBarStyle,
        window: Window,
        view: View,
        isStatusBarLight: Boolean,
        isNavigationBarLight: Boolean
    ) {
        // Without this, content stays inset and the bar colours set below only tint empty space.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // getScrim takes isDark, so a light bar passes false and gets lightScrim; for example, an
        // auto nav bar in night mode gets DefaultDarkScrim.
        window.statusBarColor = statusBarStyle.getScrim(!isStatusBarLight)
        window.navigationBarColor = navigationBarStyle.getScrim(!isNavigationBarLight)
        WindowInsetsControllerCompat(window, view).run {
            // A light bar asks for dark icons so they stay readable on it.
            isAppearanceLightStatusBars = isStatusBarLight
            isAppearanceLightNavigationBars = isNavigationBarLight
        }
    }
}
