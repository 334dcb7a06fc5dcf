/*
 * Downloads the files one advertising campaign needs into a per-campaign cache directory and
 * reports the outcome to an owner delegate. loadContent first validates the campaign's link and
 * its content. It then picks a builder by content type (video, static image or playable archive).
 * Each builder creates FileLoader jobs, records the task in a map keyed by campaign id and starts
 * it on the executor from ThreadUtils. The task reports back through onContentLoaded or
 * onContentLoadingFailed, which drop the map entry and forward the result to the owner;
 * isContentAvailable reads the loaded flag together with that map.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSPair;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class MRGSAdvertisingLoader implements FileLoader.FileLoadingDelegate {

    /**
     * Are content available (all files loaded)
     */
    private boolean _contentLoaded;

    /**
     * Owner that receives every outcome: each validation failure in loadCampaign and each success
     * or failure reported by a loading task.
     */
    private final MRGSAdvertisingLoadingDelegate _delegate;

    /**
     * Loading tasks by campaign id
     */
    private final TreeMap<String, FileLoader.LoadingTask> _tasks = new TreeMap<>();

    MRGSAdvertisingLoader(MRGSAdvertisingLoadingDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * loading campaign files from server.
     * This method starts loading on the serial executor
     */
    void loadContent(MRGSAdvertisingCampaign campaign, File cacheDirForCampaign) {
        // Validation, file-name derivation and directory creation all run on the calling thread;
        // only the downloads themselves run on the executor.
        loadCampaign(campaign, cacheDirForCampaign);
    }
    private void loadCampaign(MRGSAdvertisingCampaign campaign, File cacheDirForCampaign) {
        // A null campaign or directory returns silently, so the owner gets no callback at all for
        // that call.
        if (campaign == null) {
            return;
        }

        if (cacheDirForCampaign == null) {
            return;
        }

        // Cleared before any check, so a campaign loaded earlier reads as unavailable until this
        // new load reports success.
        _contentLoaded = false;
        // A link rejected by the web-URL pattern is sent to metrics with the campaign id and to
        // the owner as INVALID_LINK; no task is created.
        if (!MRGSAdvertisingUtils.validateLink(campaign.getLink())) {
            _contentLoaded = false;
            AdvertisingMetrics.linkCheckingError(campaign.getId());
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_LINK);
            return;
        }

        // isValid needs a non-empty local file name for the campaign's type, e.g. a VIDEO campaign
        // with an empty video URL fails here as INVALID_REQUEST.
        if (!MRGSAdvertisingUtils.isValid(campaign, MRGSDevice.getInstance())) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }

        MRGSAdvertisingCampaign.ContentType adsType = campaign.getType();
        // Each branch builds jobs and starts exactly one task; there is no default branch, so a
        // type not listed here starts nothing and sends no callback.
        switch (adsType) {
            case VIDEO:
                loadVideoCampaign(cacheDirForCampaign, campaign);
                break;
            case STATIC:
                loadStaticCampaign(cacheDirForCampaign, campaign);
                break;
            case PLAYABLE:
                loadPlayableCampaign(cacheDirForCampaign, campaign);
                break;
        }
    }

    /**
     * loading video content. this task creates file loading jobs and controls them. This task
     * only creates jobs and wait when jobs stop.
     */
    private void loadVideoCampaign(@NonNull File cacheDirForCampaign, @NonNull MRGSAdvertisingCampaign campaign) {
        MRGSLog.function();
        // The image is chosen from the larger of the app's width and height, and getImageFileName
        // repeats that same choice, so the job's remote URL and its local file name refer to the
        // same image.
        MRGSPair<String, String> imageMetadata = MRGSAdvertisingUtils.getSuitableImagePath(campaign, MRGSDevice.getInstance().getApplicationWidth(), MRGSDevice.getInstance().getApplicationHeight());
        String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());
        String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign);

        File localDirectoryForFiles = MRGSAdvertisingUtils.getCampaignDir(cacheDirForCampaign, campaign);
        // Created before the jobs run because every job target is a file inside this directory; an
        // existing directory is left as it is.
        localDirectoryForFiles.mkdirs();

        ArrayList<FileLoader.Job> jobs = new ArrayList<>();
        // This flag comes from isCheckHashDisabled and is passed unchanged to both the image job
        // and the video job.
        boolean shouldLoadFile = campaign.isCheckHashDisabled();
        // The image job is skipped when no image name can be derived; the video job is always
        // added after isValid has passed, since that check required a video name.
        if (imageFileName != null) {
            File localImageFile = new File(localDirectoryForFiles, imageFileName);
            jobs.add(new FileLoader.Job(imageMetadata.first, localImageFile, imageMetadata.second, shouldLoadFile));
        }
        if (videoFileName != null) {
            String remoteVideoFile = campaign.getVideoUrl();
            File localVideoFile = new File(localDirectoryForFiles, videoFileName);
            String hash = campaign.getVideoHash();
            jobs.add(new FileLoader.Job(remoteVideoFile, localVideoFile, hash, shouldLoadFile));
        }

        // Keyed by campaign id: starting the same campaign again before the first task reports
        // replaces the map entry, and whichever task reports first removes that id.
        FileLoader.LoadingTask imageLoadingTask = new FileLoader.LoadingTask(campaign.getId(), jobs, this);
        _tasks.put(campaign.getId(), imageLoadingTask);
        imageLoadingTask.executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    /**
     * loading static content. this task creates file loading jobs and controls them.
     */
    private void loadStaticCampaign(@NonNull File cacheDirForCampaign, @NonNull MRGSAdvertisingCampaign campaign) {
        // Same flow as the video path, but with at most one job, for the chosen image.
        MRGSLog.function();
        MRGSPair<String, String> imageMetadata = MRGSAdvertisingUtils.getSuitableImagePath(campaign,
                MRGSDevice.getInstance().getApplicationWidth(),
                MRGSDevice.getInstance().getApplicationHeight());
        String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());
        File localDirectoryForFiles = MRGSAdvertisingUtils.getCampaignDir(cacheDirForCampaign, campaign);
        localDirectoryForFiles.mkdirs();

        ArrayList<FileLoader.Job> jobs = new ArrayList<>();
        if (imageFileName != null) {
            File localImageFile = new File(localDirectoryForFiles, imageFileName);
            boolean shouldLoadFile = campaign.isCheckHashDisabled();
            jobs.add(new FileLoader.Job(imageMetadata.first, localImageFile, imageMetadata.second, shouldLoadFile));
        }

        FileLoader.LoadingTask imageLoadingTask = new FileLoader.LoadingTask(campaign.getId(), jobs, this);
        _tasks.put(campaign.getId(), imageLoadingTask);
        imageLoadingTask.executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    /**
     * loading playable content. this task creates file loading jobs and controls them. This task
     * only creates jobs and wait when jobs stop.
     */
    private void loadPlayableCampaign(@NonNull File cacheDirForCampaign, @NonNull MRGSAdvertisingCampaign campaign) {
        MRGSLog.function();
        // The archive name is the last path segment of the playable URL, and the archive is stored
        // under that name in the campaign directory.
        String playableFileName = MRGSAdvertisingUtils.getPlayableCompressedFileName(campaign);
        File localDirectoryForFiles = MRGSAdvertisingUtils.getCampaignDir(cacheDirForCampaign, campaign);
        localDirectoryForFiles.mkdirs();

        ArrayList<FileLoader.Job> jobs = new ArrayList<>();
        if (playableFileName != null) {
            String remoteArchive = campaign.getPlayableUrl();
            String hash = campaign.getPlayableHash();
            File localArchive = new File(localDirectoryForFiles, playableFileName);
            boolean shouldLoadFile = campaign.isCheckHashDisabled();
            jobs.add(new FileLoader.Job(remoteArchive, localArchive, hash, shouldLoadFile));
        }

        // The archive job runs in a ZipLoadingTask instead of a plain LoadingTask, but it is
        // registered and started the same way.
        FileLoader.LoadingTask imageLoadingTask = new FileLoader.ZipLoadingTask(campaign.getId(), jobs, this);
        _tasks.put(campaign.getId(), imageLoadingTask);
        imageLoadingTask.executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    // FileLoader.FileLoadingDelegate
    @Override
    public void onContentLoaded(String adsId) { //async file loading delegate
        // The flag is set before the entry is removed, so isContentAvailable turns true only once
        // no other task is still pending.
        _contentLoaded = true;
        _tasks.remove(adsId);
        _delegate.onContentLoaded();
    }

    @Override
    public void onContentLoadingFailed(String adsId, FileLoader.LoadingStatus status) {
        // Failure removes the entry but leaves _contentLoaded as it was; loadCampaign already
        // cleared it when this load started.
        _tasks.remove(adsId);
        _delegate.onContentLoadingFailed(status);
    }

    boolean isContentAvailable() {
        // Example: with campaigns A and B both started, A's success sets the flag, but B's
        // remaining entry keeps this false until B reports.
        return _contentLoaded && _tasks.size() == 0;
    }

    /**
     * Each file name that applies overwrites result, so the answer is whether the last applicable
     * file exists, checked in the order image, video, playable; a video campaign with both names
     * returns the video file's existence whatever the image state.
     */
    public boolean exists(@NonNull File cacheDirForCampaign, @NonNull MRGSAdvertisingCampaign campaign) {
        boolean result = false;
        File dir = MRGSAdvertisingUtils.getCampaignDir(cacheDirForCampaign, campaign);
        if (dir.exists()) {
            String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());
            if (imageFileName != null) {
                File localImageFile = new File(dir, imageFileName);
                result = localImageFile.exists();
            }

            String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign);
            if (videoFileName != null) {
                File localVideoFile = new File(dir, videoFileName);
                result = localVideoFile.exists();
            }

            String playableFileName = MRGSAdvertisingUtils.getPlayableCompressedFileName(campaign);
            if (playableFileName != null) {
                File localPlayableArchive = new File(dir, playableFileName);
                result = localPlayableArchive.exists();
            }
        }
        return result;
    }

    void removeContent(MRGSAdvertisingCampaign campaign, File cacheDirForCampaign) {
        // Deletes the whole campaign directory and clears the flag; any pending task in _tasks is
        // left running and still registered.
        File campaignDir = MRGSAdvertisingUtils.getCampaignDir(cacheDirForCampaign, campaign);
        MRGSFileManager.deleteDirectory(campaignDir);
        _contentLoaded = false;
    }

    // MRGSAdvertisingLoadingDelegate is interface this class can use to notify owner about advertising loading process.

    interface MRGSAdvertisingLoadingDelegate {

        /**
         * Called then advertising Content loaded
         */
        void onContentLoaded();

        /**
         * Gets the status either from the checks in loadCampaign (INVALID_LINK, INVALID_REQUEST)
         * or as a loading task reported it.
         */
        void onContentLoadingFailed(FileLoader.LoadingStatus status);

    }
}
