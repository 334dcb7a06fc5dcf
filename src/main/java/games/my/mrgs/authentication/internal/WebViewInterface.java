/*
 * Declares a single dismiss operation for a web view.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface WebViewInterface {
    void dismiss();
}
