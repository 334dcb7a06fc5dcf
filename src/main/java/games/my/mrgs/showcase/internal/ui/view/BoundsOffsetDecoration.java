/*
 * Item decoration that adds a fixed outer inset before the first item and after the last one,
 * leaving every other item untouched.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.annotation.RestrictTo;
import androidx.recyclerview.widget.RecyclerView;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BoundsOffsetDecoration extends RecyclerView.ItemDecoration {

  private final int offset;

  public BoundsOffsetDecoration(@Px int offset) {
    this.offset = offset;
  }

  @Override
  public void getItemOffsets(
    @NonNull Rect outRect,
    @NonNull View view,
    @NonNull RecyclerView parent,
    @NonNull RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);

    int itemPosition = parent.getChildAdapterPosition(view);
    // With one item, position 0 is also the last, but the else-if gives it only the left offset.
    // With 3 items, index 0 gets left and index 2 gets right.
    if (itemPosition == 0){
      outRect.left = offset;
    } else if (itemPosition == state.getItemCount() - 1){
      outRect.right = offset;
    }
  }
}
