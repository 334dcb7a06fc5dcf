package games.my.mrgs.showcase.internal.ui.showcase;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import games.my.mrgs.internal.config.ShowcaseConfig;

/**
 * Presenter side of the showcase screen; it also receives snap callbacks so each carousel position
 * can be reported as shown.
 */
public interface Contract$Presenter extends ShowcaseSnapHelper.OnSnapListener {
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
