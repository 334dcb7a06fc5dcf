/*
 * Describes one system bar through its two scrims, a night mode constant and a dark-mode test.
 * auto reads the configuration's night bit, while dark always reports dark. The EdgeToEdge
 * implementations call detectDarkMode, pass its inverse into getScrim or
 * getScrimWithEnforcedContrast, and read nightMode to decide on contrast enforcement.
 */
package games.my.mrgs.internal.utils

import android.app.UiModeManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * Colour and dark-mode choice for one system bar, as EdgeToEdge applies it.
 */
class SystemBarStyle private constructor(
    private val lightScrim: Int,
    internal val darkScrim: Int,
    internal val nightMode: Int,
    internal val detectDarkMode: (Resources) -> Boolean
) {

    /**
     * The private constructor leaves these factories as the only way to create a style.
     */
    companion object {
        /**
         * Follows the system's night mode; the scrim is only drawn where the system does not
         * enforce contrast itself.
         */
        @JvmStatic
        fun auto(@ColorInt lightScrim: Int, @ColorInt darkScrim: Int): SystemBarStyle =
            SystemBarStyle(lightScrim, darkScrim, UiModeManager.MODE_NIGHT_AUTO) { resources ->
                (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                        Configuration.UI_MODE_NIGHT_YES
            }

        /**
         * Always dark: light icons over the given scrim.
         */
        @JvmStatic
        fun dark(@ColorInt scrim: Int): SystemBarStyle =
            SystemBarStyle(scrim, scrim, UiModeManager.MODE_NIGHT_YES) { _ -> true }
    }

    /**
     * isDark true gives darkScrim; for a dark style both scrims are the same colour, so the result
     * never changes.
     */
    internal fun getScrim(isDark: Boolean) = if (isDark) darkScrim else lightScrim

    /**
     * Example: auto(white, grey) always returns TRANSPARENT here, whereas dark(black) returns
     * black for either argument.
     */
    internal fun getScrimWithEnforcedContrast(isDark: Boolean): Int = when {
        nightMode == UiModeManager.MODE_NIGHT_AUTO -> Color.TRANSPARENT
        isDark -> darkScrim
        else -> lightScrim
    }
}
