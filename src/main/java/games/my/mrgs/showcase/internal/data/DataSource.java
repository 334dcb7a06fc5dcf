/*
 * Supplies the showcase slider's images and videos by position, reading them from cache files
 * under cacheDir and starting background loads when they are missing. getImage and getVideo return
 * only what is ready now, which is a default image or null otherwise. The loads report back
 * through the BitmapLoaderListener and CampaignLoaderListener callbacks, which fill the in-memory
 * caches and tell the SourceUpdateListener set via setDelegate that an item changed, progressed or
 * failed. A failed item is removed from the RollerAds campaign list, which shifts the positions of
 * all later items, and onStop cancels every pending load.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.collection.LruCache;
import androidx.collection.SparseArrayCompat;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.showcase.internal.utils.BitmapLoaderUtils;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DataSource implements BitmapLoaderUtils.BitmapLoaderListener, CampaignLoader.CampaignLoaderListener {

    private static final String TAG = "DataSource";

    private final RollerAds slider;
    private final File cacheDir;
    /**
     * Three worker threads run the bitmap decode tasks started by loadImageFromStorage.
     */
    private final Executor executor = Executors.newFixedThreadPool(3);
    /**
     * Keyed by absolute file path, with an entry present only while a decode is in flight;
     * onLoadComplete removes it, so the same file is never decoded twice at once.
     */
    private final HashMap<String, BitmapLoaderUtils.BitmapLoaderTask> bitmapTasks = new HashMap<>();
    /**
     * Keyed by slider position; cancelLoadingVideo trims this map once it holds five or more
     * downloads.
     */
    private final HashMap<Integer, FileLoader.LoadingTask> videoTasks = new HashMap<>();
    /**
     * LruCache's default sizeOf counts each entry as one, so at most ten decoded bitmaps are kept
     * and the least recently used one is evicted.
     */
    private final LruCache<String, Bitmap> images = new LruCache<>(10);
    /**
     * Maps campaign id to a video file whose hash already matched, so later calls skip re-hashing.
     */
    private final Map<String, File> videos = new HashMap<>();

    private final CampaignLoader campaignLoader = new CampaignLoader(this);

    @Nullable
    private SourceUpdateListener _listener;
    /**
     * Last reported download percentage per position, written by onLoadProgress.
     */
    private final SparseArrayCompat<Integer> _status;

    public DataSource(@NonNull RollerAds slider, @NonNull File cacheDir) {
        this.slider = slider;
        this.cacheDir = cacheDir;
        this._status = new SparseArrayCompat<>(slider.getCampaignsSize());
    }

    public int getSize() {
        return slider.getCampaignsSize();
    }

    /**
     * Chooses VIDEO whenever the campaign has a non-empty video URL; the position must be valid,
     * since the list is indexed without a bounds check.
     */
    public ContentType getContentType(int position) {
        Campaign campaign = slider.getCampaigns().get(position);

        return MRGSStringUtils.isNotEmpty(campaign.getVideoUrl())
                ? ContentType.VIDEO : ContentType.IMAGE;
    }

    public void setDelegate(@Nullable SourceUpdateListener listener) {
        _listener = listener;
    }

    /**
     * Returns the best bitmap already decoded and starts at most one load toward something better:
     * a cached high-quality bitmap is returned as is; a high-quality file on disk is decoded while
     * the cached low one (or the default) is shown; a low-quality bitmap in memory is returned
     * while high quality is downloaded; a low file on disk is decoded; otherwise low quality is
     * downloaded. Each finished load triggers onItemChanged so the caller asks again.
     */
    @NonNull
    public Image getImage(int width, int height, int position) {
        List<Campaign> campaigns = slider.getCampaigns();

        if (position >= campaigns.size()) {
            MRGSLog.vp(TAG + " trying to get bitmap at position: " + position
                    + " but has only: " + campaigns.size());
            return Image.defaultImage();
        }

        Campaign campaign = campaigns.get(position);

        // getImageFile may return null, which falls through to the low-quality checks.
        File file = AdsUtils.getImageFile(campaign, cacheDir, AdsUtils.QUALITY.HIGH);
        if (file != null && file.exists()) {
            Bitmap bitmap = images.get(file.getAbsolutePath());
            if (bitmap != null) {
                return Image.newImage(bitmap, AdsUtils.QUALITY.HIGH);
            }
            loadImageFromStorage(file, width, height, position);
            return lowQualityImage(campaign);
        } else if ((file = AdsUtils.getImageFile(campaign, cacheDir, AdsUtils.QUALITY.LOW)) != null) {
            if (file.exists()) {
                Bitmap bitmap = images.get(file.getAbsolutePath());
                if (bitmap != null) {
                    loadImageFromNetwork(campaign, AdsUtils.QUALITY.HIGH);
                    return Image.newImage(bitmap, AdsUtils.QUALITY.LOW);
                }
                loadImageFromStorage(file, width, height, position);
                return Image.defaultImage();
            }
        }

        // Also reached when a low-quality path is known but no file exists there yet.
        loadImageFromNetwork(campaign, AdsUtils.QUALITY.LOW);
        return Image.defaultImage();
    }

    @NonNull
    private Image lowQualityImage(@NonNull Campaign campaign) {
        File file = AdsUtils.getImageFile(campaign, cacheDir, AdsUtils.QUALITY.LOW);
        if (file != null && file.exists()) {
            Bitmap bitmap = images.get(file.getAbsolutePath());
            return bitmap != null
                    ? Image.newImage(bitmap, AdsUtils.QUALITY.LOW)
                    : Image.defaultImage();
        } else {
            return Image.defaultImage();
        }
    }

    private void loadImageFromStorage(@NonNull File file, int width, int height, int position) {
        //avoid loading the same image file
        if (bitmapTasks.get(file.getAbsolutePath()) != null) return;
        BitmapLoaderUtils.BitmapLoaderTask task = BitmapLoaderUtils.with(file, width, height, position);
        bitmapTasks.put(file.getAbsolutePath(), task);
        task.load(executor, this);
    }

    public void loadImageFromNetwork(@NonNull Campaign campaign, @NonNull AdsUtils.QUALITY quality) {
        campaignLoader.loadImage(campaign, cacheDir, quality);
    }

    @Override
    public void onLoadComplete(@Nullable Bitmap bitmap, String path, int position, @NonNull String error) {
        bitmapTasks.remove(path);
        if (bitmap != null) {
            images.put(path, bitmap);
        }
        if (_listener != null) {
            if (bitmap != null) {
                _listener.onItemChanged(position);
            } else {
                if (position < slider.getCampaignsSize()) {
                    Campaign campaign = slider.removeCampaign(position);
                    _listener.onItemFailed(campaign, error);
                }
            }
        }
    }

    /**
     * Returns a video only after it has been verified: first from the id map, then by comparing
     * the file's MD5 with the text stored in its companion hash file. A missing file, a mismatch
     * or an IOException starts a download and returns null.
     */
    @Nullable
    public File getVideo(int position) {
        List<Campaign> campaigns = slider.getCampaigns();

        if (position >= campaigns.size()) {
            MRGSLog.d(TAG + " trying to get video at position: " + position
                    + " but has only: " + campaigns.size());
            return null;
        }

        Campaign campaign = campaigns.get(position);

        File file = videos.get(campaign.getId());

        if (file != null && file.exists()) {
            return file;
        }

        file = AdsUtils.getVideoFile(campaign, cacheDir);
        if (file == null) {
            return null;
        }
        File md5File = AdsUtils.getVideoMd5File(campaign, cacheDir);

        if (file.exists() && md5File != null && md5File.exists()) {
            try {
                String hash = MRGS.md5File(file.getAbsolutePath());
                String hashContent = MRGSStreamUtils.streamToString(new FileInputStream(md5File));

                // Both strings must be non-empty, so an empty hash file never counts as a match.
                if (MRGSStringUtils.isNotEmpty(hash)
                        && MRGSStringUtils.isNotEmpty(hashContent)
                        && hash.equals(hashContent)) {

                    videos.put(campaign.getId(), file);
                    return file;
                }
            } catch (IOException e) {
                MRGSLog.d(TAG + " Couldn't read hash sum for video file: " + campaign.getId());
            }
        }

        loadVideoFromNetwork(position, campaign);
        return null;
    }

    private void loadVideoFromNetwork(int position, @NonNull Campaign campaign) {
        // Called first so that a slot may be freed before the duplicate check; a null task from
        // the loader is not tracked.
        cancelLoadingVideo(position);

        if (videoTasks.containsKey(position)) {
            return;
        }

        FileLoader.LoadingTask task = campaignLoader.loadVideo(campaign, cacheDir);

        if (task != null) {
            videoTasks.put(position, task);
        }
    }

    /**
     * Once five or more downloads are tracked, this picks the one at the far end from the
     * requested position: the highest tracked position if the request is at or below it, else the
     * lowest. For example, with tasks at 2 to 6, a request for 1 picks 6, while a request for 9
     * picks 2.
     */
    private void cancelLoadingVideo(int position) {
        if (videoTasks.size() < 5) return;

        int foundOtherPosition = 0;
        int foundThisPosition = Integer.MAX_VALUE;
        for (Integer aPosition : videoTasks.keySet()) {
            if (aPosition < foundThisPosition) {
                foundThisPosition = aPosition;
            }

            if (aPosition > foundOtherPosition) {
                foundOtherPosition = aPosition;
            }
        }

        int farthestPosition = position <= foundOtherPosition ? foundOtherPosition : foundThisPosition;
        FileLoader.LoadingTask worstTask = videoTasks.get(farthestPosition);
        if (worstTask == null) {
            return;
        }

        // More than one job still queued means the task is cancelled outright, whatever its
        // progress.
        int remaining = worstTask.getJobSize() - worstTask.getJobIndex();
        if (remaining > 1) { //cancel when downloading long queue
            worstTask.cancel(false);
            videoTasks.remove(farthestPosition);
        } else { //cancel when downloading current file if open percentage less than N
            long loaded = worstTask.getContentLoadedLength();
            long length = worstTask.getContentLength();
            // For example, 300 of 500 bytes gives 60, which is below 80, so the task is cancelled;
            // 450 of 500 gives 90, so it is kept. An unknown length gives 0, which also cancels.
            long percentage = loaded > 0 && length > 0 ? (loaded * 100L / length) : 0L;
            if (percentage < 80) {
                worstTask.cancel(false);
                videoTasks.remove(farthestPosition);
            }
        }
    }

    public enum ContentType {
        IMAGE,
        VIDEO
    }

    interface SourceUpdateListener {
        void onProgress(int position, int percentage);

        void onItemChanged(int position);

        void onItemFailed(Campaign campaign, String cause);
    }

    @Override
    public void onLoadProgress(int position, int percentage) {
        _status.put(position, percentage);

        if (_listener != null) {
            _listener.onProgress(position, percentage);
        }
    }

    @Override
    public void onContentLoaded(@NonNull String campaignId) {
        if (_listener != null) {
            int foundPosition = -1;

            List<Campaign> campaigns = slider.getCampaigns();

            for (int i = 0; i < slider.getCampaignsSize(); i++) {
                Campaign campaign = campaigns.get(i);
                if (campaignId.equals(campaign.getId())) {
                    foundPosition = i;
                    break;
                }
            }

            // A campaign that is no longer in the list gives -1 and changes no item.
            if (foundPosition >= 0) {
                videoTasks.remove(foundPosition);
                _listener.onItemChanged(foundPosition);
            }
        }
    }

    @Override
    public void onContentLoadingFailed(@NonNull String campaignId, @NonNull FileLoader.LoadingStatus status) {
        MRGSLog.d(TAG + " onContentLoadingFailed campaignId: " + campaignId + ", cause: " + status.name());

        if (_listener == null) return;

        if (status == FileLoader.LoadingStatus.BROKEN_FILE) {
            int foundPosition = -1;

            List<Campaign> campaigns = slider.getCampaigns();

            for (int i = 0; i < slider.getCampaignsSize(); i++) {
                Campaign campaign = campaigns.get(i);
                if (campaignId.equals(campaign.getId())) {
                    foundPosition = i;
                    break;
                }
            }

            if (foundPosition >= 0) {
                FileLoader.LoadingTask removed = videoTasks.remove(foundPosition);
                if (removed == null) {
                    Campaign campaign = slider.removeCampaign(foundPosition);
                    _listener.onItemFailed(campaign, "couldn't load file");
                }
            }
        }
    }

    /**
     * Clearing both task maps lets a later getImage or getVideo start fresh loads; the bitmap and
     * video caches are kept.
     */
    public void onStop() {
        for (BitmapLoaderUtils.BitmapLoaderTask task : bitmapTasks.values()) {
            task.cancel(false);
        }
        bitmapTasks.clear();
        for (FileLoader.LoadingTask task : videoTasks.values()) {
            task.cancel(false);
        }
        videoTasks.clear();
    }

    public void onStart() {
    }
}
