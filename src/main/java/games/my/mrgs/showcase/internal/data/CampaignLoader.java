/*
 * Downloads campaign images and videos into a folder per campaign id under a cache folder.
 * FileLoader tasks run on a three-thread pool, and results are reported to a listener. Running
 * tasks are kept by campaign id, so at most one load per campaign runs at a time, and image and
 * video loads share that key. FileLoader callbacks remove the entry and forward success or
 * failure. Content counts as available only after a successful load with no task pending.
 */
package games.my.mrgs.showcase.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CampaignLoader implements FileLoader.OnLoadingCallback {

    private final Executor executor = Executors.newFixedThreadPool(3);
    /**
     * Running tasks keyed by campaign id. An entry exists from the start of a load until
     * FileLoader reports success, failure or cancellation.
     */
    private final TreeMap<String, FileLoader.LoadingTask> _tasks = new TreeMap<>();
    private final CampaignLoaderListener _delegate;
    /**
     * True after a successful load. Starting an image load or deleting a cached file sets it back
     * to false.
     */
    private boolean _contentLoaded;

    public CampaignLoader(CampaignLoaderListener listener) {
        _delegate = listener;
    }

    public void preLoadContent(@NonNull RollerAds rollerAds, @NonNull File cacheFolder) {
        List<Campaign> campaignList = rollerAds.getCampaigns();

        // An empty campaign list is reported as loaded at once, with no per-campaign id, and
        // isContentAvailable becomes true.
        if (campaignList.isEmpty()) {
            _contentLoaded = true;
            _delegate.onContentLoaded("");
            return;
        }

        int size = campaignList.size();
        // At most the first three campaigns are preloaded, all at low quality; five campaigns give
        // three loads.
        for (Campaign campaign : campaignList.subList(0, Math.min(size, 3))) {
            loadImage(campaign, cacheFolder, AdsUtils.QUALITY.LOW);
        }
    }

    public void loadImage(@NonNull Campaign campaign, @NonNull File cacheFolder, @NonNull AdsUtils.QUALITY quality) {
        // Cleared first so isContentAvailable stays false while this load is pending or after it
        // is rejected.
        _contentLoaded = false;

        if (!AdsUtils.isValid(campaign, quality)) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(campaign.getId(), FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }

        if (_tasks.containsKey(campaign.getId())) {
            // A campaign that already has a running task is skipped, and no callback is sent for
            // this call.
            return;
        }

        String fileName = AdsUtils.getImageName(campaign, quality);
        File campaignDir = new File(cacheFolder, campaign.getId());

        if (!campaignDir.exists() && !campaignDir.mkdirs()) {
            MRGSLog.d("MRGSShowcase load image failed cause: couldn't create dir " + campaignDir.getAbsolutePath());
            _delegate.onContentLoadingFailed(campaign.getId(), FileLoader.LoadingStatus.BROKEN_FILE);
            return;
        }

        // 1. Get url and hash for specified quality
        SuitableImage suitableImage = AdsUtils.getSuitableImage(campaign, quality);

        // 2. Create loading job
        FileLoader.Job job = new FileLoader.Job(suitableImage.url, new File(campaignDir, fileName), suitableImage.hash);
        // The task is registered before it starts, so a repeated call for this id is ignored until
        // a FileLoader callback removes it.
        FileLoader.LoadingTask task = FileLoader.loadFile(campaign.getId(), job, this);
        _tasks.put(campaign.getId(), task);

        // 3. Start loading
        task.executeOnExecutor(executor, new Unit[0]);
    }

    @Nullable
    public FileLoader.LoadingTask loadVideo(@NonNull Campaign campaign, @NonNull File cacheFolder) {
        if (_tasks.containsKey(campaign.getId())) {
            return null;
        }

        String fileName = AdsUtils.getVideoName(campaign);

        if (MRGSStringUtils.isEmpty(fileName)) {
            MRGSLog.d("MRGSShowcase load video failed cause: couldn't create file name for: " + campaign.getVideoUrl());
            return null;
        }

        File campaignDir = new File(cacheFolder, campaign.getId());

        if (!campaignDir.exists() && !campaignDir.mkdirs()) {
            MRGSLog.d("MRGSShowcase load video failed cause: couldn't create dir " + campaignDir.getAbsolutePath());
            _delegate.onContentLoadingFailed(campaign.getId(), FileLoader.LoadingStatus.BROKEN_FILE);
            return null;
        }

        String url = campaign.getVideoUrl();
        String hash = campaign.getVideoFileHash();

        // Create loading job
        FileLoader.Job job = new FileLoader.Job(url, new File(campaignDir, fileName), hash);
        FileLoader.LoadingTask task = FileLoader.loadFile(campaign.getId(), job, this);
        _tasks.put(campaign.getId(), task);

        // Start loading
        task.executeOnExecutor(executor, new Unit[0]);

        return task;
    }

    @Override
    public void onContentLoaded(@NonNull String campaignId) {
        // The flag is set before the task is removed and the listener is told, so
        // isContentAvailable reflects this load once no other task is pending.
        _contentLoaded = true;
        _tasks.remove(campaignId);
        _delegate.onContentLoaded(campaignId);
    }

    @Override
    public void onContentLoadingCanceled(@NonNull String campaignId) {
        // A cancellation only forgets the task. The listener is not told, and the loaded flag is
        // unchanged.
        _tasks.remove(campaignId);
    }

    @Override
    public void onContentLoadingFailed(@NonNull String campaignId, @NonNull FileLoader.LoadingStatus loadingStatus) {
        _tasks.remove(campaignId);
        _delegate.onContentLoadingFailed(campaignId, loadingStatus);
    }

    public boolean isContentAvailable() {
        // Requires both a completed load and no running task; one pending load keeps this false.
        return _contentLoaded && _tasks.isEmpty();
    }

    public boolean exists(RollerAds rollerAds, File cacheFolder) {
        // Checks only the first three campaigns, like preLoadContent. The result is true only if
        // each one has its low-quality image cached, so an empty list gives true.
        if (rollerAds == null || cacheFolder == null) {
            return false;
        }

        boolean exists = true;
        List<Campaign> campaignList = rollerAds.getCampaigns();
        int size = campaignList.size();
        for (Campaign campaign : campaignList.subList(0, Math.min(size, 3))) {
            exists &= exists(campaign, cacheFolder);
        }
        return exists;
    }

    /**
     * A campaign counts as cached when its folder holds the file named for its low-quality image.
     */
    private boolean exists(@NonNull Campaign campaign, @NonNull File cacheFolder) {
        File campaignFolder = new File(cacheFolder, campaign.getId());

        if (!campaignFolder.exists()) {
            return false;
        }

        String fileName = AdsUtils.getImageName(campaign, AdsUtils.QUALITY.LOW);

        if (fileName == null) {
            return false;
        }

        File file = new File(campaignFolder, fileName);
        return file.exists();
    }


    /**
     * Deletes the direct files in the campaign folder and then the folder itself. Subfolders are
     * not entered, and File.delete fails on a folder that is not empty. Each file that is deleted
     * clears the loaded flag.
     */
    public void removeContent(@NonNull Campaign campaign, @NonNull File cacheFolder) {
        File campaignFolder = new File(AdsUtils.getCampaignFolder(campaign, cacheFolder));
        if (campaignFolder.exists() && campaignFolder.isDirectory()) {
            File[] files = campaignFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.exists() && file.delete()) {
                        _contentLoaded = false;
                        MRGSLog.vp("CampaignLoader content deleted at path " + file.getAbsolutePath());
                    } else {
                        MRGSLog.vp("CampaignLoader wasn't deleted at path " + file.getAbsolutePath());
                    }
                }
            }
            boolean success = campaignFolder.delete();
            MRGSLog.vp("CampaignLoader delete content(id: " + campaign.getId() + ") success: " + success);
        } else {
            // The logged path is the cache folder, not the campaign folder that was checked.
            MRGSLog.error("CampaignLoader Couldn't delete content. No file at path " + cacheFolder.getAbsolutePath());
        }
    }

    /**
     * Receives load results by campaign id; failures carry the FileLoader status.
     */
    public interface CampaignLoaderListener {

        void onContentLoaded(@NonNull String campaignId);

        void onContentLoadingFailed(@NonNull String campaignId, @NonNull FileLoader.LoadingStatus loadingStatus);

    }

}
