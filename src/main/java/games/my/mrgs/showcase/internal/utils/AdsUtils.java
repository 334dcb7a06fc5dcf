/*
 * Picks which sized image of a campaign suits the current screen, and turns campaign image and
 * video URLs into file names and paths under a local cache. getSuitableImage maps the step from
 * calculateImageResolution to one of the campaign's sized URL and hash pairs, falling back to the
 * unsized pair. getImageName builds a file name from that URL tagged with the step, and the file
 * helpers join it under a folder named by the campaign id. For HIGH quality the result depends on
 * the application width and height MRGSDevice reports when called, so one campaign can map to
 * different names if those change.
 */
package games.my.mrgs.showcase.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.SuitableImage;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdsUtils {
    private static final String TAG = AdsUtils.class.getSimpleName();

    /**
     * LOW always maps to 800; HIGH picks a step from the application's larger dimension.
     */
    public enum QUALITY {LOW, HIGH};

    @NonNull
    public static File getCacheDir(@NonNull Context context) {
        // Only builds the path of the "showcase" subfolder of the app cache; nothing here creates
        // it.
        return new File(context.getCacheDir(), "showcase");
    }

    @NonNull
    public static SuitableImage getSuitableImage(@NonNull Campaign campaign, @NonNull QUALITY quality) {
        MRGSDevice mrgsDevice = MRGSDevice.getInstance();
        // Example: HIGH on a 1080x2340 app area gives a larger side of 2340, step 1920, and so the
        // 1920 URL and hash.
        int resolution = calculateImageResolution(mrgsDevice, quality);
        SuitableImage result = null;

        switch (resolution){
            case 2400 :
                result = new SuitableImage(campaign.getImageUrl2400(), campaign.getImageFileHash2400(), resolution);
                break;

            case 1920 :
                result = new SuitableImage(campaign.getImageUrl1920(), campaign.getImageFileHash1920(), resolution);
                break;

            case 1200 :
                result = new SuitableImage(campaign.getImageUrl1200(), campaign.getImageFileHash1200(), resolution);
                break;

            case 800 :
                result = new SuitableImage(campaign.getImageUrl800(), campaign.getImageFileHash800(), resolution);
                break;
        }
        // Only happens for step 0, a HIGH request on an area whose larger side is under 800; the
        // unsized URL and hash are used but still tagged with 0.
        if(result == null) {
            result = new SuitableImage(campaign.getImageUrl(), campaign.getImageHash(), resolution);
        }
        MRGSLog.vp(TAG + "getSuitableImagePath for resolution: " + resolution + " file: " + result.url + " hash: " + result.hash);


        return result;
    }

    /**
     * Always the HIGH step, so 0 when the larger application dimension is below 800.
     */
    public static int getTitleImageWidth() {
        MRGSDevice mrgsDevice = MRGSDevice.getInstance();
        QUALITY quality = QUALITY.HIGH;
        return calculateImageResolution(mrgsDevice, quality);
    }

    /**
     * Rounds the larger application dimension down to 2400, 1920, 1200 or 800, e.g. 1280x720 gives
     * 1200; LOW never queries the device.
     */
    private static int calculateImageResolution(@NonNull MRGSDevice mrgsDevice, @NonNull QUALITY quality) {
        int requiredImageResolution = 800;
        if (quality == QUALITY.HIGH) {
            int w = mrgsDevice.getApplicationWidth();
            int h = mrgsDevice.getApplicationHeight();
            int max = Math.max(w, h);

            if (max >= 2400) {
                requiredImageResolution = 2400;
            } else if (max >= 1920) {
                requiredImageResolution = 1920;
            } else if (max >= 1200) {
                requiredImageResolution = 1200;
            } else if (max >= 800) {
                requiredImageResolution = 800;
            } else {
                requiredImageResolution = 0;
            }
        }
        return requiredImageResolution;
    }

    /**
     * Returns null when the chosen URL is empty. Example: ".../img/banner.jpg" at step 1920 gives
     * "banner-1920.jpg".
     */
    @Nullable
    public static String getImageName(@NonNull Campaign campaign, @NonNull QUALITY quality) {
        SuitableImage suitableImage = getSuitableImage(campaign, quality);
        if(!MRGSStringUtils.isEmpty(suitableImage.url)) {
            // Everything after the last slash, including any query string, is taken as the file
            // name.
            String[] split = suitableImage.url.split("/");
            String file = split[split.length - 1];
            // Only the first two dot-separated parts are used, so "a.b.png" becomes "a-1920.b"; a
            // last segment without a dot gets no extension.
            String[] tmp = file.split("\\.");
            if (tmp.length < 2) {
                return String.format("%s-%s", file, suitableImage.resolution);
            }
            String name = tmp[0];
            String format = tmp[1];
            String fileName = String.format("%s-%s.%s", name, suitableImage.resolution, format);
            return fileName;
        }
        return null;
    }

    @Nullable
    public static String getVideoName(@NonNull Campaign campaign) {
        // The video name is the last URL segment as is, with no resolution tag, so it is the same
        // for every screen size.
        if(!MRGSStringUtils.isEmpty(campaign.getVideoUrl())) {
            String[] split = campaign.getVideoUrl().split("/");
            String file = split[split.length - 1];

            return file;
        }
        return null;
    }

    @NonNull
    public static String getCampaignFolder(Campaign campaign, File cacheDir) {
        File file = new File(cacheDir, campaign.getId());
        return file.getAbsolutePath();
    }

    @Nullable
    public static File getImageFile(@NonNull Campaign campaign, @NonNull File campaignDir, @NonNull QUALITY quality) {
        // The result is campaignDir/<id>/<image name>, so the id folder is added here; passing
        // getCampaignFolder's path would give the id twice.
        File file = new File(campaignDir, campaign.getId());
        String imageName = AdsUtils.getImageName(campaign, quality);
        return imageName == null ? null: new File(file, imageName);

    }

    /**
     * Checks only that a non-empty name can be derived from the chosen URL, not that any file
     * exists.
     */
    public static boolean isValid(@NonNull Campaign campaign, @NonNull QUALITY quality) {
        String imageName = AdsUtils.getImageName(campaign, quality);
        return !MRGSStringUtils.isEmpty(imageName);
    }

    @Nullable
    public static File getVideoFile(@NonNull Campaign campaign, @NonNull File campaignDir) {
        String videoName = AdsUtils.getVideoName(campaign);
        if(MRGSStringUtils.isEmpty(videoName)) {
            return null;
        }
        File file = new File(campaignDir, campaign.getId());
        return new File(file, videoName);
    }

    /**
     * Same folder and name as getVideoFile plus ".md5", e.g. "clip.mp4" becomes "clip.mp4.md5".
     */
    @Nullable
    public static File getVideoMd5File(@NonNull Campaign campaign, @NonNull File campaignDir) {
        String videoName = AdsUtils.getVideoName(campaign);
        if(MRGSStringUtils.isEmpty(videoName)) {
            return null;
        }
        File file = new File(campaignDir, campaign.getId());
        return new File(file, videoName + ".md5");
    }
}
