/*
 * Runs the POST_NOTIFICATIONS request in its own activity. start puts a result receiver into the
 * intent, onCreate reads it back and asks for the permission only on the first creation, and
 * onRequestPermissionsResult sends the receiver RESULT_GRANTED or RESULT_DENIED before finishing.
 */
package games.my.mrgs.notifications.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;

/**
 * Transparent activity that asks for POST_NOTIFICATIONS, hands the answer to the receiver it was
 * started with and finishes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PostPermissionActivity extends Activity {

    private static final String EXTRA_RECEIVER = "games.my.mrgs.notifications.permission_receiver";
    /**
     * Used to ignore permission results that belong to any other request.
     */
    private static final int REQUEST_CODE = 0x4d52;

    private ResultReceiver receiver;

    static void start(@NonNull Activity activity, @NonNull PostPermissionResultReceiver receiver) {
        Intent intent = new Intent(activity, PostPermissionActivity.class);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every creation, including a re-creation, so the answer still reaches the
        // receiver after a configuration change.
        receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
        // After a re-creation the request is already on screen.
        if (savedInstanceState == null) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An empty result array, as given when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        MRGSLog.d("PostPermissionActivity post notifications permission granted: " + granted);
        // Without a receiver the answer is only logged, but the activity still finishes.
        if (receiver != null) {
            receiver.send(granted ? PostPermissionResultReceiver.RESULT_GRANTED : PostPermissionResultReceiver.RESULT_DENIED, null);
        }
        finish();
    }
}
