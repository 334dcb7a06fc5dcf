/*
 * View and presenter contract of the showcase screen. The presenter forwards lifecycle and close
 * events, loads content and toggles grid mode. The view shows the adapter it is given, dismisses
 * itself and is told when there are no ads or loading failed.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.internal.config.ShowcaseConfig;

/**
 * The two sides of the showcase screen.
 */
public interface Contract {

  /**
   * Screen side driven by the presenter; the presenter registers itself through setPresenter when it
   * is constructed.
   */
  interface View {
    void setPresenter(@NonNull Presenter presenter);

    void showContent(@NonNull RecyclerView.Adapter<?> adapter);

    void dismiss();

    /**
     * Called when loading finished without any ads to show, as distinct from onLoadFailedAds.
     */
    void onNoAds();

    void onLoadFailedAds();
  }

  /**
   * Presenter side of the showcase screen; it also receives snap callbacks so each carousel position
   * can be reported as shown.
   */
  interface Presenter extends ShowcaseSnapHelper.OnSnapListener {
    // lifecycle
    void onStart();

    void onResume();

    void onStop();

    void onDetach();

    // close action
    void onClose();

    @Nullable
    ShowcaseConfig getShowCaseConfig();

    @Nullable
    Bitmap getTitleBitmap();

    void loadContent();

    void enableGridMode(boolean enable);
  }
}
