/*
 * Grid layout manager that gives every child the same fixed width and height, derived from the
 * display width, the span count and three dimension resources. Those resources are loaded only
 * when the manager is attached to a RecyclerView's window, so boundsOffset, spaceBetweenBanners
 * and ratio are zero before that. All three layout-param factories route through one sizing
 * method. Children are cleared on attach and on detach, and detach also empties the recycler's
 * pools.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.RestrictTo;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSGridLayoutManager extends GridLayoutManager {

  /**
   * Package-private and filled by init on attach, not in the constructors.
   */
  int boundsOffset;
  int spaceBetweenBanners;
  float ratio;
  private final DisplayMetrics dm = new DisplayMetrics();
  private final Context context;

  public MRGSGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
    super(context, spanCount, orientation, reverseLayout);
    this.context = context;
  }

  public MRGSGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.context = context;
  }

  /**
   * Reads the outer bound offset, the gap between banners and the width-to-height ratio from
   * resources.
   */
  private void init(Context context) {
    Resources r = context.getResources();

    boundsOffset = r.getDimensionPixelSize(R.dimen.mrgs_showcase_bounds_offset_min);
    spaceBetweenBanners = r.getDimensionPixelSize(R.dimen.mrgs_showcase_carousel_spacing);
    ratio = ResourcesCompat.getFloat(r, R.dimen.mrgs_showcase_banner_max_width_ratio);
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // Loads dimensions from the attached view's context, then drops any children laid out before
    // they were known.
    init(view.getContext());
    removeAllViews();
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    // Clears children and the recycler before the base detach, so no cached views survive into a
    // later attach.
    removeAllViews();
    recycler.clear();
    super.onDetachedFromWindow(recyclerView, recycler);
  }

  /**
   * Sizes from the full default display width, not the RecyclerView's width. Example: 1080 px
   * wide, bounds 24, 2 spans, spacing 16 gives (1080 - 48) / 2 - 16 = 500 wide, and with ratio 1.5
   * the height is 333.
   */
  private RecyclerView.LayoutParams makeFixedWidthParams(RecyclerView.LayoutParams lp) {
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
    int width = (dm.widthPixels - boundsOffset * 2) / this.getSpanCount() - spaceBetweenBanners;
    lp.height = (int) (width / ratio);
    lp.width = width;
    return lp;
  }

  /**
   * Every way the base creates layout params passes through makeFixedWidthParams, so each child
   * gets the fixed size whichever path creates its params.
   */
  @NotNull
  @Override
  public RecyclerView.LayoutParams generateDefaultLayoutParams() {
    return makeFixedWidthParams(super.generateDefaultLayoutParams());
  }

  @NotNull
  @Override
  public RecyclerView.LayoutParams generateLayoutParams(@Nullable ViewGroup.LayoutParams lp) {
    return makeFixedWidthParams(super.generateLayoutParams(lp));
  }

  @NotNull
  @Override
  public RecyclerView.LayoutParams generateLayoutParams(@Nullable Context c, @Nullable AttributeSet attrs) {
    return makeFixedWidthParams(super.generateLayoutParams(c, attrs));
  }
}
