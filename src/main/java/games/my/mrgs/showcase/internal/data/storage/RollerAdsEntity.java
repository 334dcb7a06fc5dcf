/*
 * Converts one shown roller between its live RollerAds form and the JSON that ShowcaseStorage
 * keeps. Campaigns sit in a HashSet, so merging through addCampaigns keeps a single copy of each
 * id and recipient pair. The timestamp is set by the storage when it saves, and the storage uses
 * it to pick the oldest record to drop.
 */
package games.my.mrgs.showcase.internal.data.storage;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.RollerAds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Хранимый обьект с всеми показанными для ряда кампаний в рамках одного ролика
 *
 * Обьект хранит список ID кампаний, и временной отпечаток, для поиска устаревших записей
 *
 * Каждая запись хранит set из {@link CampaignEntity}
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RollerAdsEntity {

    /**
     * id показаного ролика
     */
    private final String id;
    /**
     * Список кампаний из ролика
     */
    private final Set<CampaignEntity> campaigns = new HashSet<>();
    /**
     * Время сохранения записи
     */
    private long timestamp = 0;

    /**
     * When built from a live roller, the timestamp stays 0 until setTimestamp is called.
     */
    private RollerAdsEntity(@NonNull RollerAds rollerAds) {
        id = rollerAds.getId();
        for (Campaign campaign : rollerAds.getCampaigns()) {
            campaigns.add(CampaignEntity.fromCampaign(campaign));
        }
    }

    private RollerAdsEntity(@NonNull JSONObject json) throws JSONException {
        id = json.getString("id");
        // A record without a timestamp reads as 0, which makes it the first candidate when the
        // storage trims the oldest roller.
        timestamp = json.optLong("timestamp", 0);
        JSONArray campaignJson = json.getJSONArray("campaigns");
        for (int i = 0; i < campaignJson.length(); i++) {
            try {
                CampaignEntity entity = CampaignEntity.fromJson(campaignJson.getJSONObject(i));
                campaigns.add(entity);
            } catch (JSONException exception) {
                MRGSLog.error("RollerAdsEntity.init(json) exception", exception);
            }
        }
    }

    @NonNull
    public static RollerAdsEntity fromRollerAds(@NonNull RollerAds rollerAds) {
        return new RollerAdsEntity(rollerAds);
    }

    @NonNull
    public static RollerAdsEntity fromJson(@NonNull JSONObject json) throws JSONException {
        return new RollerAdsEntity(json);
    }

    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Returns a new list, so callers cannot change the set through it; the order follows HashSet
     * iteration and is not stable.
     */
    @NonNull
    public List<CampaignEntity> getCampaigns() {
        return new ArrayList<>(campaigns);
    }

    public void addCampaigns(@NonNull List<CampaignEntity> campaigns) {
        this.campaigns.addAll(campaigns);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", id);
        json.put("timestamp", timestamp);

        JSONArray campaignsJson = new JSONArray();
        for (CampaignEntity campaign : campaigns) {
            campaignsJson.put(campaign.toJson());
        }
        json.put("campaigns", campaignsJson);

        return json;
    }

}
