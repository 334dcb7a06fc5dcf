/*
 * One card built only by fromMRGSMap from one entry of the server's campaigns list. Its fields are
 * set there and, apart from completeLoaded, not changed afterwards. Image variants are kept in a
 * TreeMap keyed by width, so getSuitableImageUrl walks them from narrowest to widest. Local icon
 * and image paths sit in the storage manager's per-card directory, named by the card id.
 */
package games.my.mrgs.gc.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * One game card of the game center: the game's texts, the player's times in it, its link, its
 * icon and its image in several widths (creative_file_800 ... _2400, creative_file as default).
 */
@Deprecated
public class GCDataItem {
    /**
     * Each width w is looked up under creative_file_w with its hash under creative_file_hash_w.
     */
    private static final int[] IMAGE_WIDTHS = {800, 1200, 1920, 2400};

    private String id;
    private String title;
    private String description;
    private float rating;
    private int registerTime;
    private int lastLoginTime;
    private String bonusTitle;
    private String link;
    private String userId;
    private String deviceId;
    private String iconUrl;
    private String iconHash;
    private MRGSPair<String, String> defaultImage;
    /**
     * Kept sorted ascending by width, which getSuitableImageUrl's scan relies on.
     */
    private final TreeMap<Integer, MRGSPair<String, String>> images = new TreeMap<>();
    /**
     * volatile, so a write from one thread is seen by others without locking.
     */
    private volatile boolean completeLoaded;

    /**
     * Returns null when the map has no id or a value has the wrong type.
     */
    @Nullable
    public static GCDataItem fromMRGSMap(@NonNull MRGSMap map) {
        try {
            GCDataItem item = new GCDataItem();
            // Numeric ids become strings; an item without an id is rejected before the other
            // fields are read.
            item.id = String.valueOf(map.get("id", (Object) ""));
            if (MRGSStringUtils.isEmpty(item.id)) return null;
            // A value of the wrong type makes the assignment throw ClassCastException, which makes
            // the whole item null.
            item.title = map.get("title", "");
            item.description = map.get("description", "");
            // Read through Number, so integer and floating values both work; a string here rejects
            // the item.
            item.rating = ((Number) map.get("rating", (Object) 0)).floatValue();
            item.registerTime = ((Number) map.get("register_time", (Object) 0)).intValue();
            item.lastLoginTime = ((Number) map.get("last_login_time", (Object) 0)).intValue();
            item.bonusTitle = map.get("bonus_title", "");
            item.link = map.get("link", "");
            item.userId = map.get("user_id", "");
            item.deviceId = map.get("device_id", "");
            item.iconUrl = (String) map.get("icon", null);
            item.iconHash = (String) map.get("icon_hash", null);
            // The default pair may hold a null url and hash when the map has no creative_file.
            item.defaultImage = new MRGSPair<>((String) map.get("creative_file", null), (String) map.get("creative_file_hash", null));
            for (int width : IMAGE_WIDTHS) {
                String url = (String) map.get("creative_file_" + width, null);
                // Widths without a url are left out, so images may be empty and only the default
                // remains.
                if (MRGSStringUtils.isNotEmpty(url)) {
                    item.images.put(width, new MRGSPair<>(url, (String) map.get("creative_file_hash_" + width, null)));
                }
            }
            return item;
        } catch (ClassCastException e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public float getRating() {
        return rating;
    }

    public int getRegisterTime() {
        return registerTime;
    }

    public int getLastLoginTime() {
        return lastLoginTime;
    }

    public String getBonusTitle() {
        return bonusTitle;
    }

    public String getLink() {
        return link;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isCompleteLoaded() {
        return completeLoaded;
    }

    public void setCompleteLoaded(boolean completeLoaded) {
        this.completeLoaded = completeLoaded;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconHash() {
        return iconHash;
    }

    public Optional<File> getIconLocalPath(@NonNull IStorageManager storageManager) {
        if (MRGSStringUtils.isEmpty(iconUrl)) return Optional.empty();
        // Empty when the card has no icon url; otherwise the file "icon" in the card's directory.
        return Optional.of(new File(storageManager.getCampaignsDir(id), "icon"));
    }

    public Optional<File> getImageLocalPath(@NonNull IStorageManager storageManager) {
        // Always present, even when no image url exists, since the path is fixed per card.
        return Optional.of(new File(storageManager.getCampaignsDir(id), "image"));
    }

    /**
     * The widest image not wider than the screen's longer side (the 800 one at any size), else
     * the default image; the pair is url and md5.
     */
    public MRGSPair<String, String> getSuitableImageUrl(int width, int height) {
        // Example: a 1080x1920 screen gives side 1920. The scan takes 800, then 1200, then 1920,
        // and skips 2400, so the 1920 image wins. A 720x600 screen gives side 720 and keeps only
        // 800.
        int side = Math.max(width, height);
        MRGSPair<String, String> suitable = null;
        for (Map.Entry<Integer, MRGSPair<String, String>> entry : images.entrySet()) {
            // The first entry is taken unconditionally, so the narrowest available width is used
            // even when it is wider than the screen, e.g. only 2400 present gives 2400.
            if (suitable == null || entry.getKey() <= side) {
                suitable = entry.getValue();
            }
        }
        // The default pair is returned only when no width variant was present.
        return suitable != null ? suitable : defaultImage;
    }
}
