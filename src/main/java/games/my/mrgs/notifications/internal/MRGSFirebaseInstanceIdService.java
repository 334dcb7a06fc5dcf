/*
 * Firebase messaging service whose onNewToken only calls the base class and logs; the new token is
 * not stored here.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

import games.my.mrgs.MRGSLog;

@Deprecated
public class MRGSFirebaseInstanceIdService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(@NonNull String s)
    {
        super.onNewToken(s);
        MRGSLog.d("[MRGSFirebaseInstanceIdService]onTokenRefresh()");
    }
}
