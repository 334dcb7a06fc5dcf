/*
 * Hosts the game center layout and hands its logic to GCActivityController. onCreate asks the
 * controller whether to go on, fixes the orientation and inflates gc_layout. It then gives the
 * controller each view listed in VIEW_IDS and finally syncs the recyclers. Start, stop and destroy
 * are forwarded to the controller. The activity also serves as the Facebook auth view and shows a
 * FacebookAuthDialog when asked.
 */
package games.my.mrgs.gc;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.RestrictTo;

import games.my.mrgs.gc.auth.FacebookAuthController;
import games.my.mrgs.gc.auth.FacebookAuthDialog;
import games.my.mrgs.gc.auth.IGCAuthController;

/**
 * The game center screen; {@link GCActivityController} runs it.
 */
@Deprecated
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GCActivity extends Activity implements FacebookAuthController.FacebookAuthView {

    /**
     * Each id is passed, with the view found for it, to controller.onViewCreated in this order; a
     * view the controller needs must be listed here.
     */
    private static final int[] VIEW_IDS = {
            R.id.root_layout, R.id.navbar, R.id.close_button, R.id.info_button,
            R.id.logout_button, R.id.slider_view, R.id.avatar_view
    };

    private final GCActivityController controller = new GCActivityController();
    private View loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the controller refuses, the activity ends before any layout exists, and the return
        // keeps the view setup below from running.
        if (!controller.onCreate(savedInstanceState, this)) {
            finish();
            return;
        }

        // The lists scroll sideways in landscape and up and down otherwise.
        controller.setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The layout is set only after the orientation is chosen.
        setContentView(R.layout.gc_layout);
        for (int id : VIEW_IDS) {
            controller.onViewCreated(findViewById(id), id);
        }
        // getLoginButton hands out the view with id logout_button, which is also one of the views
        // given to the controller.
        loginButton = findViewById(R.id.logout_button);
        // Runs after every view is registered, so the controller has all the lists it syncs.
        controller.synchronizeRecyclers();
    }

    @Override
    protected void onStart() {
        super.onStart();
        controller.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is torn down after the platform's own destroy handling.
        controller.onDestroy();
    }

    public View getLoginButton() {
        return loginButton;
    }

    @Override
    public void showFacebookAuthDialog(IGCAuthController authController, IGCAuthController.IAuthResult listener) {
        new FacebookAuthDialog(this, authController, listener).show();
    }
}
