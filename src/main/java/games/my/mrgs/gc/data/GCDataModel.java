/*
 * Holds the campaign items and campaign-level data copied from a data provider, answers
 * per-position queries for a list view, and loads three kinds of pictures: one bonus icon per
 * campaign, plus an avatar and an image per item. Each picture takes the same path. If its local
 * file exists, a loading task first checks it against its URL and hash, and on success it is
 * decoded at a target size into a small LRU cache. If the file is missing, the check fails or the
 * stream cannot be opened, it is downloaded instead. Results reach the receiver by position.
 * In-progress sets keyed by id or URL stop duplicate bonus and avatar tasks from being queued.
 */
package games.my.mrgs.gc.data;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.advertising.internal.FileLoader.FileLoadingDelegate;
import games.my.mrgs.advertising.internal.FileLoader.Job;
import games.my.mrgs.advertising.internal.FileLoader.LoadingStatus;
import games.my.mrgs.advertising.internal.FileLoader.LoadingTask;
import games.my.mrgs.advertising.internal.data.MRGSAdvertisingBitmapLoader;
import games.my.mrgs.advertising.internal.data.MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener;
import games.my.mrgs.advertising.internal.data.MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Deprecated
public class GCDataModel {

    /**
     * Passed to the data objects to resolve local picture paths, and used here to open those files
     * for decoding.
     */
    private final IStorageManager storageManager;
    /**
     * Target pixel sizes for decoding; bonus sizes are multiplied by the caller's scale, while
     * avatar and item sizes are used as given.
     */
    private final GCDataParams params;
    /**
     * Gets every data and picture event; each picture event carries the position that was passed
     * to the load call.
     */
    private final GCDataReceiver dataReceiver;

    /**
     * Each cache holds at most 10 bitmaps, since LruCache counts every entry as 1 by default.
     * Avatars and images are keyed by item id and bonus icons by campaign id, so an evicted entry
     * simply reads as absent until it is loaded again.
     */
    private LruCache<String, Bitmap> avatars = new LruCache<>(10);
    private LruCache<String, Bitmap> images = new LruCache<>(10);
    private LruCache<String, Bitmap> bonusIcons = new LruCache<>(10);

    /**
     * Copy-on-write list, so position reads work on a snapshot while update replaces its contents.
     */
    private List<GCDataItem> items = new CopyOnWriteArrayList<>();
    /**
     * Empty until the first update; while it is empty, getGcId returns an empty string and bonus
     * icon loads do nothing.
     */
    private Optional<GCData> gcData = Optional.empty();

    /**
     * Item ids whose avatar download is queued; a later request for the same id skips both
     * validation and a second download.
     */
    private HashSet<String> avatarsInProgress = new HashSet<>();
    /**
     * Campaign ids with a queued bonus icon download, checked before validation and before
     * starting another download.
     */
    private HashSet<String> bonusIconsInProgress = new HashSet<>();
    /**
     * Shared by avatar and bonus icon checks: avatars are keyed by icon URL, the bonus icon by
     * campaign id, and each key is removed in the check's callbacks before decoding or
     * downloading.
     */
    private HashSet<String> validateInProgress = new HashSet<>();

    public interface GCDataReceiver{
        void onDataUpdated();
        void onBonusIconLoadedAtPosition(int pos);
        void onAvatarLoadedAtPosition(int pos);
        void onItemImageLoadedAtPosition(int pos);
        void onBonusIconLoadingError(int pos);
        void onAvatarLoadingError(int pos);
        void onItemImageLoadingError(int pos);
    }

    /**
     * Sizes in pixels handed to the bitmap loader as decode width and height.
     */
    public static class GCDataParams{
        public int itemWidth;
        public int itemHeight;
        public int bonusWidth;
        public int bonusHeight;
        public int avatarWidth;
        public int avatarHeight;
    }

    public GCDataModel(@NonNull IStorageManager storageManager, @NonNull GCDataParams params, @NonNull GCDataReceiver dataReceiver)
    {
        this.storageManager = storageManager;
        this.params = params;
        this.dataReceiver = dataReceiver;
    }

    /**
     * A null provider is ignored, leaving the current items and data in place.
     */
    public void update(IDataProvider dataProvider)
    {
        if(dataProvider != null){
            proceedData(dataProvider);
        }
    }

    /**
     * Replaces all items and the campaign data synchronously, then posts onDataUpdated to the UI
     * thread so the receiver reads the new list. Cached bitmaps and in-progress sets are kept, so
     * entries for ids that are still present are reused.
     */
    private void proceedData(IDataProvider dataProvider) {
        items.clear();
        items.addAll(dataProvider.getDataItems());
        gcData = dataProvider.getData();

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                dataReceiver.onDataUpdated();
            }
        });
    }

    public int getItemsCount(){
        return items.size();
    }

    /**
     * Like the other per-position getters, this indexes the list directly, so a position outside 0
     * to count minus 1 throws IndexOutOfBoundsException.
     */
    public String getTitle(int pos){
        return items.get(pos).getTitle();
    }

    public String getDescription(int pos){
        return items.get(pos).getDescription();
    }

    public float getRating(int position) {
        return items.get(position).getRating();
    }

    /**
     * A register time of zero or below counts as not registered.
     */
    public boolean isRegistered(int position) {
        return items.get(position).getRegisterTime() > 0;
    }

    public int getRegisteredTime(int position) {
        return items.get(position).getRegisterTime();
    }


    public int getLastLoginTime(int position) {
        return items.get(position).getLastLoginTime();
    }

    /**
     * The bonus counts as available only when its title text is non-empty.
     */
    public boolean isBonusAvailable(int position) {
        return !MRGSStringUtils.isEmpty(items.get(position).getBonusTitle());
    }

    public String getBonusTitle(int position) {
        return items.get(position).getBonusTitle();
    }

    /**
     * Index of the money tag in the bonus title, or -1 from indexOf when the tag is absent, so
     * check hasBonusIcon first. For the title "Get [money_file] x5" this returns 4 and the end
     * position is 16.
     */
    public int getBonusIconStartPos(int position) {
        return items.get(position).getBonusTitle().indexOf("[money_file]");
    }

    // 12 is the length of the "[money_file]" tag
    public int getBonusIconEndPos(int position) {
        return getBonusIconStartPos(position) + 12;
    }

    public boolean hasBonusIcon(int position) {
        return items.get(position).getBonusTitle().contains("[money_file]");
    }

    public String getLink(int position) {
        return items.get(position).getLink();
    }

    public String getCampaignId(int position) {
        return items.get(position).getId();
    }


    public String getUserId(int position) {
        return items.get(position).getUserId();
    }

    public String getDeviceId(int position) {
        return items.get(position).getDeviceId();
    }

    public boolean isCompleteLoaded(int position) {
        return items.get(position).isCompleteLoaded();
    }

    /**
     * The flag is stored on the item itself, so it is lost when update replaces the items.
     */
    public void setCompleteLoaded(int position, boolean b) {
        items.get(position).setCompleteLoaded(b);
    }

    /**
     * Also serves as the key for the bonus icon cache and its in-progress entries.
     */
    public String getGcId(){
        return gcData.isPresent() ? gcData.get().getId() : "";
    }

    /**
     * Only reads the cache and never starts a load, so callers use loadAvatar on a miss; a
     * position at or past the item count also yields empty.
     */
    public Optional<Bitmap> getAvatarAtPosition(int pos) {
        Optional<GCDataItem> inAppItem = Optional.ofNullable(pos < items.size() ? items.get(pos) : null);
        if(inAppItem.isPresent()){
            GCDataItem item = inAppItem.get();
            return Optional.ofNullable(avatars.get(item.getId()));
        }
        return Optional.empty();
    }

    /**
     * Same lookup as for avatars, but against the image cache.
     */
    public Optional<Bitmap> getImageAtPosition(int pos) {
        Optional<GCDataItem> inAppItem = Optional.ofNullable(pos < items.size() ? items.get(pos) : null);
        if(inAppItem.isPresent()){
            GCDataItem item = inAppItem.get();
            return Optional.ofNullable(images.get(item.getId()));
        }
        return Optional.empty();
    }

    /**
     * The position is not used: one bonus icon is cached per campaign id, so every position
     * returns the same bitmap.
     */
    public Optional<Bitmap> getBonusIconAtPosition(int position) {
        return Optional.ofNullable(bonusIcons.get(getGcId()));
    }

    /**
     * Does nothing when no campaign data is set, so no callback fires in that case. With an
     * existing local file the file is checked first: on success it is decoded at the scaled bonus
     * size, on failure it is downloaded again. With no file it is downloaded straight away.
     */
    public void loadBonusIconAtPosition(final int position, final float scale){
        if(gcData.isPresent()){
            final Optional<File> bonus = gcData.get().getBonusIconLocalPath(storageManager);

            if(bonus.isPresent() && bonus.get().exists()){
                validateBonusIcon(bonus.get(), new FileLoadingDelegate() {
                    @Override
                    public void onContentLoaded(String hash) {
                        // Clears the key before decoding or downloading, so a later request for
                        // this campaign can be checked again.
                        validateInProgress.remove(getGcId());
                        loadBonusIconBitmap(bonus.get(), position, scale);
                    }

                    @Override
                    public void onContentLoadingFailed(String hash, LoadingStatus status) {
                        validateInProgress.remove(getGcId());
                        downloadBonusIcon(position);
                    }
                });
            }else{
                downloadBonusIcon(position);
            }
        }
    }

    /**
     * Returns without calling the delegate when a download or a check for this campaign is already
     * queued, so that request gets no callback. Otherwise it marks the campaign and runs a loading
     * task over the existing file with the campaign's URL and hash; the delegate then chooses
     * between decoding and downloading.
     */
    private void validateBonusIcon(@NonNull File bonus, @NonNull FileLoadingDelegate delegate){
        String url = "";
        String md5 = "";
        if(bonusIconsInProgress.contains(getGcId())){
            return;
        }
        if(validateInProgress.contains(getGcId())) return;
        validateInProgress.add(getGcId());


        url = gcData.get().getBonusIconUrl();
        md5 = gcData.get().getBonusIconHash();

        Job bonusJob = new Job(url, bonus, md5);
        new LoadingTask(getGcId(), Arrays.asList(bonusJob), delegate).executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    /**
     * Decodes the bonus file at the bonus size times scale, truncated to int: width 25 with scale
     * 1.5 gives 37. A decoded bitmap is cached under the campaign id before the receiver is told.
     * If the file stream cannot be opened, it falls back to a download.
     */
    private void loadBonusIconBitmap(@NonNull File bonus, int position, float scale){
        MRGSAdvertisingBitmapLoadingTask task = new MRGSAdvertisingBitmapLoadingTask();
        Optional<InputStream> bonusStream = storageManager.getFileInputStream(bonus);
        if(bonusStream.isPresent()){
            task.width = (int)(params.bonusWidth * scale);
            task.height = (int)(params.bonusHeight * scale);
            task.listener = new MRGSAdvertisingBitmapLoaderListener() {
                @Override
                public void onLoadComplete(int position, String filePath, Bitmap bitmap, String error) {
                    if(bitmap != null){
                        bonusIcons.put(getGcId(), bitmap);
                        dataReceiver.onBonusIconLoadedAtPosition(position);
                    }else{
                        dataReceiver.onBonusIconLoadingError(position);
                    }
                }

                @Override
                public void onLoadProgress(int bytesLoaded, int totalBytes) {

                }
            };
            task.filePath = bonus.getAbsolutePath();
            task.fileStream = bonusStream.get();
            task.position = position;
            new MRGSAdvertisingBitmapLoader(task).executeOnExecutor(ThreadUtils.getSerialExecutor());
        }else{
            downloadBonusIcon(position);
        }
    }

    /**
     * Queues a download of the bonus icon to its local path and marks the campaign until either
     * callback clears it. Success only reports that the file is stored; the bitmap is cached when
     * a later loadBonusIconAtPosition finds the file and decodes it. No data, no local path or an
     * already queued download each report an error for this request.
     */
    private void downloadBonusIcon(final int position){
        if(gcData.isPresent()){
            final Optional<File> bonusIcon = gcData.get().getBonusIconLocalPath(storageManager);
            if(bonusIcon.isPresent() && !bonusIconsInProgress.contains(getGcId())){
                String url = gcData.get().getBonusIconUrl();
                String hash = gcData.get().getBonusIconHash();
                Job bonusJob = new Job(url, bonusIcon.get(), hash);
                LoadingTask loadingTask = new LoadingTask(getGcId(), Arrays.asList(bonusJob), new FileLoadingDelegate() {
                    @Override
                    public void onContentLoaded(String identifier) {
                        bonusIconsInProgress.remove(getGcId());
                        dataReceiver.onBonusIconLoadedAtPosition(position);
                    }

                    @Override
                    public void onContentLoadingFailed(String identifier, LoadingStatus status) {
                        bonusIconsInProgress.remove(getGcId());
                        dataReceiver.onBonusIconLoadingError(position);
                    }
                });

                // Marked before execution, so a second request made before the task starts is
                // turned away.
                bonusIconsInProgress.add(getGcId());
                loadingTask.executeOnExecutor(ThreadUtils.getSerialExecutor());
            }else{
                dataReceiver.onBonusIconLoadingError(position);
            }
        }else{
            dataReceiver.onBonusIconLoadingError(position);
        }
    }

    /**
     * A position at or past the item count reports an avatar error at once.
     */
    public void loadAvatar(final int position){
        Optional<GCDataItem> inAppItem = Optional.ofNullable(position < items.size() ? items.get(position) : null);
        if(inAppItem.isPresent()){
            loadAvatar(inAppItem.get(), position);
        } else {
            dataReceiver.onAvatarLoadingError(position);
        }
    }

    /**
     * Same flow as the bonus icon but without scaling: an existing file is checked, then decoded
     * or downloaded again, and a missing file is downloaded.
     */
    private void loadAvatar(final GCDataItem item, final int position){
        final Optional<File> avatar = item.getIconLocalPath(storageManager);
        if (avatar.isPresent() && avatar.get().exists()){
            validateAvatar(item, avatar.get(), new FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String hash) {
                    // Validation keys are icon URLs, so items that share one icon URL also share
                    // one check.
                    validateInProgress.remove(item.getIconUrl());
                    loadAvatarBitmap(item, avatar.get(), position);
                }

                @Override
                public void onContentLoadingFailed(String hash, LoadingStatus status) {
                    validateInProgress.remove(item.getIconUrl());
                    downloadAvatar(item, position);
                }
            });
        }else{
            downloadAvatar(item, position);
        }
    }

    /**
     * Returns without calling the delegate when this item's avatar download is queued or the same
     * icon URL is already being checked.
     */
    private void validateAvatar(@NonNull GCDataItem item, @NonNull File avatar, @NonNull FileLoadingDelegate delegate){
        if(avatarsInProgress.contains(item.getId())){
            return;
        }
        if(validateInProgress.contains(item.getIconUrl())){
            return;
        }

        validateInProgress.add(item.getIconUrl());
        Job self = new Job(item.getIconUrl(), avatar, item.getIconHash());
        new LoadingTask(item.getId(), Arrays.asList(self), delegate)
                .executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    /**
     * Decodes at the fixed avatar size and caches under the item id, so the bitmap follows the
     * item even if its position changes after an update. A stream that cannot be opened falls back
     * to a download.
     */
    private void loadAvatarBitmap(@NonNull final GCDataItem item, @NonNull File avatar, int position){
        MRGSAdvertisingBitmapLoadingTask task = new MRGSAdvertisingBitmapLoadingTask();
        Optional<InputStream> avatarStream = storageManager.getFileInputStream(avatar);
        if (avatarStream.isPresent()){
            task.width = params.avatarWidth;
            task.height = params.avatarHeight;
            task.listener = new MRGSAdvertisingBitmapLoaderListener() {
                @Override
                public void onLoadComplete(int position, String filePath, Bitmap bitmap, String error) {
                    if(bitmap != null){
                        avatars.put(item.getId(), bitmap);
                        dataReceiver.onAvatarLoadedAtPosition(position);
                    }else{
                        dataReceiver.onAvatarLoadingError(position);
                    }
                }

                @Override
                public void onLoadProgress(int bytesLoaded, int totalBytes) {

                }
            };
            task.filePath = avatar.getAbsolutePath();
            task.fileStream = avatarStream.get();
            task.position = position;
            new MRGSAdvertisingBitmapLoader(task).executeOnExecutor(ThreadUtils.getSerialExecutor());
        }else{
            downloadAvatar(item, position);
        }
    }

    /**
     * Same shape as downloadBonusIcon but keyed by item id; a success callback means the file is
     * stored, not decoded.
     */
    private void downloadAvatar(final GCDataItem item, final int position) {
        Optional<File> avatar = item.getIconLocalPath(storageManager);
        if(avatar.isPresent() && !avatarsInProgress.contains(item.getId())){
            Job avatarJob = new Job(item.getIconUrl(), avatar.get(), item.getIconHash());
            LoadingTask loadingTask = new LoadingTask(item.getId(), Arrays.asList(avatarJob), new FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String identifier) {
                    avatarsInProgress.remove(item.getId());
                    dataReceiver.onAvatarLoadedAtPosition(position);
                }

                @Override
                public void onContentLoadingFailed(String identifier, LoadingStatus status) {
                    avatarsInProgress.remove(item.getId());
                    dataReceiver.onAvatarLoadingError(position);
                }
            });

            avatarsInProgress.add(item.getId());
            loadingTask.executeOnExecutor(ThreadUtils.getSerialExecutor());
        }else{
            dataReceiver.onAvatarLoadingError(position);
        }
    }

    /**
     * A position at or past the item count reports an image error at once.
     */
    public void loadImage(final int position){
        Optional<GCDataItem> inAppItem = Optional.ofNullable(position < items.size() ? items.get(position) : null);
        if(inAppItem.isPresent()){
            loadImage(inAppItem.get(), position);
        } else {
            dataReceiver.onItemImageLoadingError(position);
        }
    }

    /**
     * Same check-then-decode-or-download flow, but image loads keep no in-progress set, so each
     * call queues its own task.
     */
    private void loadImage(final GCDataItem item, final int position){
        final Optional<File> image = item.getImageLocalPath(storageManager);
        if (image.isPresent() && image.get().exists()){
            validateImage(item, image.get(), new FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String hash) {
                    loadImageBitmap(item, image.get(), position);
                }

                @Override
                public void onContentLoadingFailed(String hash, LoadingStatus status) {
                    downloadImage(item, position);
                }
            });
        }else{
            downloadImage(item, position);
        }
    }

    /**
     * Unlike the other checks, this always queues a task. The URL and hash are the first and
     * second of the item's image choice for the current application width and height.
     */
    private void validateImage(@NonNull GCDataItem item, @NonNull File image, @NonNull FileLoadingDelegate delegate){
        MRGSDevice device = MRGSDevice.getInstance();
        MRGSPair<String, String> imagePair = item.getSuitableImageUrl(device.getApplicationWidth(), device.getApplicationHeight());
        Job self = new Job(imagePair.first, image, imagePair.second);
        new LoadingTask(item.getId(), Arrays.asList(self), delegate)
                .executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    /**
     * Decodes at the fixed item size and caches under the item id.
     */
    private void loadImageBitmap(@NonNull final GCDataItem item, @NonNull File image, int position){
        MRGSAdvertisingBitmapLoadingTask task = new MRGSAdvertisingBitmapLoadingTask();
        Optional<InputStream> imageStream = storageManager.getFileInputStream(image);
        if (imageStream.isPresent()){
            task.width = params.itemWidth;
            task.height = params.itemHeight;
            task.listener = new MRGSAdvertisingBitmapLoaderListener() {
                @Override
                public void onLoadComplete(int position, String filePath, Bitmap bitmap, String error) {
                    if(bitmap != null){
                        images.put(item.getId(), bitmap);
                        dataReceiver.onItemImageLoadedAtPosition(position);
                    }else{
                        dataReceiver.onItemImageLoadingError(position);
                    }
                }

                @Override
                public void onLoadProgress(int bytesLoaded, int totalBytes) {

                }
            };
            task.filePath = image.getAbsolutePath();
            task.fileStream = imageStream.get();
            task.position = position;
            new MRGSAdvertisingBitmapLoader(task).executeOnExecutor(ThreadUtils.getSerialExecutor());
        }else{
            downloadImage(item, position);
        }
    }

    /**
     * Fetches the image chosen for the current application size into the item's local path;
     * success means the file is stored, and a later loadImage decodes it.
     */
    private void downloadImage(final GCDataItem item, final int position) {
        Optional<File> image = item.getImageLocalPath(storageManager);
        if(image.isPresent()){
            MRGSDevice device = MRGSDevice.getInstance();
            MRGSPair<String, String> imagePair = item.getSuitableImageUrl(device.getApplicationWidth(), device.getApplicationHeight());
            Job job = new Job(imagePair.first, image.get(), imagePair.second);
            LoadingTask loadingTask = new LoadingTask(item.getId(), Arrays.asList(job), new FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String identifier) {
                    dataReceiver.onItemImageLoadedAtPosition(position);
                }

                @Override
                public void onContentLoadingFailed(String identifier, LoadingStatus status) {
                    dataReceiver.onItemImageLoadingError(position);
                }
            });

            loadingTask.executeOnExecutor(ThreadUtils.getSerialExecutor());
        }else{
            dataReceiver.onItemImageLoadingError(position);
        }
    }
}
