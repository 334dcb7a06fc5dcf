/*
 * Declares what an authentication web view host provides: URL interception and access, saving
 * state into a Bundle, dismissal, and an optional custom tab package.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface WebViewController {
    boolean shouldOverrideUrlLoading(String url);
    String getUrl();
    void saveStateToBundle(Bundle bundle);
    void dismiss();
    @Nullable
    String getCustomTabPackage();
}
