package games.my.mrgs.coppa.internal.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * View side of the dialog; every method except getContext returns without effect once the fragment
 * is detached.
 */
public interface Contract$View {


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
