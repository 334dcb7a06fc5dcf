/*
 * Builds a redirect scheme from the app's package name, turning underscores into dots (my_app.game
 * → my.app.game), or returns an empty string when the name is null.
 */
package games.my.mrgs.authentication.mygames.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSApplication

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun customRedirectScheme(): String {
    return MRGSApplication.getInstance().packageName?.replace("_", ".") ?: ""
}
