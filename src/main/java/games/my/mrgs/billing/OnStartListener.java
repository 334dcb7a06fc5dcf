package games.my.mrgs.billing;

import androidx.annotation.RestrictTo;

/**
 * Callback invoked on start.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface OnStartListener {
    /**
     * This method takes no arguments and returns nothing.
     */
    void onStart();
}
