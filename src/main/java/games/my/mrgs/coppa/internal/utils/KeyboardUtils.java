/*
 * Hides the soft keyboard for the dialog's focused view. It does nothing when the dialog, its
 * focused view, that view's window token or the dialog context is missing.
 */
package games.my.mrgs.coppa.internal.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class KeyboardUtils {
    public static void hideKeyboard(Dialog dialog) {
        if (dialog == null || dialog.getCurrentFocus() == null || dialog.getCurrentFocus().getWindowToken() == null) {
            return;
        }
        Context context = dialog.getContext();
        if (context == null) {
            return;
        }
        // The focused view is read again here. The checks above ensure that it and its token are
        // non-null.
        IBinder windowToken = dialog.getCurrentFocus().getWindowToken();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 2);
    }
}
