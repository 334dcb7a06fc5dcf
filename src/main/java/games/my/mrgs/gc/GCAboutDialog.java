/*
 * Builds, but does not show, a dialog on a transparent theme from the gc_about layout, whose close
 * button dismisses it; the caller must call show.
 */
package games.my.mrgs.gc;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

/**
 * The game center's about dialog (layout gc_about); its button closes it.
 */
@Deprecated
public class GCAboutDialog {

    public static Dialog createLogoutDialog(Context context) {
        final View root = View.inflate(context, R.layout.gc_about, null);
        final AppCompatDialog dialog = new AppCompatDialog(context, R.style.TransparentDialog);
        // The lambda captures the dialog, which is already created here, so the button can dismiss
        // it.
        root.findViewById(R.id.close_button).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(root);
        return dialog;
    }
}
