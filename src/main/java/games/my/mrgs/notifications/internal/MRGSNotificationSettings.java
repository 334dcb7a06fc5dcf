package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

public interface MRGSNotificationSettings {

    boolean canRequestPermission();

    @NonNull
    AuthorizationStatus getAuthorizationStatus();

    /**
     * The status ids are fixed numbers that callers can read through getStatusId.
     */
    enum AuthorizationStatus {
        /**An app has NOT requested notification permission yet.*/
        NOT_DETERMINED(0),
        /**An app has requested notification permission. It's denied, disabled.*/
        DENIED(1),
        /**An app has requested notification permission. It's authorized.*/
        AUTHORIZED(2);

        private int statusId;

        AuthorizationStatus(int statusId) {
            this.statusId = statusId;
        }

        public int getStatusId() {
            return statusId;
        }
    }

}
