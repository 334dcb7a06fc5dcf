package games.my.mrgs.support.internal.ui.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.support.internal.ui.BasePresenter;
import games.my.mrgs.support.internal.ui.BaseView;

/**
 * The widget screen: the presenter opens the session and decides; the view shows the page, the
 * permission prompts and the downloads.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface Contract {

    interface Presenter extends BasePresenter {
        void start();

        void stop();

        void onPageLoaded();

        void onPageError(@NonNull String description);

        void onCloseRequested(@Nullable MRGSError error);

        void onDownloadRequested(@NonNull String url, @Nullable String contentDisposition, @Nullable String mimeType);

        void onWritePermissionResult(boolean granted);
    }

    interface View extends BaseView<Presenter> {
        void showLoader(boolean visible);

        void loadUrl(@NonNull String url);

        boolean hasWritePermission();

        void requestWritePermission();

        void startDownload(@NonNull String url, @Nullable String contentDisposition, @Nullable String mimeType);

        void close(@Nullable MRGSError error);
    }
}
