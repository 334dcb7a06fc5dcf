/*
 * Implements the support widget and background ticket polling for the current user. A custom id
 * set by the app takes precedence over the MRGS user id; the resolved id starts TicketManager, or
 * stops it when there is none. Polling is paused while the support activity is open and resumed in
 * its onClosed callback. Account-deletion and cancel requests are deduplicated: callers queue
 * callbacks, only the first queued caller sends the API request, and the SupportApiResultListener
 * results drain the queue onto the UI thread.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportNotificationListener;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.api.MRGSSupportApi;
import games.my.mrgs.support.internal.api.MRGSSupportApiImpl;
import games.my.mrgs.support.internal.api.SupportApiResultListener;
import games.my.mrgs.support.internal.api.SupportHost;
import games.my.mrgs.support.internal.api.data.Auth;
import games.my.mrgs.support.internal.common.CredentialsProvider;
import games.my.mrgs.support.internal.ui.support.MyGamesSupportActivity;
import games.my.mrgs.support.internal.ui.support.UiCallbackProxy;
import games.my.mrgs.support.internal.utils.ActivityUtils;
import games.my.mrgs.support.internal.utils.LocalizationUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public final class MyGamesSupportImpl extends MRGSMyGamesSupport implements SupportApiResultListener {

    private static final String TAG = "MyGamesSupportImpl";
    private final SupportHost supportHost;

    // A single API client is shared with ticketManager, together with the same credentials
    // provider and support host.
    private final MRGSSupportApi api;
    private final TicketManager ticketManager;
    private final Provider<List<MRGSMap>> credentialsProvider;

    // Callbacks waiting for the in-flight deleteProfile request; the list is non-empty exactly
    // while a request is pending, and access is guarded by locking the list itself.
    private final List<BiConsumer<MRGSMyGamesSupportTicket, MRGSError>> deleteProfileCallbacks = new ArrayList<>();
    // Waiting cancel callbacks per ticket id; a non-empty list means a cancelProfileDeletion
    // request for that ticket is in flight.
    private final Map<Long, List<Consumer<MRGSError>>> cancelProfileDeletionCallbacks = new HashMap<>();

    // Data from the last clicked support notification; each new click overwrites it.
    @Nullable
    private MRGSMap notificationData = null;
    // True between opening the support activity and its onClosed; while set,
    // startOrRestartTicketManager does nothing.
    private boolean isSupportOpened = false;
    @Nullable
    private String customUserId;

    MyGamesSupportImpl(@NonNull String appId, @NonNull MRGSHost host, @Nullable MRGSMyGamesSupportParams params) {
        // Null params give SupportHost a null host value.
        supportHost = new SupportHost(params != null ? params.getHost() : null);

        api = new MRGSSupportApiImpl(appId, host, supportHost, new RestClient());
        credentialsProvider = CredentialsProvider.newProvider();

        ticketManager = new TicketManager(appId, supportHost, api, credentialsProvider);
    }

    @NonNull
    public SupportHost getSupportHost() {
        return supportHost;
    }

    /**
     * Opens a support session of the current user for the widget; null when there is no user.
     */
    @Nullable
    public Disposable auth(@NonNull MRGSMyGamesSupportWidgetConfig config, @NonNull Callback<Auth> callback) {
        String userId = getCurrentUserId();
        if (userId == null) {
            return null;
        }
        // Credentials are fetched from the provider on every auth call.
        return api.auth(userId, config, credentialsProvider.get(), callback);
    }

    // Resolution order: a non-empty custom id, then a non-empty MRGS user id, else null; for
    // example, custom "" with MRGS user "42" yields "42".
    @Nullable
    private String getCurrentUserId() {
        String userId = getCustomUserId();
        if (MRGSStringUtils.isNotEmpty(userId)) {
            return userId;
        }
        userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isNotEmpty(userId)) {
            return userId;
        }
        return null;
    }

    @Nullable
    @Override
    public String getCustomUserId() {
        MRGSLog.function();
        return customUserId;
    }

    @Override
    public void setCustomUserId(@Nullable String customUserId) {
        MRGSLog.function();
        // Changing the custom id immediately restarts polling for the newly resolved user, or
        // stops it when no id remains.
        this.customUserId = customUserId;
        startOrRestartTicketManager();
    }

    void onMrgsUserId(@NonNull String userId) {
        // The id is resolved again through getCurrentUserId, so a custom id still wins over the
        // MRGS id passed here.
        startOrRestartTicketManager();
    }

    @Override
    public void show(@NonNull Activity activity) {
        MRGSLog.function();
        show(activity, null, null);
    }

    @Override
    public void show(@NonNull Activity activity, @Nullable MRGSMyGamesSupportWidgetConfig config) {
        MRGSLog.function();
        show(activity, config, null);
    }

    @Override
    public void show(@NonNull Activity activity, @Nullable Consumer<MRGSError> callback) {
        MRGSLog.function();
        show(activity, null, callback);
    }

    @Override
    public void show(@NonNull Activity activity, @Nullable MRGSMyGamesSupportWidgetConfig config, @Nullable Consumer<MRGSError> callback) {
        MRGSLog.function();

        // A null config is replaced with default settings so showInternal can read its flags.
        if (config == null) {
            config = MRGSMyGamesSupportWidgetConfig.newInstance();
        }
        showInternal(activity, config, callback);
    }

    private void showInternal(@NonNull Activity activity, @NonNull MRGSMyGamesSupportWidgetConfig config, @Nullable Consumer<MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(activity, "Activity cannot be null");

        // When offline, the request fails at once with NETWORK_ERROR: the callback runs on the
        // caller's thread, the activity is not opened and polling is left untouched.
        if (!DeviceUtils.isNetworkAvailable()) {
            MRGSError error = new MRGSError(MRGSMyGamesSupport.NETWORK_ERROR, "No internet connection.");
            if (config.isShowErrorDialog()) {
                showErrorDialog(activity, config, error);
            }
            if (callback != null) {
                callback.accept(error);
            }
            return;
        }

        // Background ticket polling is paused while the support screen is open.
        ticketManager.stop();
        // Set after stopping so that user-change or app-start events arriving while the screen is
        // open cannot restart polling.
        isSupportOpened = true;
        final MRGSMyGamesSupportWidgetConfig finalConfig = config;
        MyGamesSupportActivity.show(activity, config, new UiCallbackProxy() {
            @Override
            @UiThread
            public void onClosed(@Nullable MRGSError error) {
                // The flag must be cleared before the restart call, otherwise
                // startOrRestartTicketManager would return early and polling would stay stopped.
                isSupportOpened = false;
                startOrRestartTicketManager();

                // A normal close passes null, so no dialog is shown and the callback receives
                // null.
                if (error != null && finalConfig.isShowErrorDialog()) {
                    showErrorDialog(activity, finalConfig, error);
                }
                if (callback != null) {
                    callback.accept(error);
                }
            }
        });
    }

    private void showErrorDialog(@NonNull Activity activity, @NonNull MRGSMyGamesSupportWidgetConfig config, @NonNull MRGSError error) {
        MRGSLog.error(TAG + "#showErrorDialog with error: " + error);
        // The dialog is skipped when the activity is finishing or destroyed, because it would need
        // that activity's window.
        if (ActivityUtils.isDestroyedOrFinished(activity)) {
            MRGSLog.error(TAG + "#showErrorDialog couldn't show dialog because activity is null or destroyed");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(LocalizationUtils.getErrorDialogTitle(activity, config.getLocalization()));
        builder.setMessage(LocalizationUtils.getErrorDialogMessage(activity, config.getLocalization()));
        builder.setPositiveButton(LocalizationUtils.getErrorDialogButton(activity, config.getLocalization()), (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    public void checkTickets(@NonNull BiConsumer<Integer, MRGSError> callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "Callback cannot be null.");

        // The unread count is read from ticketManager on the UI thread, and the error passed is
        // always null.
        MRGSThreadUtil.runOnUiThread(() -> {
            int unreadTickets = ticketManager.getUnreadTickets();
            callback.accept(unreadTickets, null);
        });
    }

    @Override
    public void requestAccountDeletion(@NonNull BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {
        MRGSLog.function();

        // Only the MRGS user id is checked here; a custom id alone is not enough to request
        // deletion.
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            callback.accept(null, new MRGSError(MRGSMyGamesSupport.ERROR_USER_NOT_SET, "User wasn't set."));
            return;
        }

        // The OpenUDID arrives asynchronously, and the request continues in its callback.
        MRGSDevice.getInstance().getOpenUDID(openUDID -> requestAccountDeletion(userId, openUDID, callback));
    }

    private void requestAccountDeletion(@NonNull String userId, @NonNull String openUDID, @NonNull BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {
        // Only the first waiting callback starts a request; later ones share its result.
        synchronized (deleteProfileCallbacks) {
            if (deleteProfileCallbacks.isEmpty()) {
                deleteProfileCallbacks.add(callback);
                api.deleteProfile(userId, openUDID);
            } else {
                deleteProfileCallbacks.add(callback);
            }
        }
    }

    @Override
    public void cancelAccountDeletionRequest(long ticketId, @NonNull Consumer<MRGSError> callback) {
        MRGSLog.function();

        String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            callback.accept(new MRGSError(MRGSMyGamesSupport.ERROR_USER_NOT_SET, "User wasn't set."));
            return;
        }

        // Ticket ids must be positive, so 0 or -3 fails with INVALID_PARAMS before any request is
        // made.
        if (ticketId <= 0L) {
            callback.accept(new MRGSError(MRGSMyGamesSupport.INVALID_PARAMS, "ticketId cannot be zero or negative."));
            return;
        }

        synchronized (cancelProfileDeletionCallbacks) {
            // The list for a ticket is created on first use and afterwards only cleared, never
            // removed.
            List<Consumer<MRGSError>> callbacks = cancelProfileDeletionCallbacks.get(ticketId);
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                cancelProfileDeletionCallbacks.put(ticketId, callbacks);
            }
            // For example, two calls for ticket 7 made before the reply send one request, and both
            // callbacks later receive the same error.
            if (callbacks.isEmpty()) {
                callbacks.add(callback);
                api.cancelProfileDeletion(userId, ticketId);
            } else {
                callbacks.add(callback);
            }
        }
    }

    @Override
    public void setSupportNotificationListener(MRGSMyGamesSupportNotificationListener listener) {
        if (notificationData != null) {
            sendOrSaveNotificationData(notificationData);
        }
    }

    @Override
    @WorkerThread
    public void onRequestAccountDeletion(@Nullable MRGSMyGamesSupportTicket ticket, @Nullable MRGSError error) {
        synchronized (deleteProfileCallbacks) {
            // The callbacks are copied and the list cleared under the lock, so a request that
            // arrives after this starts a fresh deleteProfile call. The copied callbacks run later
            // on the UI thread.
            List<BiConsumer<MRGSMyGamesSupportTicket, MRGSError>> callbacks = new ArrayList<>(deleteProfileCallbacks);
            deleteProfileCallbacks.clear();

            MRGSThreadUtil.runOnUiThread(() -> {
                for (BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback : callbacks) {
                    callback.accept(ticket, error);
                }
            });
        }
    }

    @Override
    @WorkerThread
    public void onCancelAccountDeletion(long ticketId, @Nullable MRGSError error) {
        synchronized (cancelProfileDeletionCallbacks) {
            List<Consumer<MRGSError>> callbacks = cancelProfileDeletionCallbacks.get(ticketId);
            // A result for a ticket with no waiting callbacks is dropped.
            if (callbacks != null && !callbacks.isEmpty()) {
                List<Consumer<MRGSError>> callbacksLocal = new ArrayList<>(callbacks);
                callbacks.clear();

                MRGSThreadUtil.runOnUiThread(() -> {
                    for (Consumer<MRGSError> callback : callbacksLocal) {
                        callback.accept(error);
                    }
                });
            }
        }
    }

    public void clickOnNotification(MRGSMap data) {
        sendOrSaveNotificationData(data);
    }

    private void sendOrSaveNotificationData(@NonNull MRGSMap data) {
        notificationData = data;
    }

    void onAppStart(@NonNull Activity activity) {
        startOrRestartTicketManager();
    }

    void onRemoteConfigChanged(@NonNull MRGSConfig config) {
        // Both TicketManager flags are taken from each remote config update.
        ticketManager.setCentrifugeEnabled(config.isSupportCentrifugeEnable());
        ticketManager.setCanRestAttemptOnSubscribe(config.canRestAttemptsOnSubscribe());
    }

    // This does nothing while the support screen is open; otherwise it starts polling for the
    // resolved user, or stops it when there is none.
    private void startOrRestartTicketManager() {
        if (isSupportOpened) {
            return;
        }

        String userId = getCurrentUserId();
        if (MRGSStringUtils.isNotEmpty(userId)) {
            ticketManager.start(userId);
        } else {
            ticketManager.stop();
        }
    }

}
