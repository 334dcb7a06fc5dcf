/*
 * Callback that receives true when the notifications permission was granted.
 */
package games.my.mrgs.notifications;

/**
 * Receives the result of the notifications permission request.
 */
public interface MRGSNotificationPermissionListener {

    void onGrandNotificationsResult(boolean granted);
}
