/*
 * Shows campaigns from a DataSource as image or video rows and plays video for the row that the
 * scroll tracking reports. The adapter is the data source's delegate, so item changes, progress
 * and failures turn into rebinds; onStart and onStop attach and detach that delegate. Scroll
 * reports and first binds set the focused position, and updateVideoBanner then stops the previous
 * video holder and starts the one at that position. Once big-screen mode is detected, start and
 * stop also cover every video from the playing row to the list end when that tail fits on screen.
 * Greed mode renders every row as an image and turns off scroll tracking.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.metrics.AdsEvents;
import games.my.mrgs.showcase.internal.ui.showcase.ImageViewHolder;
import games.my.mrgs.showcase.internal.ui.showcase.VideoViewHolder;
import games.my.mrgs.showcase.internal.utils.AdsUtils;

import java.io.File;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CampaignAdapter extends PlaceholderAdapter implements DataSource.SourceUpdateListener {

    @NonNull
    private final Context context;
    @NonNull
    private final DataSource dataSource;

    private final boolean isDebugMode;

    /**
     * Last position reported as focused, or -1 until the first bind or scroll report;
     * enableGreedMode resets it.
     */
    private int firstCompleteVisibleItemPosition = -1;

    @Nullable
    private RecyclerView recyclerView;

    /**
     * Adapter position of the video that was last started, or -1 when the focused row is not a
     * video holder.
     */
    private int visibleVideoPosition = -1;
    private boolean isGreedMode = false;
    /**
     * Becomes true when a row attaches while more than two rows are completely visible. Only
     * enableGreedMode clears it.
     */
    private boolean isBigScreen = false;

    public CampaignAdapter(@NonNull Context context, @NonNull DataSource dataSource, boolean isDebugMode) {
        this.context = context;
        this.dataSource = dataSource;
        this.dataSource.setDelegate(this);
        this.isDebugMode = isDebugMode;
    }

    /**
     * Scroll listener that calls onVisibleItemPositionChanged with a new position; it is
     * registered in onAttachedToRecyclerView and removed in onDetachedFromRecyclerView.
     */
    private final OnBannerPositionChangedListener onBannerPositionChangedListener
            = new OnBannerPositionChangedListener(this::onVisibleItemPositionChanged);

    /**
     * Resets all playback tracking so the next bind derives the focused row again, and disables
     * scroll reports while greed mode is on.
     */
    public void enableGreedMode(boolean enabled) {
        this.isBigScreen = false;
        this.isGreedMode = enabled;
        this.visibleVideoPosition = -1;
        this.firstCompleteVisibleItemPosition = -1;
        onBannerPositionChangedListener.setEnabled(!enabled);
    }

    /**
     * The delegate is set again because onStop clears it. The row that was playing is rebound so
     * its holder gets its image and video again.
     */
    public void onStart() {
        dataSource.setDelegate(this);
        dataSource.onStart();

        if (visibleVideoPosition != -1) {
            notifyItemChanged(visibleVideoPosition);
        }
    }

    /**
     * The source is stopped before the delegate is cleared.
     */
    public void onStop() {
        dataSource.onStop();
        dataSource.setDelegate(null);
    }

    @Override
    public int getItemCount() {
        return dataSource.getSize();
    }

    /**
     * Type 1 is used only for VIDEO content outside greed mode; every other content type, and
     * every row in greed mode, is type 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (!isGreedMode) {
            DataSource.ContentType type = dataSource.getContentType(position);
            switch (type) {
                case VIDEO:
                    return 1;
            }
        }
        return 0;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new ImageViewHolder(parent);

            case 1:
                return new VideoViewHolder(parent);

            default:
                throw new IllegalStateException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull @NotNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The reference is needed to measure the image size and to find holders by position when
        // starting or stopping videos.
        this.recyclerView = recyclerView;
        this.recyclerView.addOnScrollListener(onBannerPositionChangedListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final View root = recyclerView;
        // Without an attached RecyclerView there is no height to size the image, so binding stops
        // once the click listener is installed.
        if (root == null) {
            return;
        }

        float widthRatio = ResourcesCompat.getFloat(
                context.getResources(),
                R.dimen.mrgs_showcase_banner_max_width_ratio);
        // The requested image keeps the list height and limits the width by a resource ratio; for
        // example, a height of 600 and a ratio of 1.5 give a request of 900 by 600.
        int width = (int) (root.getHeight() * widthRatio);
        int height = root.getHeight();

        Image image = dataSource.getImage(width, height, position);
        holder.setImage(image);

        if (isDebugMode) {
            String resolutionText = resolutionText(image);
            holder.setResolution(resolutionText);
        }

        if (holder instanceof VideoViewHolder) {
            // A video file is attached only when the high-quality image was returned; rows with
            // low-quality or default images stay still images.
            if (image.quality == AdsUtils.QUALITY.HIGH) {
                File video = dataSource.getVideo(position);
                ((VideoViewHolder) holder).setVideoFile(video);
            }
        }

        if (!isGreedMode) {
            // If no scroll report has come yet, the row being bound becomes the focused one.
            // Later, rebinding the focused row (for example on progress) runs the banner update
            // again for it.
            if (firstCompleteVisibleItemPosition == -1) {
                onVisibleItemPositionChanged(position);
            } else {
                if (firstCompleteVisibleItemPosition == position) {
                    updateVideoBanner(position);
                }
            }
        }
    }

    @NonNull
    private String resolutionText(@NonNull Image image) {
        if (image.quality == null) {
            return "Default";
        } else {
            return image.quality == AdsUtils.QUALITY.LOW ? "lq cache" : "hq cache";
        }
    }

    @NotNull
    private Unit onVisibleItemPositionChanged(int itemPosition) {
        firstCompleteVisibleItemPosition = itemPosition;
        updateVideoBanner(itemPosition);
        return Unit.INSTANCE;
    }

    private void updateVideoBanner(int itemPosition) {
        // Stopping comes first so the old video halts before the new one plays. stopVideos skips
        // the case where both positions are the same, so rebinding the current row does not
        // interrupt it.
        stopVideos(itemPosition);
        startVideos(itemPosition);
    }

    private void stopVideos(int itemPosition) {
        int position = visibleVideoPosition;
        // Nothing is playing, or the same row stays focused, so there is nothing to stop.
        if (position == -1) {
            return;
        }
        if (position == itemPosition) {
            return;
        }

        final RecyclerView root = recyclerView;
        if (root == null) {
            return;
        }

        RecyclerView.ViewHolder holder = root.findViewHolderForAdapterPosition(position);
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).stopVideo();
        }

        if (!isBigScreen) {
            return;
        }

        final LinearLayoutManager lm = (LinearLayoutManager) root.getLayoutManager();
        if (lm == null) {
            return;
        }

        int firstVisiblePosition = lm.findFirstCompletelyVisibleItemPosition();
        int lastVisiblePosition = lm.findLastCompletelyVisibleItemPosition();
        // Counts the completely visible rows. For example, if rows 4 to 6 are completely visible,
        // the count is 3.
        final int visibleCount = lastVisiblePosition - firstVisiblePosition + 1;
        // On a big screen, when the playing row is close enough to the end for the tail to fit,
        // every video in the tail is stopped as well. With 10 items, position 7 and 3 visible
        // rows, 7 + 3 >= 10, so rows 7 to 9 are stopped.
        if (position + visibleCount >= dataSource.getSize()) {
            for (int i = position; i < dataSource.getSize(); i++) {
                RecyclerView.ViewHolder h = root.findViewHolderForAdapterPosition(i);

                if (h instanceof VideoViewHolder) {
                    ((VideoViewHolder) h).stopVideo();
                }
            }
        }
    }

    private void startVideos(int itemPosition) {
        final RecyclerView root = recyclerView;
        if (root == null) {
            return;
        }

        RecyclerView.ViewHolder holder = root.findViewHolderForAdapterPosition(itemPosition);
        // A row that is not a video, or has no laid-out holder, clears the playing position, so
        // later stops have nothing to target.
        if (!(holder instanceof VideoViewHolder)) {
            visibleVideoPosition = -1;
            return;
        }

        ((VideoViewHolder) holder).playVideo();
        visibleVideoPosition = itemPosition;

        if (!isBigScreen) {
            return;
        }

        final LinearLayoutManager lm = (LinearLayoutManager) root.getLayoutManager();
        if (lm == null) {
            return;
        }

        int firstVisiblePosition = lm.findFirstCompletelyVisibleItemPosition();
        int lastVisiblePosition = lm.findLastCompletelyVisibleItemPosition();
        final int visibleCount = lastVisiblePosition - firstVisiblePosition + 1;
        // Mirrors the tail rule in stopVideos. On a big screen, every video holder from the
        // playing row to the end starts together when that tail fits in the visible count.
        if (visibleVideoPosition + visibleCount >= dataSource.getSize()) {
            for (int i = visibleVideoPosition; i < dataSource.getSize(); i++) {
                RecyclerView.ViewHolder h = root.findViewHolderForAdapterPosition(i);

                if (h instanceof VideoViewHolder) {
                    ((VideoViewHolder) h).playVideo();
                }
            }
        }
    }

    @Override
    public void onItemChanged(int position) {
        // Rebinds the changed row, which refreshes its image and may restart its video if it is
        // the focused row.
        notifyItemChanged(position);
    }

    @Override
    public void onItemFailed(Campaign item, String reason) {
        if (item != null) {
            new AdsEvents(item).sendCampaignFailed(reason);
        }
        // Every row is rebound because only the campaign is given, not its position. The failure
        // event is sent only when the campaign is known.
        notifyDataSetChanged();
    }

    @Override
    public void onProgress(int position, int progress) {
        // The progress value is not used; the row is only rebound.
        notifyItemChanged(position);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ImageViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Each newly attached video row starts stopped. Playback comes only from
        // updateVideoBanner.
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).stopVideo();
        }

        // Detection runs until big-screen mode is found once and is not repeated after that.
        if (isBigScreen) {
            return;
        }

        final RecyclerView root = recyclerView;
        if (root == null) {
            return;
        }

        final LinearLayoutManager lm = (LinearLayoutManager) root.getLayoutManager();
        if (lm == null) {
            return;
        }

        int firstVisiblePosition = lm.findFirstCompletelyVisibleItemPosition();
        int lastVisiblePosition = lm.findLastCompletelyVisibleItemPosition();

        // More than two completely visible rows count as a big screen. For example, first 0 and
        // last 2 give 2 > 1, so the flag becomes true.
        isBigScreen = lastVisiblePosition - firstVisiblePosition > 1;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // The scroll listener is removed and the reference dropped so later banner updates return
        // early instead of touching a detached list.
        recyclerView.removeOnScrollListener(onBannerPositionChangedListener);
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
