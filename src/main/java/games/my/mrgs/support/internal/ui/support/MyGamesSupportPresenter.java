package games.my.mrgs.support.internal.ui.support;

import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.MyGamesSupportImpl;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.api.Response;
import games.my.mrgs.support.internal.api.data.Auth;
import games.my.mrgs.support.internal.common.MRGSSupportError;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;

/**
 * Opens a support session for the current user and loads the widget page of the config with it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MyGamesSupportPresenter implements Contract.Presenter {
    private static final String TAG = "MyGamesSupportPresenter";

    @NonNull
    private final Contract.View view;
    @NonNull
    private final MRGSMyGamesSupportWidgetConfig config;
    @NonNull
    private final MyGamesSupportImpl support;
    @Nullable
    private Disposable authRequest;
    private boolean isPageRequested;
    @Nullable
    private String[] pendingDownload;

    MyGamesSupportPresenter(@NonNull Contract.View view, @NonNull MRGSMyGamesSupportWidgetConfig config, @NonNull MyGamesSupportImpl support) {
        this.view = view;
        this.config = config;
        this.support = support;
        view.setPresenter(this);
    }

    @Override
    public void start() {
        if (isPageRequested) {
            return;
        }
        isPageRequested = true;
        view.showLoader(true);
        authRequest = support.auth(config, new Callback<Auth>() {
            @Override
            public void onResponse(@NonNull Response<Auth> response) {
                authRequest = null;
                Auth auth = response.getData();
                if (auth == null || !auth.isValid()) {
                    view.close(MRGSSupportError.newError(MRGSMyGamesSupport.UNKNOWN_ERROR, "Support session was refused."));
                    return;
                }
                view.loadUrl(widgetUrl(auth));
            }

            @Override
            public void onFailure(@NonNull IOException exception) {
                authRequest = null;
                view.close(MRGSSupportError.newError(MRGSMyGamesSupport.NETWORK_ERROR, exception.getMessage()));
            }
        });
        if (authRequest == null) {
            view.close(MRGSSupportError.newError(MRGSMyGamesSupport.ERROR_USER_NOT_SET, "User wasn't set."));
        }
    }

    @NonNull
    private String widgetUrl(@NonNull Auth auth) {
        Uri.Builder builder = Uri.parse(support.getSupportHost().getWidgetUrl(config.getPage().getPath())).buildUpon()
                .appendQueryParameter("token", auth.getToken());
        if (MRGSStringUtils.isNotEmpty(config.getAuthCode())) {
            builder.appendQueryParameter("code", config.getAuthCode());
        }
        return builder.build().toString();
    }

    @Override
    public void stop() {
        if (authRequest != null) {
            authRequest.dispose();
            authRequest = null;
        }
    }

    @Override
    public void onPageLoaded() {
        view.showLoader(false);
    }

    @Override
    public void onPageError(@NonNull String description) {
        MRGSLog.error(TAG + " page failed: " + description);
        view.close(MRGSSupportError.newError(MRGSMyGamesSupport.NETWORK_ERROR, description));
    }

    @Override
    public void onCloseRequested(@Nullable MRGSError error) {
        view.close(error);
    }

    @Override
    public void onDownloadRequested(@NonNull String url, @Nullable String contentDisposition, @Nullable String mimeType) {
        // Public downloads need the write permission below Android 10 only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !view.hasWritePermission()) {
            pendingDownload = new String[]{url, contentDisposition, mimeType};
            view.requestWritePermission();
            return;
        }
        view.startDownload(url, contentDisposition, mimeType);
    }

    @Override
    public void onWritePermissionResult(boolean granted) {
        String[] download = pendingDownload;
        pendingDownload = null;
        if (granted && download != null) {
            view.startDownload(download[0], download[1], download[2]);
        }
    }
}
