/*
 * Snaps a RecyclerView to the child nearest its middle and reports each snap position to a
 * listener. Attaching picks the orientation helper and registers a scroll listener that records
 * the direction of the latest movement. findCenterView reads that direction to choose which edge
 * of each child to measure, and both the snap-view lookup and the target-position search go
 * through it.
 */
package games.my.mrgs.gc.recycler;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Страница "снэпинга" блока приложений
 */
@Deprecated
public class GCItemsPagerSnapHelper extends PagerSnapHelper {
    private OrientationHelper orientationHelper;
    /**
     * True when the latest non-zero scroll moved towards higher offsets; written by the scroll
     * listener and read by findCenterView.
     */
    private boolean forwardDirection = true;
    private final GCItemSnapHelper.OnSnapListener listener;

    public GCItemsPagerSnapHelper(GCItemSnapHelper.OnSnapListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        if (recyclerView != null) {
            // The helper is fixed here from the layout manager's current scroll ability, so the
            // RecyclerView must already have its layout manager when attached.
            if (recyclerView.getLayoutManager().canScrollVertically()) {
                orientationHelper = OrientationHelper.createVerticalHelper(recyclerView.getLayoutManager());
            } else {
                orientationHelper = OrientationHelper.createHorizontalHelper(recyclerView.getLayoutManager());
            }
            context = recyclerView.getContext();
            scroller = new Scroller(context, new DecelerateInterpolator());
            recyclerView.addOnScrollListener(scrollListener);
        }
        super.attachToRecyclerView(recyclerView);
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        return findCenterView(layoutManager, orientationHelper);
    }

    private int maxScrollDistance = 0;
    private Context context;
    private Scroller scroller;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        boolean mScrolled = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE && mScrolled) {
                mScrolled = false;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dx != 0 || dy != 0) {
                mScrolled = true;
                if (recyclerView.getLayoutManager().canScrollHorizontally()) {
                    // Only the axis the list scrolls on decides the direction; a zero delta on
                    // that axis counts as backward.
                    forwardDirection = dx > 0;
                } else {
                    forwardDirection = dy > 0;
                }
            }
        }
    };

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        final int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            return RecyclerView.NO_POSITION;
        }

        View currentView = findCenterView(layoutManager, orientationHelper);
        if (currentView == null) {
            return RecyclerView.NO_POSITION;
        }

        final int currentPosition = layoutManager.getPosition(currentView);
        if (currentPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }

        // Velocity matters only with a reversed list, detected by the end item's scroll vector
        // pointing negative: a positive fling there targets the previous position, and in every
        // other case the centre child's position is kept.
        boolean forwardFling = layoutManager.canScrollHorizontally() ? velocityX > 0 : velocityY > 0;
        boolean reverseLayout = false;
        if (layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) {
            PointF vectorForEnd = ((RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager)
                    .computeScrollVectorForPosition(itemCount - 1);
            if (vectorForEnd != null) {
                reverseLayout = vectorForEnd.x < 0 || vectorForEnd.y < 0;
            }
        }
        // The listener receives the centre position before the reverse-layout adjustment below.
        listener.onSnapToPosition(currentPosition);
        return reverseLayout && forwardFling ? currentPosition - 1 : currentPosition;
    }

    @Nullable
    private View findCenterView(RecyclerView.LayoutManager lm, OrientationHelper helper) {
        int childCount = lm.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        int center;
        boolean clipLeft = lm.getClipToPadding();
        if (clipLeft) {
            center = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        } else {
            center = helper.getEnd() / 2;
        }

        // Shifting the centre one pixel against the movement, e.g. 540 becomes 539 when moving
        // forward, settles ties between equally distant edges in favour of the child ahead in the
        // direction of movement.
        if (forwardDirection) {
            center--;
        } else {
            center++;
        }
        int absClosest = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            final View child = lm.getChildAt(i);
            int childStart = helper.getDecoratedStart(child);
            int childEnd = helper.getDecoratedEnd(child);
            // Moving forward the child's leading edge is compared with the centre, moving backward
            // its trailing edge; e.g. forward with centre 539, a child starting at 500 is 39 away.
            int childPoint = forwardDirection ? childStart : childEnd;
            int bounds = lm.canScrollHorizontally() ? child.getWidth() : child.getHeight();
            // A child reaching past the start while moving forward, or past the end while moving
            // backward, is measured from its opposite edge using its own size.
            if (forwardDirection && childStart <= 0) {
                childPoint = childEnd - bounds;
            }
            if (!forwardDirection && childEnd >= helper.getEnd()) {
                childPoint = childStart + bounds;
            }
            int absDistance = Math.abs(childPoint - center);
            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }
}
