package games.my.mrgs.authentication.internal;

import androidx.annotation.RestrictTo;

@RestrictTo
public interface WebViewInterface {
    /**
     * Closes the web view from the page side.
     */
    void dismiss();
}
