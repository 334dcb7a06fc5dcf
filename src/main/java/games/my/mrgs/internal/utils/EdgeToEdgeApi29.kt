/*
 * Replaces the API 26 setup for API 29 and up. Auto styles get transparent bars, and the
 * navigation bar's contrast enforcement is left on only for those styles, while fixed styles keep
 * their own scrim.
 */
package games.my.mrgs.internal.utils

import android.app.UiModeManager
import android.os.Build
import android.view.View
import android.view.Window
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Only for API 29 and up; the system enforces bar contrast itself for auto styles, so those get
 * transparent bars.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal open class EdgeToEdgeApi29 : EdgeToEdgeApi28() {
    @DoNotInline
    override fun setUp(
        statusBarStyle: SystemBarStyle,
        navigationBarStyle: SystemBarStyle,
        window: Window,
        view: View,
        isStatusBarLight: Boolean,
        isNavigationBarLight: Boolean
    ) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // For an auto style getScrimWithEnforcedContrast returns TRANSPARENT; a dark style still
        // gets its darkScrim.
        window.statusBarColor = statusBarStyle.getScrimWithEnforcedContrast(!isStatusBarLight)
        window.navigationBarColor = navigationBarStyle.getScrimWithEnforcedContrast(!isNavigationBarLight)
        // Status bar contrast is always off, so a transparent status bar stays fully transparent.
        window.isStatusBarContrastEnforced = false
        // True only for auto styles, so the system draws its own scrim behind the transparent nav
        // bar, while a dark style's scrim is shown unaltered.
        window.isNavigationBarContrastEnforced = navigationBarStyle.nightMode == UiModeManager.MODE_NIGHT_AUTO
        WindowInsetsControllerCompat(window, view).run {
            isAppearanceLightStatusBars = isStatusBarLight
            isAppearanceLightNavigationBars = isNavigationBarLight
        }
    }
}
