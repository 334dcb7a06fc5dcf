/*
 * Runs a share flow through a short-lived Activity. share wraps the caller's listener in a
 * deliver-once guard, hands that guard both to MRGSShareBroadcastReceiver and to a ResultReceiver
 * carried in the intent, then starts this Activity. onCreate builds the share intent and opens a
 * chooser whose callback targets the broadcast receiver. onActivityResult forwards the chooser's
 * result code to the ResultReceiver and finishes. Whichever channel reports first reaches the
 * listener; the other is dropped.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.internal.utils.ShareUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.concurrent.atomic.AtomicBoolean;

public class MRGSShareActivityProxy extends Activity {
    /**
     * Request code that ties onActivityResult to the chooser started in onCreate.
     */
    private static final int REQ_SHARE = 4342;
    /**
     * Read from the intent in onCreate; when the extra is missing it stays null and result codes
     * are not forwarded.
     */
    @Nullable
    private ResultReceiver resultReceiver;

    /**
     * Opens the share chooser for the options. The listener gets one result: the chosen target
     * when one is picked, else the chooser's result code.
     */
    public static void share(@NonNull Context context, @NonNull MRGSShareOptions options, @NonNull BiConsumer<MRGSShareResult, MRGSError> listener) {
        // compareAndSet lets exactly one report through, even across threads; a second report from
        // the other channel, or a repeat from the same one, is dropped.
        final AtomicBoolean delivered = new AtomicBoolean(false);
        final BiConsumer<Object, MRGSError> once = (result, error) -> {
            if (delivered.compareAndSet(false, true)) {
                listener.accept((MRGSShareResult) result, error);
            }
        };
        // A static slot, so a newer share replaces the guard of an earlier one that is still
        // waiting.
        MRGSShareBroadcastReceiver.shareResultListener = once;
        ShareResultReceiver receiver = new ShareResultReceiver();
        receiver.callbackProxy = once;
        Bundle args = new Bundle();
        args.putParcelable("options", options);
        args.putParcelable("resultReceiver", receiver);
        Intent intent = new Intent(context, MRGSShareActivityProxy.class).putExtra("data", args);
        // Starting an Activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle args = intent.getBundleExtra("data");
        // On missing data or options the Activity just finishes and the listener is never called.
        if (args == null) {
            MRGSLog.error("MRGSShareActivityProxy data cannot be null.");
            finish();
            return;
        }
        MRGSShareOptions options = args.getParcelable("options");
        if (options == null) {
            MRGSLog.error("MRGSShareActivityProxy share options cannot be null.");
            finish();
            return;
        }
        resultReceiver = args.getParcelable("resultReceiver");
        try {
            Intent chooseIntent = ShareUtils.CreateShareIntent(this, options);
            // The IntentSender lets the chooser report the picked target to
            // MRGSShareBroadcastReceiver.
            IntentSender intentSender = MRGSShareBroadcastReceiver.newIntentSender(this);
            MRGSShareActivityProxy.safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(this, Intent.createChooser(chooseIntent, options.getTitle(), intentSender), REQ_SHARE);
        } catch (Exception e) {
            MRGSLog.error("MRGSShareActivityProxy, share failed, cause: " + e);
            // Calling onActivityResult with RESULT_CANCELED reports the failure through the
            // ResultReceiver and finishes the Activity.
            onActivityResult(REQ_SHARE, RESULT_CANCELED, null);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Results for other request codes are ignored and don't finish the Activity.
        if (reqCode != REQ_SHARE) {
            return;
        }
        MRGSLog.d("MRGSShareActivityProxy, share result: " + resultCode);
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, null);
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Logs the call, returns without starting anything for a null intent, and otherwise starts the
     * Activity for a result.
     */
    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
            if (intent == null) {
                return;
            }
        activity.startActivityForResult(intent, requestCode);
    }
}
