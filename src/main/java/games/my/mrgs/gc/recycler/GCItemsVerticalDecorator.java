/*
 * Adds item offsets for a vertical list: every item gets a left margin, and the first and last
 * items get extra top and bottom space so they can sit in the middle of the list.
 */
package games.my.mrgs.gc.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Отступы блока приложений
 */
@Deprecated
public class GCItemsVerticalDecorator extends RecyclerView.ItemDecoration {
    private final int itemHeight;
    private final int margin;

    public GCItemsVerticalDecorator(int itemHeight, int margin) {
        this.itemHeight = itemHeight;
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (parent.getChildAdapterPosition(view) == 0) {
            // Half the spare height, e.g. parent 800 and item 200 give 300; when there is a single
            // item, it receives only this top offset.
            outRect.top = (parent.getHeight() - itemHeight) / 2;
            outRect.left = margin;
        } else if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.left = margin;
            outRect.bottom = (parent.getHeight() - itemHeight) / 2;
        } else {
            outRect.left = margin;
        }
    }
}
