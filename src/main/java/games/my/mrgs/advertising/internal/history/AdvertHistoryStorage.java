/*
 * Stores the advert history as one JSON array string under a single key in private
 * SharedPreferences, converting each item through its MRGSMap form.
 */
package games.my.mrgs.advertising.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class AdvertHistoryStorage implements HistoryStorage<List<AdvertHistoryItem>> {

    private static final String KEY = "showed_adverts";
    @NonNull
    private final Context context;

    public AdvertHistoryStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences pref() {
        return context.getSharedPreferences("piligrim.history", Context.MODE_PRIVATE);
    }

    @Override
    @NonNull
    public List<AdvertHistoryItem> read() {

        List<AdvertHistoryItem> items = new ArrayList<>();
        String viewedAdverts = pref().getString(KEY, "");
        // A missing or empty value yields an empty list, as does a null result from MRGSJson.
        if (MRGSStringUtils.isEmpty(viewedAdverts)) return items;

        MRGSList viewedItemsList = MRGSJson.listWithString(viewedAdverts);
        if (viewedItemsList != null) {
            for (Object map : viewedItemsList) {

                // Each array element is cast to a map; AdvertHistoryItem fills defaults for any
                // missing fields.
                items.add(AdvertHistoryItem.fromMRGSMap((MRGSMap) map));
            }
        }

        return items;
    }

    @Override
    public void write(@NonNull List<AdvertHistoryItem> data) {
        MRGSList list = new MRGSList(data.size());
        for (AdvertHistoryItem item : data) list.add(item.toMRGSMap());
        // Replaces the previous list entirely; apply updates the in-memory preferences at once and
        // writes to disk asynchronously.
        pref().edit().putString(KEY, MRGSJson.stringWithList(list)).apply();
    }
}
