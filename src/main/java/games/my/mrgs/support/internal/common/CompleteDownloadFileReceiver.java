/*
 * Handles DownloadManager completion broadcasts. It looks up the finished download by id and tells
 * the listener whether its status is successful, along with the last path segment of its URI. If
 * there is no listener, or the action is different, nothing happens. A missing id or an unreadable
 * name gives the name "-1".
 */
package games.my.mrgs.support.internal.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CompleteDownloadFileReceiver extends BroadcastReceiver {
    public static final String TAG = CompleteDownloadFileReceiver.class.getSimpleName();

    /**
     * The listener may be null, which makes the receiver do nothing.
     */
    private final OnCompleteDownloadListener actionListener;

    public CompleteDownloadFileReceiver(@Nullable OnCompleteDownloadListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || actionListener == null) {
            return;
        }

        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }

        // The id is -1 when the extra is absent, and only ids above -1 are queried, so isSuccess
        // stays false in that case.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        boolean isSuccess = false;
        String fileName = null;
        if (downloadId > -1) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            try {
                if (cursor.moveToFirst()) {
                    // The status must be exactly STATUS_SUCCESSFUL. Pending, paused or failed
                    // downloads all give false.
                    isSuccess = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                    try {
                        // The name comes from the source URI, so ".../files/abc" gives "abc". The
                        // inner catch keeps the status result even if the name cannot be read.
                        fileName = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))).getLastPathSegment();
                    } catch (Throwable e) {
                        MRGSLog.d(TAG + " could not get file name from cursor");
                    }
                }
            } catch (Throwable e) {
                MRGSLog.d(TAG + " could not get file name from cursor");
            } finally {
                // Closing the cursor in finally releases it whether or not reading succeeds.
                cursor.close();
            }
        }

        if (fileName == null) {
            // The "-1" default keeps the listener's argument non-null, matching the default used
            // by the start receiver.
            fileName = "-1";
        }

        actionListener.onCompleteDownload(isSuccess, fileName);
    }

    public interface OnCompleteDownloadListener {
        void onCompleteDownload(boolean isSuccess, @NonNull String fileId);
    }
}
