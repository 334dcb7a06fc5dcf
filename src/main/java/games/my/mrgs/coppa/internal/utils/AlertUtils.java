/*
 * Shows a titled message dialog in the CoppaAlertTheme style, with a single OK button.
 */
package games.my.mrgs.coppa.internal.utils;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.gdpr.R;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AlertUtils {
    /**
     * Shows a message with a single OK button over the activity; a finishing activity shows
     * nothing.
     */
    public static void showAlert(@NonNull Activity activity, @NonNull String title, @NonNull String message) {
        // Showing a dialog over a finishing or destroyed activity can fail with a window token
        // error, so the call returns silently instead.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The null listener means OK simply dismisses the dialog.
        new AlertDialog.Builder(activity, R.style.CoppaAlertTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
