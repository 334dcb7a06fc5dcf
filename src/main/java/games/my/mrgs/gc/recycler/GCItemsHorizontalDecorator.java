/*
 * Adds item offsets for a horizontal list: every item gets a bottom margin, and the first and last
 * items get extra leading and trailing space so they can sit in the middle of the list.
 */
package games.my.mrgs.gc.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Отступы блока приложений
 */
@Deprecated
public class GCItemsHorizontalDecorator extends RecyclerView.ItemDecoration {
    private final int itemWidth;
    private final int margin;

    public GCItemsHorizontalDecorator(int itemWidth, int margin) {
        this.itemWidth = itemWidth;
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (parent.getChildAdapterPosition(view) == 0) {
            // Half the spare width, e.g. parent 1080 and item 300 give 390; with a single item
            // only this first branch applies.
            outRect.left = (parent.getWidth() - itemWidth) / 2;
            outRect.bottom = margin;
        } else if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.right = (parent.getWidth() - itemWidth) / 2;
            outRect.bottom = margin;
        } else {
            outRect.bottom = margin;
        }
    }

}
