/*
 * Marks an auth controller and defines the callback through which an authorization reports either
 * a token or failure.
 */
package games.my.mrgs.gc.auth;

@Deprecated
public interface IGCAuthController {

    interface IAuthResult {
        void onAuthorized(String accessToken);
        void onAuthFailed();
    }
}
