/*
 * Builds the logout confirmation dialog from the gc_dialog layout and routes its three controls to
 * a listener. Accept reports acceptance, while reject and the close icon both report rejection.
 * The dialog is returned unshown with the transparent theme. None of the handlers dismiss it, so
 * closing it is left to the listener.
 */
package games.my.mrgs.gc.auth;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import games.my.mrgs.gc.R;

@Deprecated
public class GCLogoutDialog {

    public interface LogoutListener {
        void onUserAcceptedLogout();

        void onUserRejectedLogout();
    }

    /**
     * The layout must contain accept and reject Buttons and a close_button ImageView; if one is
     * missing, findViewById yields null and setting its listener throws.
     */
    public static Dialog createLogoutDialog(Context context, final LogoutListener logoutListener) {
        final View root = View.inflate(context, R.layout.gc_dialog, null);
        Button acceptButton = root.findViewById(R.id.accept);
        Button rejectButton = root.findViewById(R.id.reject);
        ImageView closeButton = root.findViewById(R.id.close_button);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutListener.onUserAcceptedLogout();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutListener.onUserRejectedLogout();
            }
        });

        // Closing counts as rejecting, so the listener sees only two outcomes.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutListener.onUserRejectedLogout();
            }
        });

        AppCompatDialog dialog = new AppCompatDialog(context, R.style.TransparentDialog);
        dialog.setContentView(root);
        return dialog;
    }
}
