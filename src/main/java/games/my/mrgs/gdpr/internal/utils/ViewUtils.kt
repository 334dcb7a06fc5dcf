/*
 * Small view helpers for the agreement screens: show and hide switch a view between visible and
 * gone, and applyFullScreenMode hides a dialog fragment's system bars. The full-screen path
 * chooses its API by platform level, the insets controller from R upward and the deprecated system
 * UI flags below it.
 */
package games.my.mrgs.gdpr.internal.utils

import android.app.DialogFragment
import android.os.Build
import android.view.View
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal fun View.show() {
    visibility = View.VISIBLE
}

internal fun View.hide() {
    // GONE, unlike INVISIBLE, also gives up the view's space in the layout.
    visibility = View.GONE
}

/**
 * Hides the system bars of the dialog's window; a swipe shows them briefly.
 */
@Suppress("DEPRECATION")
internal fun applyFullScreenMode(fragment: DialogFragment) {
    // Without a dialog or window there is nothing to change, so the call returns quietly.
    val window = fragment.dialog?.window ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Only below VANILLA_ICE_CREAM is the window told to lay content out behind the system
        // bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    } else {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}
