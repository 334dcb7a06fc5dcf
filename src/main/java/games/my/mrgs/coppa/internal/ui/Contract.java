/*
 * Declares the two halves of the COPPA dialog's view-presenter split. The view shows the loader,
 * pages and errors and closes itself. The presenter loads content, handles back presses and
 * detaching, and also receives the WebView client's url and page-finished callbacks.
 */
package games.my.mrgs.coppa.internal.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * The two sides of the COPPA dialog.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Contract {

    /**
     * View side of the dialog; every method except getContext returns without effect once the fragment
     * is detached.
     */
    interface View {


        /**
         * Can be null once the fragment is detached, so callers must check it before building a
         * page.
         */
        @Nullable
        Context getContext();

        /**
         * Sets the loader text and then makes the loader visible.
         */
        void showLoader(@NonNull String text);

        void hideLoader();

        void showPage(@NonNull String content);

        void hideKeyboard();

        void showError(@NonNull String title, @NonNull String message);

        void closeDialog();
    }

    /**
     * Presenter side of the dialog; it also receives the web client's callbacks because it extends the
     * web client handler.
     */
    interface Presenter extends WebClient.WebClientHandler {


        void loadContent();

        void onBackPressed();

        /**
         * Called from the dialog's onDestroyView, after which the view must not be used.
         */
        void onDetach();
    }
}
