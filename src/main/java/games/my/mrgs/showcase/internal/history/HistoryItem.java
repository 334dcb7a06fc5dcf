/*
 * Holds one view record: a campaign or roller id, its kind, and the view time in seconds. It
 * converts to and from an MRGSMap for storage, using campaign_id, campaign_type as the enum name,
 * and view_time.
 */
package games.my.mrgs.showcase.internal.history;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HistoryItem {

    @NonNull
    final String campaignId;
    @NonNull
    final CampaignType campaignType;
    final int viewTimeSeconds;

    private HistoryItem(@NonNull String campaignId, @NonNull CampaignType campaignType, int viewTimeSeconds) {
        this.campaignId = campaignId;
        this.campaignType = campaignType;
        this.viewTimeSeconds = viewTimeSeconds;
    }

    public static HistoryItem create(@NonNull String campaignId, @NonNull CampaignType campaignType, int viewTimeSeconds) {
        return new HistoryItem(campaignId, campaignType, viewTimeSeconds);
    }

    @NonNull
    public static HistoryItem fromMRGSMap(@NonNull MRGSMap map) {
        // Missing fields fall back to defaults: id "-1" and view time 0. Any type name that does
        // not exactly match an enum constant, including an empty one, becomes STATIC.
        String campaignId = (String) map.get("campaign_id", "-1");
        int viewTimeSeconds = (int) map.get("view_time", 0);
        CampaignType campaignType = CampaignType.STATIC;
        String storedType = (String) map.get("campaign_type", "");
        for (CampaignType c : CampaignType.values()) {
            if (c.name().equals(storedType)) {
                campaignType = c;
                break;
            }
        }
        return HistoryItem.create(campaignId, campaignType, viewTimeSeconds);
    }

    @NonNull
    public MRGSMap toMRGSMap() {
        MRGSMap map = new MRGSMap();
        map.put("campaign_id", campaignId);
        map.put("campaign_type", campaignType.name());
        map.put("view_time", viewTimeSeconds);
        return map;
    }

    /**
     * Constant names are what gets persisted, so renaming one would make old records read back as
     * STATIC.
     */
    @Keep
    public enum CampaignType {
        STATIC, ROLLER
    }

}
