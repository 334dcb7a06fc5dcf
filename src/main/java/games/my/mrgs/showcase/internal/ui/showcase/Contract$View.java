package games.my.mrgs.showcase.internal.ui.showcase;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Screen side driven by the presenter; the presenter registers itself through setPresenter when it
 * is constructed.
 */
public interface Contract$View {
  void setPresenter(@NonNull Contract$Presenter presenter);

  void showContent(@NonNull RecyclerView.Adapter<?> adapter);

  void dismiss();

  void onNoAds();

  void onLoadFailedAds();
}
