/*
 * Declares a token getter, setters and getters for a user id and social name, and a save call.
 */
package games.my.mrgs.gc.auth;

@Deprecated
public interface IGCCredentials {
    String getToken();
    void setUserId(String userId);
    String getUserId();
    void setSocial(String social);
    String getSocial();
    void save();
}
