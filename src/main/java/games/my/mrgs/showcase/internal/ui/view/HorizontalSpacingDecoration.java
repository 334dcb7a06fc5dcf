/*
 * Item decoration that puts innerSpacing on both sides of every item except the outer edges of the
 * first and last.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.annotation.RestrictTo;
import androidx.recyclerview.widget.RecyclerView;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HorizontalSpacingDecoration extends RecyclerView.ItemDecoration {

  @Px
  private final int innerSpacing;

  public HorizontalSpacingDecoration(@Px int innerSpacing) {
    this.innerSpacing = innerSpacing;
  }

  @Override
  public void getItemOffsets(
    @NonNull Rect outRect,
    @NonNull View view,
    @NonNull RecyclerView parent,
    @NonNull RecyclerView.State state
  ) {
    super.getItemOffsets(outRect, view, parent, state);

    int itemPosition = parent.getChildAdapterPosition(view);
    // Adjacent items each contribute innerSpacing, so the visible gap is twice the value. With 3
    // items and 8 px, the offsets are 0/8, 8/8 and 8/0, giving 16 px gaps.
    outRect.left = itemPosition == 0 ? 0 : innerSpacing; // no offset for first
    outRect.right = itemPosition == state.getItemCount() - 1 ? 0 : innerSpacing;
  }
}
