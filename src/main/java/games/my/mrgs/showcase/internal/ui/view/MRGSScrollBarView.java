/*
 * Custom view that draws one rounded-rectangle scroll thumb. The thumb slides horizontally between
 * the left and right paddings in proportion to a page offset in [0, 1]. Its colours, shadow, size
 * and paddings come from styled attributes read once in the constructor. attachToRecyclerView
 * hands the list and this view to an offset observable and keeps a runnable, so reattach can
 * repeat the attachment. Nothing is drawn until setItemCount reports at least two items.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;

@SuppressWarnings("unused")
public class MRGSScrollBarView extends View {

  @ColorInt
  private final int scrollBarColour;
  private final int scrollBarShadowColour;
  private final int scrollBarHeight;
  private final int scrollBarWidth;
  private final int scrollBarCornerRadius;
  private final int scrollBarPaddingLeft;
  private final int getScrollBarPaddingRight;
  /**
   * -1 means the count is not yet known. onDraw treats it like a list too short to need a thumb.
   */
  private int itemCount = -1;
  private int currentPosition = -1;
  private float scrollOffset = 0;
  private final Paint paint = new Paint();
  private final RectF scroll = new RectF();
  private RecyclerViewOffsetObservable recyclerViewObservable;
  private Runnable attachRunnable;

  public MRGSScrollBarView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, R.attr.mrgs_scrollBarViewStyle);
  }

  public MRGSScrollBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    final TypedArray a = context
        .obtainStyledAttributes(attrs, R.styleable.MRGSScrollBarView, defStyleAttr, R.style.MRGSScrollBarView);

    scrollBarColour = a.getColor(R.styleable.MRGSScrollBarView_mrgs_scroll_colour, 0);
    scrollBarShadowColour = a.getColor(R.styleable.MRGSScrollBarView_mrgs_scroll_shadow_colour, 0);
    scrollBarHeight = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_height, 5);
    scrollBarWidth = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_width, 123);
    scrollBarCornerRadius = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_corner_radius, 28);
    scrollBarPaddingLeft = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_padding_left, 0);
    getScrollBarPaddingRight = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_padding_right, 0);
    a.recycle();

    paint.setAntiAlias(true);
    paint.setColor(scrollBarColour);
    // Shadow blur radius and vertical shift are both half the bar height, so the shadow scales
    // with the thumb.
    paint.setShadowLayer(scrollBarHeight/2f, 1, scrollBarHeight/2f, scrollBarShadowColour);

    // Layout previews show a two-item bar with the thumb at the far left.
    if (isInEditMode()) {
      setItemCount(2);
      onPageScrolled(0, 0);
    }
  }

  public void attachToRecyclerView(@NonNull RecyclerView recyclerView) {
    attachToRecyclerView(recyclerView, new RecyclerViewOffsetObservable());
  }

  private void attachToRecyclerView(final @NonNull RecyclerView recyclerView, final @NonNull RecyclerViewOffsetObservable observable) {
    // Drops any earlier observable first, so only one is attached at a time.
    detachFromPager();

    recyclerViewObservable = observable;

    recyclerViewObservable.attachToPager(recyclerView, this);

    // The runnable captures the same list and observable. Resetting itemCount to -1 keeps the
    // equality check in setItemCount from swallowing an unchanged count after reattaching.
    attachRunnable = new Runnable() {
      @Override
      public void run() {
        itemCount = -1;
        attachToRecyclerView(recyclerView, observable);
      }
    };
  }

  public void detachFromPager() {
    // Clearing attachRunnable makes reattach a no-op until attachToRecyclerView is called again.
    if (recyclerViewObservable != null) {
      recyclerViewObservable.detachFromPager();
      recyclerViewObservable = null;
      attachRunnable = null;
    }
  }

  public void reattach() {
    if (attachRunnable != null) {
      attachRunnable.run();
      invalidate();
    }
  }

  public void onPageScrolled(int position, float positionOffset) {
    if (positionOffset < 0 || positionOffset > 1) {
      throw new IllegalArgumentException("Offset must be [0, 1]");
    }
    // Position 0 is always accepted, even while itemCount is -1 or 0. With 3 items, 2 is accepted
    // and 3 throws.
    if (position < 0 || (position != 0 && position >= itemCount)) {
      throw new IndexOutOfBoundsException("page must be [0, adapter.getItemCount())");
    }

    currentPosition = position;
    scrollOffset = positionOffset;

    invalidate();
  }

  public void setItemCount(int itemCount) {
    // An unchanged count skips the relayout and redraw.
    if (this.itemCount == itemCount) {
      return;
    }
    this.itemCount = itemCount;

    requestLayout();
    // Our contents need to be redrawn
    invalidate();
  }

  public void setCurrentPosition(int position) {
    // As in onPageScrolled, position 0 passes the check. With zero items the call then returns
    // without changing anything.
    if (position != 0 && (position < 0 || position >= itemCount)) {
      throw new IndexOutOfBoundsException("Position must be [0, adapter.getItemCount()]");
    }

    if (itemCount == 0) {
      return;
    }

    currentPosition = position;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Covers the unknown count of -1 as well as lists of 0 or 1 item.
    if (getItemCount() < 2) {
      return;
    }

    // The bar is centred vertically, and its left edge follows scrollOffset.
    float top = calculateVerticalMargin();
    float bottom = getMeasuredHeight() - top;
    float left = calculateLeft(scrollOffset);
    float right = left + scrollBarWidth;
    scroll.set(left, top, right, bottom);
    canvas.drawRoundRect(scroll, scrollBarCornerRadius, scrollBarCornerRadius, paint);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
  }

  private int getItemCount() {
    return itemCount;
  }

  private float calculateLeft(float positionOffset) {
    // Travel is the measured width minus both paddings and the thumb width. Example: width 400,
    // paddings 10 and a 123 px thumb give 257 px of travel. Offset 0.5 puts the left edge at 10 +
    // 128 = 138, and offset 1 puts the right edge at 390.
    return scrollBarPaddingLeft + ((int) ((getMeasuredWidth() - (scrollBarPaddingLeft + scrollBarWidth + getScrollBarPaddingRight)) * positionOffset));
  }

  private float calculateVerticalMargin() {
    float margin = (getMeasuredHeight() - scrollBarHeight) / 2f;
    // When the view is shorter than scrollBarHeight the margin is clamped to 0, and the thumb
    // fills the full height.
    return margin >= 0 ? margin : 0;
  }
}
