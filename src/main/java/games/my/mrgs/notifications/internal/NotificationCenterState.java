/*
 * Holds two enable flags, one for local pushes and one for remote pushes, and mirrors them into
 * MRGS user defaults. The small and large icon names are kept in user defaults too, with no field
 * behind them. Each enable or disable call writes both flags back. restoreState reloads the flags
 * and uses its default for keys never saved. Until restoreState runs, both flags are true.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;

class NotificationCenterState {

    private boolean isLocalPushEnabled = true;
    private boolean isRemotePushEnabled = true;

    void enableNotifications(int type) {
        changeNotificationType(type, true);
    }

    void disableNotifications(int type) {
        changeNotificationType(type, false);
    }

    // type 2 is local, type 3 is remote, anything else means both
    private void changeNotificationType(int type, boolean value) {
        switch (type) {
            case 3:
                isRemotePushEnabled = value;
                break;
            case 2:
                isLocalPushEnabled = value;
                break;
            default:
                isLocalPushEnabled = value;
                isRemotePushEnabled = value;
                break;
        }
        // Saves both flags even when only one changed, so the stored pair always matches the
        // in-memory pair.
        saveState();
    }

    private void saveState() {
        MRGS.setUserDefaults("MRGSLocalPushService" + ".STATE", isLocalPushEnabled);
        MRGS.setUserDefaults("MRGSPushNotifications" + ".STATE", isRemotePushEnabled);
    }

    boolean isNotificationsEnabled(int type) {
        switch (type) {
            case 3:
                return isRemotePushEnabled;
            case 2:
                return isLocalPushEnabled;
            default:
                // Any other type is enabled only when both kinds are; for example, local off and
                // remote on gives false for type 1.
                return isLocalPushEnabled && isRemotePushEnabled;
        }
    }

    void restoreState(boolean defValue) {
        isLocalPushEnabled = MRGS.getUserDefaults("MRGSLocalPushService" + ".STATE", defValue);
        isRemotePushEnabled = MRGS.getUserDefaults("MRGSPushNotifications" + ".STATE", defValue);
    }

    @Nullable String getSmallIcon() {
        // Read from user defaults on each call; null until setSmallIcon has stored a value.
        return MRGS.getUserDefaults("MRGSPushNotifications" + ".SMALL_ICON", null);
    }

    void setSmallIcon(@NonNull String smallIcon) {
        MRGS.setUserDefaults("MRGSPushNotifications" + ".SMALL_ICON", smallIcon);
    }

    @Nullable String getLargeIcon() {
        return MRGS.getUserDefaults("MRGSPushNotifications" + ".LARGE_ICON", null);
    }

    void setLargeIcon(@NonNull String largeIcon) {
        MRGS.setUserDefaults("MRGSPushNotifications" + ".LARGE_ICON", largeIcon);
    }

}
