/*
 * Callback that receives the non-null identifier of the user when the user changes.
 */
package games.my.mrgs.internal.users;

import androidx.annotation.NonNull;

public interface UserChangeListener {
    void onUserChanged(@NonNull String userId);
}
