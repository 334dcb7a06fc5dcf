/*
 * Manages the showcase ad slider (RollerAds). It decides whether to reuse the held slider or
 * request a new one, stores each server reply, preloads its campaign files into the cache
 * directory through CampaignLoader, and notifies listeners. loadContent sends a request, guarded
 * by isDownloadRun. The module passes the reply to processContentCheck or onRequestFailure, and
 * the loader then answers through onContentLoaded or onContentLoadingFailed. The shared state is
 * rollerAds: it is restored from storage at construction, replaced by each processed reply, and
 * cleared when a slider with another id arrives or when data is cleared. New-content counts are
 * measured against the copy last saved as shown.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignLoader;
import games.my.mrgs.showcase.internal.data.FileLoader;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.data.TitleManager;
import games.my.mrgs.showcase.internal.data.storage.ShowcaseStorage;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.history.WatchHistory;
import games.my.mrgs.showcase.internal.metrics.AdsMetrics;
import games.my.mrgs.showcase.internal.requests.RollerAdsRequest;
import games.my.mrgs.showcase.internal.requests.RollerAdsTestRequest;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSShowcaseImpl extends MRGSShowcase implements CampaignLoader.CampaignLoaderListener, MRGSRemoteConfig.OnUpdateConfigListener {

    /**
     * A held slider whose last load is at least six hours old (21,600,000 ms) is fetched again
     * rather than reused.
     */
    private static final long ADS_UPDATE_TIMEOUT = TimeUnit.HOURS.toMillis(6);

    private final ShowcaseStorage storage;
    private final CampaignLoader loader;
    private final Context context;

    /**
     * Delegates are iterated through a copy, so a delegate may add or remove delegates inside its
     * callback.
     */
    private final List<LoadDelegate> loadDelegates = new ArrayList<>();

    @Nullable
    private RollerAds rollerAds;

    private OnNewContentListener newContentListener;
    private OnShowListener showListener;

    /**
     * Set when a load starts. Cleared when held content is fresh, when a reply is processed, or
     * when the request fails. While it is set, loadContent returns at once.
     */
    private boolean isDownloadRun = false;
    /**
     * Marks a new-content count found while no listener was set; setNewContentListener delivers it
     * later.
     */
    private boolean hasNewContent;
    private int newContents = 0;
    /**
     * While true, notifyHasNewContent returns early, so forced loads report no new content. It
     * stays true until the next loadContent(false).
     */
    private boolean isForceDownloading = false;
    /**
     * -1 means no test campaign. Any value above -1 makes loads use the test request, and forces a
     * refetch when the held slider id differs.
     */
    private int testRollerAdsId = -1;
    private boolean isDebugModeEnabled = false;
    @Nullable private TitleManager titleManager;

    public MRGSShowcaseImpl(@NonNull Context context) {
        this.context = context;
        this.storage = new ShowcaseStorage(context);
        storage.updateStorage();
        // The last loaded slider is restored so that a non-forced loadContent can reuse it without
        // a request.
        rollerAds = storage.readLastLoadedRollerAds();
        loader = new CampaignLoader(this);
    }

    public void addLoadDelegate(@NonNull LoadDelegate delegate) {
        loadDelegates.add(delegate);
    }

    public void removeLoadDelegate(@NonNull LoadDelegate delegate) {
        loadDelegates.remove(delegate);
    }

    @Nullable
    public ShowcaseConfig getConfig() {
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        return config != null ? config.getShowcaseConfig() : null;
    }

    @Override
    public void setNewContentListener(@Nullable OnNewContentListener listener) {
        newContentListener = listener;
        // The pending count is delivered once; clearing the flag stops a later listener from
        // getting it again.
        if (hasNewContent && newContentListener != null) {
            newContentListener.onNewContent(newContents);
            hasNewContent = false;
        }
    }

    @Override
    public void setShowListener(@Nullable OnShowListener listener) {
        showListener = listener;
    }

    public void loadContent(boolean isForce) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class).loadContent();

        // Only one load runs at a time. Calls made while one is running are dropped, forced ones
        // included.
        if (isDownloadRun) {
            return;
        }
        isDownloadRun = true;
        isForceDownloading = isForce;
        if (rollerAds != null && !isForce) {
            loadContentIfNeed(rollerAds);
        } else {
            loadContentForce();
        }
    }

    private void loadContentIfNeed(@NonNull RollerAds receivedRollerAds) {
        // Example: testRollerAdsId 42 with a held slider id "17" gives "42" ≠ "17", so a forced
        // load runs.
        if (testRollerAdsId > -1 && !String.valueOf(testRollerAdsId).equals(receivedRollerAds.getId())) {
            loadContentForce();
            return;
        }

        final long lastLoadTime = storage.readTimestamp();
        final long currentTime = System.currentTimeMillis();
        // Example: last load at T and now T+7h; 7h ≥ 6h, so the slider is refetched.
        if (currentTime - lastLoadTime >= ADS_UPDATE_TIMEOUT) {
            loadContentForce();
            return;
        }

        MRGSLog.vp(MRGSShowcase.TAG + " content already loaded");

        isDownloadRun = false;
        // If the cached files are complete, delegates are told at once. Otherwise the files are
        // preloaded again, and onContentLoaded reports to the delegates later.
        if (!loadDelegates.isEmpty()) {
            if (canShowContent()) notifyLoadDelegateSuccess(receivedRollerAds);
            else {
                File rootDir = AdsUtils.getCacheDir(context);
                loader.preLoadContent(receivedRollerAds, rootDir);
            }
        }

        notifyHasNewContent();
    }

    private void loadContentForce() {
        // Both request kinds carry the adverts already shown, taken from the watch history.
        WatchHistory history = WatchHistory.from(HistoryManager.getInstance().getShowedAdverts());
        if (testRollerAdsId > -1) {
            MRGSLog.vp(MRGSShowcase.TAG + " loadContent with campaignId: " + testRollerAdsId);
            MRGSTransferManager.addToSendingBuffer(RollerAdsTestRequest.newRequest(testRollerAdsId, history));
        } else {
            MRGSLog.vp(MRGSShowcase.TAG + " loadContent");
            // The user agent arrives asynchronously, so the request is queued inside the callback,
            // possibly after this method has returned.
            DeviceUtils.getUserAgentAsync(context, agent -> MRGSTransferManager.addToSendingBuffer(RollerAdsRequest.newRequest(agent, history)));
        }
    }

    @Override
    public boolean canShowContent() {
        MRGSLog.function();

        if (context == null) return false;
        if (!loader.isContentAvailable() || rollerAds == null) return false;
        File cacheDir = AdsUtils.getCacheDir(context);
        // Side effect: when the cached files are incomplete, all of the slider's campaign
        // resources are deleted before returning false.
        if (!loader.exists(rollerAds, cacheDir)) {
            deleteSliderResources(rollerAds);
            return false;
        }

        return true;
    }

    @Override
    public void showContent() {
        MRGSLog.function();

        Activity activity = MRGService.getInstance().getCurrentActivity();
        // With no current activity, nothing is shown and no listener is called.
        if (activity != null) showContent(activity);
    }

    private void showContent(@NonNull Activity currentActivity) {
        MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class).showContent();
        // The slider is saved as shown before the screen opens. notifyHasNewContent compares
        // against this copy, so showing a slider resets its new-content count.
        storage.saveShowedRollerAds(rollerAds);
        ShowcaseActivity.start(currentActivity);
    }

    public void onShowCompleted() {
        if (rollerAds != null) AdsMetrics.appWasClosed(rollerAds.getId());
        if (showListener != null) showListener.onShowFinished();
    }

    @Override
    public void onContentLoaded(@NonNull String url) {
        MRGSLog.vp(MRGSShowcase.TAG + " content loaded");

        // A result with no held slider is ignored.
        if (rollerAds == null) return;
        if (loader.isContentAvailable()) {
            // Delegates are notified on the UI thread. The slider is saved as shown only when at
            // least one delegate is present.
            MRGSThreadUtil.runOnUiThread(() -> {
                if (!loadDelegates.isEmpty()) {
                    storage.saveShowedRollerAds(rollerAds);
                    notifyLoadDelegateSuccess(rollerAds);
                }
            });
        }
    }

    @Override
    public void onContentLoadingFailed(@NonNull String url, @NonNull FileLoader.LoadingStatus status) {
        MRGSLog.error(MRGSShowcase.TAG + " can not load content " + status);

        MRGSThreadUtil.runOnUiThread(this::notifyLoadDelegateError);
    }

    /**
     * Обработать сообщение
     *
     * @param json объект RollerAds в формате json
     */
    public void processContentCheck(@NonNull JSONObject json) {
        // The flag is cleared before parsing, so a reply that fails to parse still allows the next
        // load.
        isDownloadRun = false;
        try {
            RollerAds rollerAds = new RollerAds(json);
            processSlider(rollerAds);
            notifyHasNewContent();
        } catch (Exception e) {
            MRGSLog.error(MRGSShowcase.TAG + " couldn't process content, cause: ", e);
        }
    }

    private void processSlider(@NonNull RollerAds rollerAds) {
        // Cleanup compares against the still-held old slider, so it must run before the field is
        // replaced.
        clearCacheIfNeed(rollerAds, this.rollerAds);
        this.rollerAds = rollerAds;
        MRGSLog.vp(MRGSShowcase.TAG + " processContent for slider id: " + rollerAds.getId());
        storage.saveLastLoadedRollerAds(rollerAds);
        if (context != null) loader.preLoadContent(rollerAds, AdsUtils.getCacheDir(context));
    }

    private void clearCacheIfNeed(@NonNull RollerAds newSlider, @Nullable RollerAds oldSlider) {
        if (oldSlider == null) return;

        // With a different id, sliderComplete deletes every campaign of the old slider, because
        // this.rollerAds still holds it at this point.
        if (!oldSlider.getId().equals(newSlider.getId())) {
            storage.clearLastLoadedRollerAds();
            sliderComplete();
            return;
        }

        // With the same id, only old campaigns missing from the new slider are deleted. Example:
        // old {a,b,c} and new {b,c,d} delete a.
        Set<String> newCampaignIds = new HashSet<>();
        for (Campaign newCampaign : newSlider.getCampaigns()) {
            newCampaignIds.add(newCampaign.getId());
        }

        List<Campaign> campaignsForDeletion = new ArrayList<>();
        for (Campaign oldCampaign : oldSlider.getCampaigns()) {
            if (!newCampaignIds.contains(oldCampaign.getId())) {
                campaignsForDeletion.add(oldCampaign);
            }
        }

        for (Campaign campaign : campaignsForDeletion) {
            deleteCampaignResources(campaign);
        }
    }

    private void sliderComplete() {
        MRGSLog.function();
        if (rollerAds == null) return;
        MRGSLog.vp(MRGSShowcase.TAG + " sliderComplete id: " + rollerAds.getId());
        deleteSliderResources(rollerAds);
        rollerAds = null;
    }

    private void deleteSliderResources(@NonNull RollerAds slider) {
        for (Campaign campaign : slider.getCampaigns()) {
            deleteCampaignResources(campaign);
        }
    }

    private void deleteCampaignResources(@NonNull Campaign campaign) {
        if (context == null) return;
        File resourcesDir = AdsUtils.getCacheDir(context);
        loader.removeContent(campaign, resourcesDir);
    }

    @VisibleForTesting
    int compareContent(@NonNull RollerAds newAds, @Nullable RollerAds oldAds) {
        Set<Integer> uniqueEntities = new HashSet<>();
        for (Campaign campaign : newAds.getCampaigns()) {
            uniqueEntities.add(campaign.getRecipientId());
        }

        if (oldAds == null) return uniqueEntities.size();
        if (!newAds.getId().equals(oldAds.getId())) return uniqueEntities.size();

        Map<Integer, Campaign> oldUniqueEntities = new TreeMap<>();

        for (Campaign oldAd : oldAds.getCampaigns()) {
            oldUniqueEntities.put(oldAd.getRecipientId(), oldAd);
        }

        int count = 0;
        for (Integer id : uniqueEntities) {
            if (!oldUniqueEntities.containsKey(id)) count++;
        }

        return count;
    }

    public void onRequestFailure(MRGSMap params, String error, MRGSMap info) {
        MRGSLog.d(MRGSShowcase.TAG + " onRequestFailure, cause: " + error);
        // Clearing the flag lets a later loadContent retry.
        isDownloadRun = false;
        MRGSThreadUtil.runOnUiThread(this::notifyLoadDelegateError);
    }

    private void notifyHasNewContent() {
        if (isForceDownloading) return;
        if (rollerAds == null) return;

        // The comparison uses the shown copy stored under the current slider's id.
        RollerAds oldRollerAds = storage.readShowedRollerAds(rollerAds.getId());
        newContents = compareContent(rollerAds, oldRollerAds);
        if (newContents > 0) {
            // The listener runs on the UI thread. Without a listener, the count waits for
            // setNewContentListener.
            MRGSThreadUtil.runOnUiThread(() -> {
                if (newContentListener != null) newContentListener.onNewContent(newContents);
                else hasNewContent = true;
            });
        }
    }

    public boolean isDebugModeEnabled() {
        return isDebugModeEnabled;
    }

    @Override
    public void clearLoadedData() {
        // Resets the test campaign, the held slider, the storage and the cache directory;
        // isDownloadRun is left as it is.
        testRollerAdsId = -1;
        rollerAds = null;
        storage.reset();
        clearCache();
    }

    @Override
    public void clearCache() {
        MRGSFileManager.deleteDirectory(AdsUtils.getCacheDir(context));
    }

    private void notifyLoadDelegateSuccess(@NonNull RollerAds rollerAds) {
        // Iterating a copy avoids ConcurrentModificationException if a delegate removes itself.
        ArrayList<LoadDelegate> delegateBuffer = new ArrayList<>(loadDelegates);
        for (LoadDelegate delegate : delegateBuffer) {
            delegate.onAdvertisingLoaded(rollerAds);
        }
    }

    private void notifyLoadDelegateError() {
        ArrayList<LoadDelegate> delegateBuffer = new ArrayList<>(loadDelegates);
        for (LoadDelegate delegate : delegateBuffer) {
            delegate.onAdvertisingLoadingError();
        }
    }

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        // Only a config that has a showcase section updates the title image.
        if (config.getShowcaseConfig() != null) {
            checkShowcaseImageTitle(config.getShowcaseConfig());
        }
    }

    /**
     * Receives the loaded slider, or the signal that loading or the request failed; callbacks
     * arrive on the UI thread.
     */
    public interface LoadDelegate {
        void onAdvertisingLoaded(@NonNull RollerAds slider);

        void onAdvertisingLoadingError();
    }

    @Nullable
    public Bitmap getTitleBitmap() {
        // Null until a config with a visible header and an image URL has been processed.
        if (titleManager != null) {
            return titleManager.getTitleImage();
        } else {
            MRGSLog.d("Showcase Title Manager is null.");
            return null;
        }
    }

    private void checkShowcaseImageTitle(@NonNull ShowcaseConfig showcaseConfig) {
        // Each qualifying config replaces any earlier TitleManager and starts loading its title
        // image file.
        if (!showcaseConfig.shouldHideHeader() && showcaseConfig.getImgUrl() != null) {
            this.titleManager = new TitleManager(showcaseConfig.getImgUrl());
            titleManager.loadTitleImageFile();
        } else {
            MRGSLog.d("Title Load not needed!!!");
        }
    }

}
