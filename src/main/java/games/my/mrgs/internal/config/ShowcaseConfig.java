/*
 * Holds two showcase settings read once from a JSON object: a header-hiding flag and an image URL.
 * The package-level from factory is the only way to build one, and both values are fixed after
 * construction.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import org.json.JSONObject;

/**
 * Showcase settings
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShowcaseConfig {

    private final boolean hideHeader;
    private final String imgUrl;

    private ShowcaseConfig(@NonNull JSONObject json) {
        // Only the integer 1 hides the header, so a missing key, 0 or 2 all give false.
        this.hideHeader = json.optInt("hideHeader", 0) == 1;
        this.imgUrl = json.optString("imageUrl");
    }

    @NonNull
    static ShowcaseConfig from(@NonNull JSONObject json) {
        return new ShowcaseConfig(json);
    }

    /**
     * Get hide header value
     * @return hide header
     */
    public boolean shouldHideHeader() {
        return hideHeader;
    }

    /**
     * Get showcase image url
     * @return showcase image url
     */
    @Nullable
    public String getImgUrl() {
        return imgUrl;
    }

    @NonNull
    @Override
    public String toString() {
        return "ShowcaseConfig{" +
                "hideHeader=" + hideHeader +
                " imgUrl=" + imgUrl +
                "}";
    }
}
