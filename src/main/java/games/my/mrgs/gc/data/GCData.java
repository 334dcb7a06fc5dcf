/*
 * An immutable holder built only by fromMRGSMap from the game center answer. It keeps the center's
 * id and its bonus icon url and hash, and it builds a fixed local path for that icon in the
 * storage manager's game center directory.
 */
package games.my.mrgs.gc.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

/**
 * The game center's own data from the server's answer: its id and the bonus icon that the cards'
 * bonus titles show in place of "[money_file]".
 */
@Deprecated
public class GCData {
    private final String id;
    private final String bonusIconUrl;
    private final String bonusIconHash;

    private GCData(String id, String bonusIconUrl, String bonusIconHash) {
        this.id = id;
        this.bonusIconUrl = bonusIconUrl;
        this.bonusIconHash = bonusIconHash;
    }

    /**
     * Returns null when the map has no id.
     */
    @Nullable
    public static GCData fromMRGSMap(@NonNull MRGSMap map) {
        // String.valueOf accepts a numeric id, e.g. 42 becomes "42"; a missing id leaves the empty
        // default and makes the method return null.
        String id = String.valueOf(map.get("id", (Object) ""));
        if (MRGSStringUtils.isEmpty(id)) return null;
        return new GCData(id, (String) map.get("bonus_icon", null), (String) map.get("bonus_icon_hash", null));
    }

    public String getId() {
        return id;
    }

    public String getBonusIconUrl() {
        return bonusIconUrl;
    }

    public String getBonusIconHash() {
        return bonusIconHash;
    }

    /**
     * Empty when the game center has no bonus icon.
     */
    public Optional<File> getBonusIconLocalPath(@NonNull IStorageManager storageManager) {
        if (MRGSStringUtils.isEmpty(bonusIconUrl)) return Optional.empty();
        // The file is named after the center id, e.g. id "7" gives bonus_icon_7; the path is built
        // whether or not the file exists.
        return Optional.of(new File(storageManager.getGCDir(), "bonus_icon_" + id));
    }
}
