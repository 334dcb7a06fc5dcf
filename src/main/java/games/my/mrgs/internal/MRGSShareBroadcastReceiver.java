/*
 * Receives the chooser's broadcast when the user picks a share target and turns it into a SHARED
 * result for the listener that MRGSShareActivityProxy.share left in shareResultListener. The
 * listener is used once and then cleared, so later broadcasts only log until a new share sets it
 * again.
 */
package games.my.mrgs.internal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

public class MRGSShareBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set by share and cleared after one delivery; because it is static, it holds only the latest
     * share's listener.
     */
    @Nullable
    static BiConsumer<Object, MRGSError> shareResultListener;

    public static IntentSender newIntentSender(@NonNull Context context) {
        Intent intent = new Intent(context, MRGSShareBroadcastReceiver.class);
        intent.setAction(Intent.ACTION_SEND);
        // This second setAction replaces the first, so the intent carries ACTION_SEND_MULTIPLE.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent per request code, and FLAG_MUTABLE lets
        // the system add the chosen component to the explicit intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5743, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent.getIntentSender();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (shareResultListener == null) {
            MRGSLog.d("MRGSShareBroadcastReceiver, shareResultListener is null.");
        } else {
            // The system adds the chosen component as an extra; flattenToString gives
            // package/class, and a missing extra yields a null target.
            ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            String target = component != null ? component.flattenToString() : null;
            MRGSLog.d("MRGSShareBroadcastReceiver, target app result: " + target);
            shareResultListener.accept(new ShareResultImpl(MRGSShareResult.Status.SHARED, target), null);
            // Cleared after use so that a repeated broadcast doesn't report again.
            shareResultListener = null;
        }
    }
}
