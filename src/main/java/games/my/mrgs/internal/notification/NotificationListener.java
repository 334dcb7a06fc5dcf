/*
 * Callback for a clicked notification, passed as an MRGSMap.
 */
package games.my.mrgs.internal.notification;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface NotificationListener {
    void onNotificationClicked(MRGSMap notification);
}
