package games.my.mrgs.showcase.internal.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.annotation.RestrictTo;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The same spacing on every side of every item.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SimpleSpacingDecoration extends RecyclerView.ItemDecoration {

  @Px
  private final int spacing;

  public SimpleSpacingDecoration(@Px int spacing) {
    this.spacing = spacing;
  }

  @Override
  public void getItemOffsets(
    @NonNull Rect outRect,
    @NonNull View view,
    @NonNull RecyclerView parent,
    @NonNull RecyclerView.State state
  ) {
    super.getItemOffsets(outRect, view, parent, state);

    outRect.set(spacing, spacing, spacing, spacing);
  }
}
