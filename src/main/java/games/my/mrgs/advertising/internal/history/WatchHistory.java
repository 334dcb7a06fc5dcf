/*
 * Turns a list of history items into a map holding separate campaign and roller lists, in a shape
 * that differs from the storage format.
 */
package games.my.mrgs.advertising.internal.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class WatchHistory {

    private static final String KEY_CAMPAIGNS = "campaigns";
    private static final String KEY_ROLLERS = "rollers";

    @Nullable
    public static WatchHistory from(@NonNull List<AdvertHistoryItem> items) {
        // An empty list gives null, so callers can leave the history out entirely.
        return items.isEmpty() ? null : new WatchHistory(items);
    }

    private List<AdvertHistoryItem> items;

    private WatchHistory(@NonNull List<AdvertHistoryItem> items) {
        this.items = items;
    }

    @NonNull
    public MRGSMap toMRGSMap() {
        List<MRGSMap> campaigns = new ArrayList<>();
        List<MRGSMap> rollers = new ArrayList<>();

        for (AdvertHistoryItem item : items) {
            MRGSMap map = new MRGSMap();
            // Campaigns carry a lowercased type such as "video" alongside id and time; rollers use
            // a roller_id key and no type.
            if (item.campaignType != AdvertHistoryItem.CampaignType.ROLLER) {
                map.put("campaign_id", item.campaignId);
                map.put("campaign_type", item.campaignType.name().toLowerCase());
                map.put("view_time", item.viewTimeSeconds);
                campaigns.add(map);
            } else {
                map.put("roller_id", item.campaignId);
                map.put("view_time", item.viewTimeSeconds);
                rollers.add(map);
            }
        }

        MRGSMap result = new MRGSMap();
        // Both keys are always present, even when one list is empty.
        result.put(KEY_CAMPAIGNS, campaigns);
        result.put(KEY_ROLLERS, rollers);
        return result;
    }
}
