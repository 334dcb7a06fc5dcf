/*
 * Static helpers that decide where campaign files live in the cache and what they are called. A
 * campaign directory is its unique id inside the given cache directory; for bid campaigns that id
 * carries the bid id and an "-adtech" suffix, which is what removeAllDspAds later matches to
 * delete them. Image, video and playable names come from the last URL path segment, and image and
 * video fall back to an md5 of the URL. The image URL is chosen by screen size. isValid and
 * validateLink gate loading in MRGSAdvertisingLoader, and the local-path lookups find the
 * downloaded files afterwards.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSAdvertisingUtils {

    @NonNull
    public static File getCacheDir(@NonNull Context context) {
        // Root directory that removeAllDspAds scans for bid-campaign folders.
        return new File(context.getCacheDir(), "piligrim");
    }

    @NonNull
    public static String getUniqueId(@NonNull MRGSAdvertisingCampaign campaign) {
        String id = campaign.getId();
        String bidId = campaign.getBidId();
        if (MRGSStringUtils.isNotEmpty(bidId)) {
            // Example: id "42" with bid id "b7" becomes "42.b7-adtech"; an empty bid id leaves the
            // plain id.
            id = String.format("%s.%s%s", id, bidId, "-adtech");
        }
        return id;
    }

    @NonNull
    public static MRGSPair<String, String> getSuitableImagePath(@NonNull MRGSAdvertisingCampaign campaign, int deviceWidth, int deviceHeight) {
        // Uses the larger side so orientation does not matter: 1080x2340 gives 2340, which
        // qualifies for the 1920 image but not for 2400.
        int imageWidth = Math.max(deviceWidth, deviceHeight);
        MRGSPair<String, String> suitableImage = null;
        // Tiers are checked in ascending order and each qualifying one overwrites the last, so the
        // largest non-empty tier at or below the width wins; the 800 image needs no width.
        if (!MRGSStringUtils.isEmpty(campaign.getImageUrl800())) {
            suitableImage = new MRGSPair<String, String>(campaign.getImageUrl800(), campaign.getImageFileHash800());
        }
        if (imageWidth >= 1200 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1200())) {
            suitableImage = new MRGSPair<String, String>(campaign.getImageUrl1200(), campaign.getImageFileHash1200());
        }
        if (imageWidth >= 1920 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1920())) {
            suitableImage = new MRGSPair<String, String>(campaign.getImageUrl1920(), campaign.getImageFileHash1920());
        }
        if (imageWidth >= 2400 && !MRGSStringUtils.isEmpty(campaign.getImageUrl2400())) {
            suitableImage = new MRGSPair<String, String>(campaign.getImageUrl2400(), campaign.getImageFileHash2400());
        }

        // When no sized URL is set, the generic image URL and hash are used, and these may be
        // empty as well.
        if (suitableImage == null) {
            suitableImage = new MRGSPair<String, String>(campaign.getImageUrl(), campaign.getImageHash());
        }

        MRGSLog.d("MRGSAdvertisingUtils.getSuitableImagePath for width: " + imageWidth +
                " file: " + suitableImage.first +
                " hash: " + suitableImage.second);

        return suitableImage;
    }

    @Nullable
    public static String getImageFileName(@NonNull MRGSAdvertisingCampaign campaign, @NonNull MRGSDevice device) {
        MRGSPair<String, String> suitableImage = MRGSAdvertisingUtils.getSuitableImagePath(campaign, device.getApplicationWidth(), device.getApplicationHeight());

        // A null result here also makes isValid reject a STATIC campaign.
        if (MRGSStringUtils.isEmpty(suitableImage.first)) {
            MRGSLog.d("MRGSAdvertising, Couldn't generate image file name, case: url is null or empty.");
            return null;
        }

        String newUrl = suitableImage.first;
        // Cuts at the last '?', so ".../img/banner.png?v=2" leaves "banner.png" as the last
        // segment.
        if (suitableImage.first.contains("?")) {
            newUrl = suitableImage.first.substring(0, suitableImage.first.lastIndexOf("?"));
        }

        String[] urlParts = newUrl.split("/");
        if (urlParts.length > 0 ) {
            String imageName = urlParts[urlParts.length - 1];
            MRGSLog.d("MRGSAdvertising, created image file name from url: " + imageName);
            boolean nameContainsExtension = MRGSFileManager.hasFileExtension(imageName);
            // A last segment that hasFileExtension rejects falls through to the md5 name.
            if (MRGSStringUtils.isNotEmpty(imageName) && nameContainsExtension) {
                return imageName;
            }
        }

        // Hashes the full URL, query string included, so the same URL always maps to the same file
        // name.
        String md5Image = MRGS.md5(suitableImage.first);
        MRGSLog.d("MRGSAdvertising, created image file name as hash from url: " + md5Image);
        return md5Image;
    }

    @Nullable
    public static String getVideoFileName(@NonNull MRGSAdvertisingCampaign campaign) {
        String videoUrl = campaign.getVideoUrl();
        if (MRGSStringUtils.isEmpty(videoUrl)) {
            MRGSLog.d("MRGSAdvertising, Couldn't generate video file name, case: url is null or empty.");
            return null;
        }

        // Follows the image naming rule: the query is stripped, the last segment is kept if it has
        // an extension, and otherwise the md5 of the full video URL is used.
        String newUrl = videoUrl;
        if (newUrl.contains("?")) {
            newUrl = newUrl.substring(0, newUrl.lastIndexOf("?"));
        }
        String[] urlParts = newUrl.split("/");
        if (urlParts.length > 0 ) {
            String videoName = urlParts[urlParts.length - 1];
            MRGSLog.d("MRGSAdvertising, created video file name from url: " + videoName);
            boolean nameContainsExtension = MRGSFileManager.hasFileExtension(videoName);
            if (MRGSStringUtils.isNotEmpty(videoName) && nameContainsExtension) {
                return videoName;
            }
        }

        String md5Image = MRGS.md5(campaign.getVideoUrl());
        MRGSLog.d("MRGSAdvertising, created image file name as hash from url: " + md5Image);
        return md5Image;
    }

    @NonNull
    public static File getCampaignDir(@NonNull File cacheDirForCampaign, @NonNull MRGSAdvertisingCampaign campaign) {
        // Because the name comes from getUniqueId, a bid campaign gets its own "-adtech" directory
        // apart from a plain campaign with the same id.
        return new File(cacheDirForCampaign, getUniqueId(campaign));
    }

    /**
     * Method make search local file in cache for url and cacheDir.
     */
    @Nullable
    public static String getImageLocalFilePath(@NonNull File cacheDirForCampaign, @NonNull MRGSAdvertisingCampaign campaign) {
        File dir = MRGSAdvertisingUtils.getCampaignDir(cacheDirForCampaign, campaign);
        // listFiles returns null when the path is not a directory or cannot be read, and that case
        // is handled like an empty directory.
        final File[] matchedFiles = dir.listFiles();

        if (matchedFiles == null || matchedFiles.length == 0) {
            MRGSLog.d("MRGSAdvertising, there is no files for: " + campaign.getId());
            return null;
        } else {
            String filename = getImageFileName(campaign, MRGSDevice.getInstance());
            if (MRGSStringUtils.isEmpty(filename)) {
                MRGSLog.d("MRGSAdvertising, couldn't find image file for " + campaign.getId() + ", case: image name is null or empty");
                return null;
            }
            for (File file : matchedFiles) {
                // Matches by substring, so any file whose name contains the expected name counts,
                // and the first match in listing order is returned.
                if (file.getName().contains(filename)) {
                    return file.getAbsolutePath();
                }
            }

            MRGSLog.d("MRGSAdvertising, couldn't find image file " + filename + " for " + campaign.getId());
            return null;
        }
    }

    @Nullable
    public static String getVideoLocalFilePath(@NonNull File cacheDirForCampaign, @NonNull MRGSAdvertisingCampaign campaign) {
        // Same lookup as for the image, using the video file name instead.
        File dir = MRGSAdvertisingUtils.getCampaignDir(cacheDirForCampaign, campaign);
        final File[] matchedFiles = dir.listFiles();

        if (matchedFiles == null || matchedFiles.length == 0) {
            MRGSLog.d("MRGSAdvertising, there is no files for: " + campaign.getId());
            return null;
        } else {
            String filename = getVideoFileName(campaign);
            if (MRGSStringUtils.isEmpty(filename)) {
                MRGSLog.d("MRGSAdvertising, couldn't find image file for " + campaign.getId() + ", case: image name is null or empty");
                return null;
            }
            for (File file : matchedFiles) {
                if (file.getName().contains(filename)) {
                    return file.getAbsolutePath();
                }
            }

            MRGSLog.d("MRGSAdvertising, couldn't find video file " + filename + " for " + campaign.getId());
            return null;
        }
    }

    public static boolean validateLink(String link) {
        // Matches the whole string against Android's WEB_URL pattern; the link must be non-null,
        // because Pattern.matcher throws on null.
        return Patterns.WEB_URL.matcher(link).matches();
    }

    @Nullable
    public static String getPlayableCompressedFileName(@NonNull MRGSAdvertisingCampaign campaign) {
        if (!MRGSStringUtils.isEmpty(campaign.getPlayableUrl())) {
            // Keeps everything after the last '/', query string included; e.g. ".../p/game.zip"
            // gives "game.zip".
            String[] urlParts = campaign.getPlayableUrl().split("/");
            String archiveName = urlParts[urlParts.length - 1];
            return archiveName;
        }
        return null;
    }

    @Nullable
    public static String getPlayableAdsBackground(@NonNull File cacheDirForCampaign,  @NonNull MRGSAdvertisingCampaign campaign) {
        File dir = MRGSAdvertisingUtils.getCampaignDir(cacheDirForCampaign, campaign);
        // The background image is optional, and null is returned when it is absent.
        File file = new File(dir, "mrgs_background.png");
        return file.exists() ? file.getAbsolutePath() : null;
    }

    @NonNull
    public static String getPlayableAdsLocalFilePath(@NonNull File cacheDirForCampaign, @NonNull MRGSAdvertisingCampaign campaign) {
        File dir = MRGSAdvertisingUtils.getCampaignDir(cacheDirForCampaign, campaign);
        // Returns the path even when index.html does not exist, unlike the background lookup
        // above.
        File file = new File(dir, "index.html");
        return file.getAbsolutePath();
    }

    public static boolean isValid(@NonNull MRGSAdvertisingCampaign campaign, @NonNull MRGSDevice mrgsDevice) {
        // A campaign is valid when the file name for its type can be derived; a type not listed
        // falls through to false.
        switch (campaign.getType()) {
            case VIDEO:
                return !MRGSStringUtils.isEmpty(getVideoFileName(campaign));
            case STATIC:
                return !MRGSStringUtils.isEmpty(getImageFileName(campaign, mrgsDevice));
            case PLAYABLE:
                return !MRGSStringUtils.isEmpty(getPlayableCompressedFileName(campaign));
        }
        return false;
    }

    public static void removeAllDspAds(@NonNull final Context context) {
        // Runs off the calling thread, so init returns without waiting for the deletion.
        MRGSThreadUtil.invokeInBackground(() -> {
            File directory = getCacheDir(context);
            if (!directory.exists()) return;

            File[] holders = directory.listFiles();
            if (holders == null) return;

            for (File f: holders) {
                // Only directories whose names contain "-adtech", as getUniqueId builds for bid
                // campaigns, are deleted; plain campaign directories stay cached.
                if (f == null || !f.isDirectory() || !f.getName().contains("-adtech")) continue;
                MRGSFileManager.deleteDirectory(f);
            }
        });
    }
}
