/*
 * Linear layout manager that sizes both the list and its children so that a banner with a fixed
 * width-to-height ratio fits between the outer offsets. Auto-measure is turned off, so the
 * RecyclerView calls onMeasure here. onMeasure keeps the given size when a banner already fits, or
 * shrinks the height so one does. The setMeasuredDimension override records the chosen size, and
 * measureChild reads it to give each child a width derived from the ratio, with the height taken
 * from its layout params.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.annotation.RestrictTo;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSLinearLayoutManager extends LinearLayoutManager {

  int boundsOffset;
  int spaceBetweenBanners;
  float ratio;
  /**
   * Last size recorded by setMeasuredDimension and read by measureChild, so onMeasure must run
   * before children are measured.
   */
  @Px
  private int recyclerWidth;
  @Px
  private int recyclerHeight;

  private final Rect tempRect = new Rect();

  public MRGSLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
    init(context);
  }

  public MRGSLinearLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
    super(context, attributeSet, defStyleAttr, defStyleRes);
    init(context);
  }

  private void init(Context context) {
    Resources r = context.getResources();

    boundsOffset = r.getDimensionPixelSize(R.dimen.mrgs_showcase_bounds_offset_min);
    spaceBetweenBanners = r.getDimensionPixelSize(R.dimen.mrgs_showcase_carousel_spacing);
    ratio = ResourcesCompat.getFloat(r, R.dimen.mrgs_showcase_banner_max_width_ratio);
  }

  @Override
  public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec);
    int height = MeasureSpec.getSize(heightSpec);

    // Landscape case: the widest banner that fits the height is height * ratio. Example: height
    // 400, ratio 2, offset 20 and width 1000 gives 800 + 40 < 1000, so the specs are kept. With
    // width 800 the height becomes (800 - 40) / 2 = 380.
    if (width > height) {
      int maxWidthByRatio = (int)(height * ratio);
      if (maxWidthByRatio + 2 * boundsOffset < width) { // we have offsets only
        setMeasuredDimension(widthSpec, heightSpec);
        super.onMeasure(recycler, state, widthSpec, heightSpec);
      } else {
        int mode = MeasureSpec.getMode(heightSpec);
        height = (int)((width - 2 * boundsOffset) / ratio);
        // Keeps the original height mode and replaces only the size. The base onMeasure then sizes
        // the view from this spec.
        int newHeightSpec = MeasureSpec.makeMeasureSpec(height, mode);
        setMeasuredDimension(width, height);
        super.onMeasure(recycler, state, widthSpec, newHeightSpec);
      }
    } else { // portrait
      // Portrait case uses height / ratio and also reserves two banner spacings. Example: width
      // 400, height 900, ratio 2, offset 20 and spacing 10 gives 450 + 40 + 20, which is not below
      // 400, so the height becomes (400 - 60) * 2 = 680.
      int maxWidthByRatio = (int)(height / ratio);
      if (maxWidthByRatio + 2 * boundsOffset + 2 * spaceBetweenBanners < width) { // we have offsets only
        setMeasuredDimension(widthSpec, heightSpec);
        super.onMeasure(recycler, state, widthSpec, heightSpec);
      } else {
        int mode = MeasureSpec.getMode(heightSpec);
        height = (int)((width - 2 * boundsOffset - 2 * spaceBetweenBanners) * ratio);
        int newHeightSpec = MeasureSpec.makeMeasureSpec(height, mode);
        setMeasuredDimension(width, height);
        super.onMeasure(recycler, state, widthSpec, newHeightSpec);
      }
    }
  }

  @Override
  public void setMeasuredDimension(int widthSize, int heightSize) {
    super.setMeasuredDimension(widthSize, heightSize);
    // Called with both full measure specs and plain pixel sizes. MeasureSpec.getSize strips the
    // mode bits from a spec and leaves a small plain size unchanged, so both forms record pixels.
    recyclerWidth = MeasureSpec.getSize(widthSize);
    recyclerHeight = MeasureSpec.getSize(heightSize);
  }

  @Override
  public void measureChild(@NonNull View child, int widthUsed, int heightUsed) {
    int recyclerWidth = this.recyclerWidth;
    int recyclerHeight = this.recyclerHeight;

    // Uses the same orientation test and ratio direction as onMeasure, so a child's width matches
    // the banner size the list was measured for.
    int maxSize = (int) (recyclerWidth > recyclerHeight ? recyclerHeight * ratio : recyclerHeight / ratio);

    final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
    Rect decorInsets = tempRect;
    // Insets from item decorations such as spacing count as used space, shrinking what the child
    // may take.
    calculateItemDecorationsForChild(child, decorInsets);
    widthUsed += decorInsets.left + decorInsets.right;
    heightUsed += decorInsets.top + decorInsets.bottom;

    // The child's width comes from maxSize instead of lp.width. The height still follows
    // lp.height.
    final int widthSpec = getChildMeasureSpec(
      getWidth(),
      getWidthMode(),
      getPaddingLeft() + getPaddingRight() + widthUsed,
      maxSize,
      canScrollHorizontally());
    final int heightSpec = getChildMeasureSpec(
      getHeight(),
      getHeightMode(),
      getPaddingTop() + getPaddingBottom() + heightUsed,
      lp.height,
      canScrollVertically());

    child.measure(widthSpec, heightSpec);
  }

  @Override
  public void measureChildWithMargins(@NonNull View child, int widthUsed, int heightUsed) {
    // Margins are not added to the used space. Every child goes through the ratio-based
    // measureChild.
    measureChild(child, widthUsed, heightUsed);
  }

  @Override
  public boolean isAutoMeasureEnabled() {
    // Returning false makes the RecyclerView call the onMeasure above instead of auto-measuring
    // from the children.
    return false;
  }
}
