/*
 * Answers every support call when the support module was not initialized. Each entry point logs
 * the calling function and a "wasn't initialized" line. getCustomUserId returns null, and the
 * setters and request methods do nothing more. show and checkTickets also report an
 * MRGSSupportError with code -1 through their callback on the UI thread.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportNotificationListener;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.common.MRGSSupportError;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
final class MyGamesSupportFake extends MRGSMyGamesSupport {

    private void printInitializationProblem() {
        MRGSLog.d("MRGSMyGamesSupport wasn't initialized.");
    }

    @Nullable
    @Override
    public String getCustomUserId() {
        MRGSLog.function();
        printInitializationProblem();
        // No custom id is ever stored, so null is returned.
        return null;
    }

    @Override
    public void setCustomUserId(@Nullable String customUserId) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void show(@NonNull Activity activity) {
        // The shorter show overloads fill the missing config or callback with null and end in the
        // four-argument form.
        show(activity, null, null);
    }

    @Override
    public void show(@NonNull Activity activity, @Nullable MRGSMyGamesSupportWidgetConfig config) {
        show(activity, config, null);
    }

    @Override
    public void show(@NonNull Activity activity, @Nullable Consumer<MRGSError> callback) {
        show(activity, null, callback);
    }

    @Override
    public void show(@NonNull Activity activity, @Nullable MRGSMyGamesSupportWidgetConfig config, @Nullable Consumer<MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();

        // Without a callback, only the log lines are produced.
        if (callback == null) {
            return;
        }

        // The error is built and delivered through MRGSThreadUtil.runOnUiThread, so the callback
        // runs on the UI thread.
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSError error = MRGSSupportError.newError(-1, "MRGSMyGamesSupport wasn't initialized.");
            callback.accept(error);
        });
    }

    @Override
    public void checkTickets(@NonNull BiConsumer<Integer, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();

        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSError error = MRGSSupportError.newError(-1, "MRGSMyGamesSupport wasn't initialized.");
            // The unread count is reported as 0 together with the error.
            callback.accept(0, error);
        });
    }

    @Override
    public void requestAccountDeletion(@NonNull BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void cancelAccountDeletionRequest(long ticketId, @NonNull Consumer<MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setSupportNotificationListener(MRGSMyGamesSupportNotificationListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }
}
