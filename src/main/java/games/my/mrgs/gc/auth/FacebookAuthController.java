/*
 * Links a Facebook login view to a caller's result listener. authorize stores the listener and
 * asks the view to show the login dialog, passing this object as both controller and listener. The
 * dialog reports back through onAuthorized or onAuthFailed, and both forward to the stored
 * listener. A non-empty token is also kept in an Optional, which logout empties.
 */
package games.my.mrgs.gc.auth;

import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;

@Deprecated
public class FacebookAuthController implements IGCAuthController, IGCAuthController.IAuthResult {

    /**
     * Held weakly so the controller does not keep the view alive; if it has been collected,
     * authorize only stores the listener and shows nothing.
     */
    private WeakReference<FacebookAuthView> authView;
    private IAuthResult authListener;

    /**
     * Null until the first successful authorization or a logout assigns it.
     */
    private Optional<String> token;

    public FacebookAuthController(FacebookAuthView authView) {
        this.authView = new WeakReference<>(authView);
    }

    public void authorize(IAuthResult listener) {
        FacebookAuthView authView = this.authView.get();
        authListener = listener;
        if (authView != null) {
            authView.showFacebookAuthDialog(this, this);
        }
    }

    @Override
    public void onAuthorized(String accessToken) {
        // An empty token counts as failure, so the listener never receives an empty access token.
        if (!MRGSStringUtils.isEmpty(accessToken)) {
            token = Optional.ofNullable(accessToken);
            authListener.onAuthorized(accessToken);
        } else {
            authListener.onAuthFailed();
        }
    }

    @Override
    public void onAuthFailed() {
        authListener.onAuthFailed();
    }

    public void logout() {
        token = Optional.empty();
    }

    public interface FacebookAuthView {
        void showFacebookAuthDialog(IGCAuthController authController, IAuthResult listener);
    }
}
