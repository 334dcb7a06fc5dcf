/*
 * Lets the CCPA module check that a library is present before passing it the user's data-sharing
 * choice.
 */
package games.my.mrgs.ccpa.internal.privacy;

import androidx.annotation.RestrictTo;

/**
 * One ad or analytics library that is told the user's CCPA choice.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface PrivacyLibrary {
    boolean isLibraryExists();

    void allowShareData();

    void preventShareData();
}
