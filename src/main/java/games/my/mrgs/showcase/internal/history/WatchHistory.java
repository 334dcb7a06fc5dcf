/*
 * Wraps a non-empty list of history items and reshapes it into a map with separate campaigns and
 * rollers lists. from returns null for an empty list, so callers must handle the case of no
 * history.
 */
package games.my.mrgs.showcase.internal.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class WatchHistory {

    private List<HistoryItem> items;

    @Nullable
    public static WatchHistory from(@NonNull List<HistoryItem> items) {
        if (items.isEmpty()) {
            return null;
        }
        return new WatchHistory(items);
    }

    private WatchHistory(@NonNull List<HistoryItem> items) {
        // The given list is stored without copying, so later changes to it show up in toMRGSMap.
        this.items = items;
    }

    @NonNull
    public MRGSMap toMRGSMap() {
        List<Map> campaigns = new ArrayList<>();
        List<Map> rollers = new ArrayList<>();
        for (HistoryItem item : items) {
            Map map = new MRGSMap();
            // Non-roller items keep campaign_id and a lowercase type, e.g. STATIC becomes
            // "static". Rollers use roller_id and carry no type, since the list they sit in
            // already marks them.
            if (item.campaignType != HistoryItem.CampaignType.ROLLER) {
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
        result.put("campaigns", campaigns);
        result.put("rollers", rollers);
        return result;
    }

}
