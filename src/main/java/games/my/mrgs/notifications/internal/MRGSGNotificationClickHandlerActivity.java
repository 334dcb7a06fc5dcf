/*
 * Handles a tap on a notification. On create or on a new intent it reads the extras, copies and
 * then removes any stored group ids and payloads, and brings the app's launch activity to the
 * front. Delegates are called later, in onStop, from the intent last set. The local group delegate
 * is called first, then the local or push delegate for the single notification, and then the
 * activity finishes. mIds and mPayloads carry group data from the first step to the second.
 */
package games.my.mrgs.notifications.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.utils.Utils;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered") public class MRGSGNotificationClickHandlerActivity extends Activity {

    /**
     * Set only for intents with a positive group id and kept across later intents; processDelegate
     * uses them only when the current intent also has a positive group id.
     */
    private List<Integer> mIds;
    private List<MRGSMap> mPayloads;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Gives the SDK this activity as its context before the intent is processed.
        MRGServiceImpl.setAppContext(this);
        MRGSLog.d("MRGSGCMActivity onCreate");
        processIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        MRGSLog.d("MRGSGCMActivity onNewIntent");
        processIntent(intent);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        MRGSLog.d("MRGSGCMActivity onStop");
        // Runs once this activity is no longer visible, usually after the launch activity it
        // started has covered it.
        processDelegate();
    }

    private void processIntent(final Intent intent)
    {
        // Replaces the stored intent so that processDelegate, which reads getIntent, sees the
        // newest one after onNewIntent.
        setIntent(intent);
        MRGSLog.d("MRGSGCMActivity processIntent");
        final Bundle bundle = intent.getExtras();
        if(bundle != null){
            // getInt returns 0 for a missing key, so intents without a group id skip the group
            // lookup.
            int groupId = bundle.getInt("MRGSNotificationGroupId");
            if(groupId > 0){
                // Copies are taken before remove, so removing the group does not empty mIds and
                // mPayloads.
                mIds = new ArrayList<>(MRGSPushNotificationGrouping.instance(getApplicationContext()).getGroupIds(groupId));
                mPayloads = new ArrayList<>(MRGSPushNotificationGrouping.instance(getApplicationContext()).getGroupPayloads(groupId));
                MRGSPushNotificationGrouping.instance(getApplicationContext()).remove(groupId);
            }
        }
        final String pkgName = getPackageName();
        final PackageManager pkgManager = getPackageManager();
        if(pkgManager != null) {
            final Intent intentToLaunch = pkgManager.getLaunchIntentForPackage(pkgName);
            if(intentToLaunch != null) {
                // CLEAR_TOP with SINGLE_TOP brings an existing launch activity to the top and
                // delivers the intent to it, instead of stacking a new instance.
                intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, intentToLaunch);
            }
        }
    }

    private void processDelegate()
    {
        final Bundle bundle = getIntent().getExtras();

        if(bundle != null){
            final String title = bundle.getString("MRGSNotificationTitle");
            final String msg = bundle.getString("MRGSNotificationMessage");
            int notifyId = bundle.getInt("MRGSNotificationId");
            int groupId = bundle.getInt("MRGSNotificationGroupId");

            MRGSMap payload = new MRGSMap();
            final String developerPayload = bundle.getString("MRGSNotificationDeveloperPayload");
            if(developerPayload != null) {
                // The payload stays an empty map unless the extra is present; in that case the
                // extra quotes are removed and the JSON is parsed.
                payload = MRGSJson.mapWithString(Utils.removeJsonExtraQuotes(developerPayload));
            }

            // A missing flag is treated as a remote push.
            boolean isLocal = bundle.getBoolean("MRGSNotificationIsLocal", false);

            MRGSLog.vp("title = " + title);
            MRGSLog.vp("msg = " + msg);
            MRGSLog.vp("notifyId = " + notifyId);

            final MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();
            // The group delegate is always told isLocal=true, and only when the group had stored
            // ids.
            if(groupId > 0 && mIds!= null && mIds.size() > 0 && notificationCenter.getLocalGroupDelegate() != null){
                notificationCenter.getLocalGroupDelegate().clickOnNotificationGroup(groupId, mIds, mPayloads, true);
            }

            // Local notifications go to the notification center's local delegate; remote ones go
            // to the push handler's wrapper, which buffers if the app has not set a delegate.
            final MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = isLocal ?
                    notificationCenter.getLocalDelegate() : MRGSPushNotificationHandler.getDelegate();

            if (!isLocal){
                // Only remote clicks are tracked.
                NotificationTracker.trackClick(notifyId);
            }

            if(delegate != null)
            {
                delegate.clickOnNotification(notifyId, title, msg , payload, isLocal);
            }

            // Reached only when the intent carried extras.
            finish();
        }
    }

    /**
     * Logs, ignores a null intent, and otherwise starts the activity through the given context.
     */
    static public void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null){
            return;
        }
        context.startActivity(intent);
    }
}
