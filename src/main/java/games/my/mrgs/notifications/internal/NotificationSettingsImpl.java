/*
 * Value object holding notification permission state, namely the authorization status and whether
 * a permission prompt may be shown; both are fixed at construction.
 */
package games.my.mrgs.notifications.internal;

import static androidx.annotation.RestrictTo.Scope.GROUP_ID;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo({GROUP_ID})
public class NotificationSettingsImpl implements MRGSNotificationSettings {

    @NonNull private final AuthorizationStatus authorizationStatus;
    private final boolean canRequestPermission;

    // Stores the values as given; status is annotated non-null but is not checked here.
    public NotificationSettingsImpl(@NonNull AuthorizationStatus status, boolean canRequestPermission) {
        this.authorizationStatus = status;
        this.canRequestPermission = canRequestPermission;
    }

    @Override
    public boolean canRequestPermission() {
        return canRequestPermission;
    }

    @Override
    public @NonNull AuthorizationStatus getAuthorizationStatus() {
        return authorizationStatus;
    }

    @NonNull
    @Override
    public String toString() {
        // Meant for logs; for example, a false flag renders as "..., can request permission:
        // false".
        return "MRGSNotificationSettings" +
                " authorization status: " + authorizationStatus +
                ", can request permission: " + canRequestPermission;
    }
}
