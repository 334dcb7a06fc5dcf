/*
 * Persists the view history as one JSON list string under "showed_adverts" in a private
 * preferences file, using MRGSJson to convert between the string and lists of MRGSMap. Each write
 * replaces the whole stored list.
 */
package games.my.mrgs.showcase.internal.history;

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
class HistoryStorage implements Storage<List<HistoryItem>> {

    @NonNull
    private final Context context;

    public HistoryStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences pref() {
        return context.getSharedPreferences("mrgs.showcase.history", Context.MODE_PRIVATE);
    }

    @Override
    @NonNull
    public List<HistoryItem> read() {
        List<HistoryItem> showedAdverts = new ArrayList<>();
        SharedPreferences pref = pref();
        String json = pref.getString("showed_adverts", "");
        // No stored history gives an empty list, and so does a string that MRGSJson cannot turn
        // into a list.
        if (MRGSStringUtils.isEmpty(json)) {
            return showedAdverts;
        }

        MRGSList list = MRGSJson.listWithString(json);
        if (list != null) {
            for (Object map : list) {
                // Each element is expected to be an MRGSMap; the cast throws otherwise.
                showedAdverts.add(HistoryItem.fromMRGSMap((MRGSMap) map));
            }
        }
        return showedAdverts;
    }

    @Override
    public void write(@NonNull List<HistoryItem> items) {
        MRGSList list = new MRGSList(items.size());
        for (HistoryItem item : items) {
            list.add(item.toMRGSMap());
        }

        String json = MRGSJson.stringWithList(list);
        SharedPreferences.Editor edit = pref().edit();
        // apply writes asynchronously, so a read right after it sees the new value in memory while
        // the disk write may not be finished.
        edit.putString("showed_adverts", json).apply();
    }

}
