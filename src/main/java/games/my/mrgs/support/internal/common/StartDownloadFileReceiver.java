/*
 * Pairs a sender and a receiver for a custom download-start broadcast. sendEvent broadcasts the
 * file id, and onReceive forwards it to the listener, ignoring other actions and doing nothing
 * when the listener is null.
 */
package games.my.mrgs.support.internal.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class StartDownloadFileReceiver extends BroadcastReceiver {
    private final OnStartDownloadListener actionListener;

    public StartDownloadFileReceiver(@Nullable OnStartDownloadListener actionListener) {
        this.actionListener = actionListener;
    }

    public static void sendEvent(@NonNull Context context, @NonNull String fileId) {
        // This action string must equal the one checked in onReceive, or the event is never
        // delivered.
        Intent intent = new Intent("games.my.mrgs.support.action.DOWNLOAD_START");
        intent.putExtra("file_id", fileId);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || actionListener == null) {
            return;
        }

        if (!"games.my.mrgs.support.action.DOWNLOAD_START".equals(intent.getAction())) {
            return;
        }

        String fileId = intent.getStringExtra("file_id");
        if (fileId == null) {
            // A missing extra gives "-1", the same default the completion receiver uses.
            fileId = "-1";
        }

        actionListener.onStartDownload(fileId);
    }

    public interface OnStartDownloadListener {
        void onStartDownload(@NonNull String fileId);
    }
}
