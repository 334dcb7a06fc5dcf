/*
 * Keeps an MRGSScrollBarView in step with a RecyclerView. attachToPager registers a scroll
 * listener and an adapter observer, and both funnel into update, which pushes the item count, the
 * first visible position and a scroll fraction to the bar. detachFromPager removes both and clears
 * all three references, after which update does nothing.
 */
package games.my.mrgs.showcase.internal.ui.view;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Feeds a scroll bar from a horizontal RecyclerView: the item count of its adapter, and the first
 * visible position with the scrolled part of the whole track (0 at the start, 1 at the end).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RecyclerViewOffsetObservable {

  @Nullable
  private RecyclerView recyclerView;
  @Nullable
  private MRGSScrollBarView scrollBarView;
  @Nullable
  private RecyclerView.Adapter<?> adapter;

  /**
   * Every scroll step recomputes the bar, whatever dx and dy are.
   */
  private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
      update();
    }
  };

  /**
   * Only full changes, insertions and removals trigger a refresh.
   */
  private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
    @Override
    public void onChanged() {
      update();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      update();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      update();
    }
  };

  public void attachToPager(@NonNull RecyclerView recyclerView, @NonNull MRGSScrollBarView scrollBarView) {
    // Detaching first means re-attaching never leaves the old listeners on the previous view or
    // adapter.
    detachFromPager();
    this.recyclerView = recyclerView;
    this.scrollBarView = scrollBarView;
    // The adapter is captured once here; an adapter set on the view afterwards is not observed.
    adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.registerAdapterDataObserver(dataObserver);
    }
    recyclerView.addOnScrollListener(scrollListener);
    update();
  }

  public void detachFromPager() {
    if (recyclerView != null) {
      recyclerView.removeOnScrollListener(scrollListener);
    }
    if (adapter != null) {
      adapter.unregisterAdapterDataObserver(dataObserver);
    }
    recyclerView = null;
    scrollBarView = null;
    adapter = null;
  }

  private void update() {
    // A no-op while detached or when the view had no adapter at attach time.
    if (recyclerView == null || scrollBarView == null || adapter == null) {
      return;
    }

    scrollBarView.setItemCount(adapter.getItemCount());

    int position = 0;
    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    if (layoutManager instanceof LinearLayoutManager) {
      // findFirstVisibleItemPosition returns -1 when nothing is visible, and max lifts that to 0.
      position = Math.max(0, ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition());
    }
    // A position left over from before items were removed is reset to 0.
    if (position >= adapter.getItemCount()) {
      position = 0;
    }

    // Example: a scroll range of 3000 with an extent of 1000 leaves 2000 to scroll, so an offset
    // of 500 gives 0.25.
    int range = recyclerView.computeHorizontalScrollRange() - recyclerView.computeHorizontalScrollExtent();
    float offset = range > 0 ? (float) recyclerView.computeHorizontalScrollOffset() / range : 0f;
    // Clamped to the range 0 to 1; content that fits on screen has a range of 0 and reports 0.
    scrollBarView.onPageScrolled(position, Math.max(0f, Math.min(1f, offset)));
  }
}
