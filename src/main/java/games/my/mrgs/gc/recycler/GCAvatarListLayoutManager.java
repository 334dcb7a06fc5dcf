/*
 * Keeps a linear RecyclerView list emphasised around its middle: after each scroll step and each
 * finished layout it shrinks and fades every attached child, then gives full size and opacity back
 * to the one whose centre lies nearest the centre of the list area. The scrolling flag gates both
 * canScroll methods; it is raised when a layout pass starts and lowered once that pass has
 * completed and the children are rescaled.
 */
package games.my.mrgs.gc.recycler;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Разметка блока приложений, выделяющая ближайший к центру элемент
 */
@Deprecated
public class GCAvatarListLayoutManager extends LinearLayoutManager {
    /**
     * Scale and alpha given to every child except the one nearest the centre, which is reset to 1.
     */
    private final float scale = 0.8f;
    private final float alpha = 0.7f;
    private boolean scrolling = true;

    private final OrientationHelper horizontalHelper;
    private final OrientationHelper verticalHelper;

    public GCAvatarListLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        horizontalHelper = OrientationHelper.createHorizontalHelper(this);
        verticalHelper = OrientationHelper.createVerticalHelper(this);

    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The parent scrolls first, so the emphasis is computed from the children's new positions;
        // the distance it reports is returned unchanged.
        int orientation = super.scrollHorizontallyBy(dx, recycler, state);
        scaleChildren(true, horizontalHelper);
        return orientation;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int orientation = super.scrollVerticallyBy(dy, recycler, state);
        scaleChildren(false, verticalHelper);
        return orientation;
    }

    public void setScrolling(boolean mScrolling) {
        this.scrolling = mScrolling;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        // Scaling runs before the flag is lowered because canScrollHorizontally() returns false
        // once scrolling is false, which would pick the vertical helper for a horizontal list.
        scaleChildren(canScrollHorizontally(), canScrollHorizontally() ? horizontalHelper : verticalHelper);
        setScrolling(false);
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrolling && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return scrolling && super.canScrollVertically();
    }

    private void scaleChildren(boolean horizontal, OrientationHelper helper) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        View maxView = null;
        boolean clipLeft = getClipToPadding();
        // With clipToPadding the middle of the padded area is used, e.g. start padding 20 and
        // total space 300 give 170; otherwise it is half of the end edge.
        int mid = clipLeft ? helper.getStartAfterPadding() + helper.getTotalSpace() / 2 : helper.getEnd() / 2;
        int nearestChildDistance = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            v.setScaleX(scale);
            v.setScaleY(scale);
            v.setAlpha(alpha);
            int start = helper.getDecoratedStart(v);
            int end = helper.getDecoratedEnd(v);
            int distance = horizontal ? v.getWidth() : v.getHeight();
            // A child starting at or before the edge is measured back from its end using its own
            // size, e.g. decorated start -10, end 90 and width 80 give start 10 and centre 50.
            if (start <= 0) {
                start = end - distance;
            }
            int cc = Math.abs(start + distance / 2 - mid);
            // The strict comparison keeps the earlier child when two are equally close.
            if (cc < nearestChildDistance) {
                nearestChildDistance = cc;
                maxView = v;
            }
        }
        if (maxView != null) {
            maxView.setScaleX(1);
            maxView.setScaleY(1);
            maxView.setAlpha(1);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        setScrolling(true);
        super.onLayoutChildren(recycler, state);
    }

}
