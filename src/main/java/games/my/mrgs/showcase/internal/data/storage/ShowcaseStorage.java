/*
 * Keeps showcase advertising state in one private SharedPreferences file: the last roller loaded
 * from the server with its load time, and a history of shown rollers stored as a JSON array.
 * updateStorage should run before the other reads, since it stamps a storage version and migrates
 * old data. Shown rollers are merged by id and capped at twelve entries by dropping the one with
 * the lowest timestamp, and every history write replaces the whole array. All edits use apply, so
 * they are written asynchronously.
 */
package games.my.mrgs.showcase.internal.data.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Хранилище для ADVERT движка
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ShowcaseStorage {

    private static final String TAG = "ShowcaseStorage";
    private static final String MRGS_SHOWCASE_ADS_PREF = "mrgs.showcase.ads";
    /**
     * Storage schema version; 2 is the current layout, in which the shown history is a JSON array.
     */
    private static final String KEY_VERSION = "version";
    private static final String KEY_ROLLER_ADS = "roller_ads";
    private static final String KEY_ROLLER_ADS_SHOWN = "roller_ads_shown";
    private static final String KEY_TIMESTAMP = "timestamp";

    @NonNull
    private final Context context;


    public ShowcaseStorage(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Case examples: a fresh install has no version and no old keys, so fixStorageVersion leaves
     * it unset and the version is written as 2 with nothing to migrate. Data from before
     * versioning has old keys, so it is stamped 1 and then migrated to 2. A stored 2 does nothing.
     */
    public void updateStorage() {
        SharedPreferences prefs = getPrefs();

        fixStorageVersion(prefs);
        int currentVersion = prefs.getInt(KEY_VERSION, -1);
        if (currentVersion != -1) {
            if (currentVersion < 2) {
                onMigration(prefs, currentVersion);
            }
        } else {
            prefs.edit()
                    .putInt(KEY_VERSION, 2)
                    .apply();
        }
    }

    @VisibleForTesting
    void fixStorageVersion(@NonNull SharedPreferences preferences) {
        int version = preferences.getInt(KEY_VERSION, -1);

        // Версия уже указана, фиксить ничего не нужно
        if (version != -1) {
            return;
        }

        // Есть старые записи, из версии 1-ой
        if (preferences.contains(KEY_ROLLER_ADS) | preferences.contains(KEY_ROLLER_ADS_SHOWN) | preferences.contains(KEY_TIMESTAMP)) {
            preferences.edit()
                    .putInt(KEY_VERSION, 1)
                    .apply();
        }

        // В остальном фиксить нечего. В случае отсутствии версии примем за текущую.
    }

    /**
     * Данный метод служит для миграции данных между версиями.
     *
     * Например:
     * - из версии 1 -> в версию 2
     * - из версии 2 -> в версию 3
     * ...
     *
     * @param preferences {@link SharedPreferences}
     * @param previousVersion предыдущая версия
     */
    @VisibleForTesting
    void onMigration(@NonNull SharedPreferences preferences, int previousVersion) {
        // Any version below 2, including 0 or 1, takes the 1-to-2 step.
        if (previousVersion < 2) {
            migrationFrom1To2(preferences);
        }
    }

    @VisibleForTesting
    void migrationFrom1To2(@NonNull SharedPreferences preferences) {
        String oldJson = preferences.getString(KEY_ROLLER_ADS_SHOWN, null);
        String newJson = oldJson;
        // Version 1 stored a single roller object, which is wrapped into a one-element array, e.g.
        // {"id":"r1"} becomes [{"id":"r1"}]. Any other value is written back unchanged.
        if (MRGSStringUtils.isNotEmpty(oldJson) && oldJson.startsWith("{")) {
            newJson = "[" + oldJson + "]";
        }

        // The rewritten value and the new version go into one edit, so the version is never raised
        // without the data.
        preferences.edit()
                .putString(KEY_ROLLER_ADS_SHOWN, newJson)
                .putInt(KEY_VERSION, 2)
                .apply();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(MRGS_SHOWCASE_ADS_PREF, Context.MODE_PRIVATE);
    }

    // ------------- Последний загруженый rolerAds на клиент ----------------

    /**
     * Чтение последнего загруженого реклама с сервера
     *
     * @return {@link RollerAds} или {@code null}
     */
    @Nullable
    public RollerAds readLastLoadedRollerAds() {
        SharedPreferences prefs = getPrefs();
        String stringJson = prefs.getString(KEY_ROLLER_ADS, null);

        // Returns null when no roller has been saved yet; an unparsable value is logged and also
        // gives null rather than throwing.
        if (MRGSStringUtils.isEmpty(stringJson)) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(stringJson);
            return new RollerAds(json);
        } catch (Exception e) {
            MRGSLog.error(TAG + " readLastLoadedRollerAds failed to parse: " + stringJson, e);
        }

        return null;
    }

    /**
     * Сохранение последнего загруженного ролика
     * @param rollerAds roller
     */
    public void saveLastLoadedRollerAds(@NonNull RollerAds rollerAds) {
        JSONObject json = rollerAds.toJson();

        // The roller and its load time are stored together, so readTimestamp matches the roller
        // now stored.
        getPrefs().edit()
                .putString(KEY_ROLLER_ADS, json.toString())
                .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                .apply();
    }

    /**
     * Чтение таймстемпа когда был загружен ролик
     *
     * @return {@code 0} если время не указано
     */
    public long readTimestamp() {
        return getPrefs().getLong(KEY_TIMESTAMP, 0);
    }

    /**
     * Removes only the loaded roller and its time; the shown history and the version stay.
     */
    public void clearLastLoadedRollerAds() {
        getPrefs().edit()
                .remove(KEY_ROLLER_ADS)
                .remove(KEY_TIMESTAMP)
                .apply();
    }

    // ----------------------- Показанные rollerAds ----------------------------------------------

    /**
     * Получение ролика по его id
     * <p>
     * Этот метод отличается от {@link #readLastLoadedRollerAds()}.
     * Этот метод ищет в списке показанных роликов
     *
     * @param rollerId ид ролика
     * @return {@link RollerAds} отдельно созданный объект, или {@code null}, если не найден
     */
    @Nullable
    public RollerAds readShowedRollerAds(@NonNull String rollerId) {
        if (MRGSStringUtils.isEmpty(rollerId)) {
            return null;
        }

        SharedPreferences prefs = getPrefs();
        // A missing history reads as an empty array, which returns null below.
        String stringJson = prefs.getString(KEY_ROLLER_ADS_SHOWN, "[]");

        JSONArray json;
        try {
            json = new JSONArray(stringJson);
        } catch (JSONException e) {
            MRGSLog.error(TAG + " readShownRollerAds, failed read history", e);
            return null;
        }

        if (json.length() == 0) {
            return null;
        }

        JSONObject rollerJson = null;
        // The first element with a matching id wins; elements that are not objects or lack an id
        // are logged and skipped.
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject j = json.getJSONObject(i);
                String id = j.getString("id");
                if (id.equals(rollerId)) {
                    rollerJson = j;
                    break;
                }
            } catch (JSONException e) {
                MRGSLog.error(TAG + " readShownRollerAds, failed read roller", e);
            }
        }
        if (rollerJson == null) {
            return null;
        }

        RollerAdsEntity rollerAdsStorage = null;
        try {
            // Campaign elements that fail to parse are dropped inside the entity, so the returned
            // roller may hold fewer campaigns than were stored.
            rollerAdsStorage = RollerAdsEntity.fromJson(rollerJson);
        } catch (JSONException e) {
            MRGSLog.error(TAG + " readShownRollerAds, failed parse roller", e);
        }

        if (rollerAdsStorage != null) {
            return new RollerAds(rollerAdsStorage);
        }

        return null;
    }

    /**
     * Добавление показанного ролика в историю.
     * <p>
     * Если список больше 12, то самый старый ролио будет стёрт.
     * <p>
     * Если такой же ролика существует, то его список кампаний будет дополнен
     * @param rollerAds ролик
     */
    public void saveShowedRollerAds(@Nullable RollerAds rollerAds) {
        if (rollerAds == null || MRGSStringUtils.isEmpty(rollerAds.getId())) {
            return;
        }

        // Cap on stored rollers: with 12 already stored, adding a thirteenth distinct id first
        // drops the oldest.
        final int max_shown_rollers_count = 12;

        RollerAdsEntity shownRoller = RollerAdsEntity.fromRollerAds(rollerAds);
        // The whole stored history is loaded, changed in memory and then written back in full.
        List<RollerAdsEntity> showedRollerAds = readAllShowedRollers();

        // Добавлять только неповторяющиеся ролики
        RollerAdsEntity alreadyShownRoller = null;
        for (RollerAdsEntity roller : showedRollerAds) {
            if (shownRoller.getId().equals(roller.getId())) {
                alreadyShownRoller = roller;
                break;
            }
        }

        // A new id gets the current time and goes to the end of the list. A known id keeps its
        // position, gains any new campaigns through the set union, and gets its timestamp
        // refreshed, which moves it away from trimming.
        if (alreadyShownRoller == null) {
            if (showedRollerAds.size() >= max_shown_rollers_count) {
                removeOneOldestRoller(showedRollerAds);
            }
            shownRoller.setTimestamp(System.currentTimeMillis());
            showedRollerAds.add(shownRoller);
        } else {
            alreadyShownRoller.addCampaigns(shownRoller.getCampaigns());
            alreadyShownRoller.setTimestamp(System.currentTimeMillis());
        }


        JSONArray json = new JSONArray();
        for (RollerAdsEntity r : showedRollerAds) {
            try {
                // A roller that fails to serialise is logged and left out of the saved array.
                json.put(r.toJson());
            } catch (JSONException e) {
                MRGSLog.error(TAG + " saveShownRollerAds, failed read roller", e);
            }
        }

        SharedPreferences prefs = getPrefs();
        prefs.edit()
                .putString(KEY_ROLLER_ADS_SHOWN, json.toString())
                .apply();
    }

    @NonNull
    @VisibleForTesting
    List<RollerAdsEntity> readAllShowedRollers() {
        List<RollerAdsEntity> storages = new ArrayList<>();

        SharedPreferences prefs = getPrefs();
        String stringJson = prefs.getString(KEY_ROLLER_ADS_SHOWN, null);

        // Unlike readShowedRollerAds, a missing key here gives an empty list directly; an
        // unparsable history also gives an empty list.
        if (stringJson == null) {
            return storages;
        }

        JSONArray json = null;
        try {
            json = new JSONArray(stringJson);
        } catch (JSONException e) {
            MRGSLog.error(TAG + " readAllRollers, failed read roller", e);
        }
        if (json == null) {
            return storages;
        }

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject j = json.getJSONObject(i);
                RollerAdsEntity storage = RollerAdsEntity.fromJson(j);
                storages.add(storage);
            } catch (JSONException e) {
                MRGSLog.error(TAG + " readAllRollers, failed parse roller", e);
            }
        }

        return storages;
    }

    /**
     * The comparison is strict, so among equal timestamps the earliest in list order is removed;
     * e.g. timestamps [0, 500, 0] remove the first entry. Only one element is removed per call,
     * and an empty list is left as is.
     */
    @VisibleForTesting
    void removeOneOldestRoller(@NonNull List<RollerAdsEntity> rollerAdsStorages) {
        RollerAdsEntity oldestRoller = null;
        for (RollerAdsEntity roller : rollerAdsStorages) {
            if (oldestRoller == null || oldestRoller.getTimestamp() > roller.getTimestamp()) {
                oldestRoller = roller;
            }
        }
        if (oldestRoller != null) {
            rollerAdsStorages.remove(oldestRoller);
        }
    }

    /**
     * Clears every key in the file, including the version, so the next updateStorage treats it as
     * a fresh install.
     */
    public void reset() {
        getPrefs().edit()
                .clear()
                .apply();
    }

}
