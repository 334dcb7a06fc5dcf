/*
 * Carries the settings a mobile Facebook login needs: the app id, an encrypt string, and a growing
 * set of requested permissions.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AppSettings {

    /**
     * Being a set, the same permission added twice is stored once. getPermissions returns a fresh
     * list, so callers cannot change this set, and its order is not defined.
     */
    private final HashSet<String> permissions = new HashSet<>();
    private final String facebookId;
    private final String encryptString;

    public AppSettings(@NonNull String facebookId, @NonNull String encryptString) {
        this.facebookId = facebookId;
        this.encryptString = encryptString;
    }

    public String getFacebookId() {
        return this.facebookId;
    }

    public String getEncryptString() {
        return this.encryptString;
    }

    public List<String> getPermissions() {
        return new ArrayList<>(this.permissions);
    }

    public void addPermissions(List<String> list) {
        // A null list is ignored rather than clearing or failing.
        if (list != null) this.permissions.addAll(list);
    }
}
