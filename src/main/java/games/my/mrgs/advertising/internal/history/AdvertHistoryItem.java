/*
 * Immutable record of one viewed campaign, holding its id, kind and view time, which converts
 * itself to and from an MRGSMap for storage.
 */
package games.my.mrgs.advertising.internal.history;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertHistoryItem {

    @NonNull
    final String campaignId;
    @NonNull
    final CampaignType campaignType;
    final int viewTimeSeconds;

    private AdvertHistoryItem(@NonNull String campaignId,
                              @NonNull CampaignType campaignType,
                              int viewTimeSeconds) {
        this.campaignId = campaignId;
        this.campaignType = campaignType;
        this.viewTimeSeconds = viewTimeSeconds;
    }

    public static AdvertHistoryItem create(@NonNull String campaignId,
                                           @NonNull CampaignType campaignType,
                                           int viewTimeSeconds) {
        return new AdvertHistoryItem(campaignId, campaignType, viewTimeSeconds);
    }

    @NonNull
    public static AdvertHistoryItem fromMRGSMap(@NonNull MRGSMap map) {
        // Missing keys fall back to id "-1" and view time 0; a view time of 0 lies more than a
        // week back, so AdvertHistoryManager drops such items once the clock passes 604800.
        String campaignId = (String) map.get("campaign_id", "-1");
        int viewTime = (int) map.get("view_time", 0);
        // The type string must equal an enum name exactly, as toMRGSMap writes it; an unknown or
        // missing value, including the lowercase form WatchHistory produces, stays STATIC.
        CampaignType campaignType = CampaignType.STATIC;
        String campaignTypeString = (String) map.get("campaign_type", "");
        for (CampaignType type : CampaignType.values()) {
            if (type.name().equals(campaignTypeString)) {
                campaignType = type;
                break;
            }
        }

        return create(campaignId, campaignType, viewTime);
    }

    @NonNull
    public MRGSMap toMRGSMap() {
        MRGSMap map = new MRGSMap();
        map.put("campaign_id", campaignId);
        map.put("campaign_type", campaignType.name());
        map.put("view_time", viewTimeSeconds);
        return map;
    }

    @Keep
    public enum CampaignType {
        STATIC,
        ROLLER,
        VIDEO
    }
}
