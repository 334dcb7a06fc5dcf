/*
 * Broadcast receiver for the delete intent of a grouped notification. It checks the action, reads
 * the group id extra and removes that group from MRGSPushNotificationGrouping.
 */
package games.my.mrgs.notifications.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGSLog;

/**
 * Told when the user dismisses a local notification: its group is forgotten, so the next
 * notification of that group starts a new one.
 */
public class MRGSDeleteNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is on the left, so an intent with a null action is ignored as well.
        if (!"games.my.mrgs.intent.action.DELETE_NOTIFICATION".equals(intent.getAction())) {
            return;
        }
        // A missing extra gives 0; group 0 is never stored, so remove then changes nothing and
        // saves nothing.
        int groupId = intent.getIntExtra("group_id", 0);
        MRGSLog.d("MRGSDeleteNotificationReceiver notification of group " + groupId + " was dismissed");
        MRGSPushNotificationGrouping.instance(context).remove(groupId);
    }
}
