/*
 * Extends pager-style snapping so that a fling also reports the page it will settle on.
 * findTargetSnapPosition caches whatever target the base helper computes, and the base fling
 * handling consults it while deciding on the fling. onFling then passes that cached target to the
 * optional listener, but only when the base accepted the fling.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ShowcaseSnapHelper extends PagerSnapHelper {

  @Nullable
  private final OnSnapListener listener;

  /**
   * Last target from findTargetSnapPosition. It stays NO_POSITION until a target is first computed
   * and is overwritten on every later computation.
   */
  private int snapPosition = RecyclerView.NO_POSITION;

  public ShowcaseSnapHelper(@Nullable OnSnapListener listener) {
    this.listener = listener;
  }

  @Override
  public int findTargetSnapPosition(
    RecyclerView.LayoutManager layoutManager,
    int velocityX,
    int velocityY
  ) {
    return snapPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
  }

  @Override
  public boolean onFling(int velocityX, int velocityY) {
    final boolean parent = super.onFling(velocityX, velocityY);
    // A rejected fling is left to the base snapping with no callback.
    if (!parent) {
      return false;
    }
    // NO_POSITION means the base found no page to snap to, so nothing is reported.
    if (snapPosition != RecyclerView.NO_POSITION && listener != null) {
      listener.onSnapToPosition(snapPosition);
    }
    return true;
  }

  public interface OnSnapListener {

    void onSnapToPosition(int position);
  }
}
