/*
 * Keeps a process-wide record of the campaigns and rollers shown during the last week and persists
 * it through a HistoryStorage. Construction loads the stored items, splits them into roller and
 * non-roller maps keyed by id, and then drops expired ones. saveCampaign stamps an entry with the
 * current time and rewrites the whole pruned list. getShowedAdverts prunes the maps and returns
 * them combined. One time supplier drives both stamping and expiry, and the public methods
 * synchronize on the instance.
 */
package games.my.mrgs.advertising.internal.history;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.utils.optional.Supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertHistoryManager {

    private static AdvertHistoryManager instance = null;

    /**
     * Keyed by campaign id, so each id keeps only its latest view; rollers enter only from storage
     * because saveCampaign never produces the ROLLER type.
     */
    private final Map<String, AdvertHistoryItem> showedRollers = new HashMap<>();
    private final Map<String, AdvertHistoryItem> showedCampaigns = new HashMap<>();
    @NonNull
    private final HistoryStorage<List<AdvertHistoryItem>> storage;
    @NonNull
    private final Supplier<Integer> currentTimeProvider;

    AdvertHistoryManager(@NonNull HistoryStorage<List<AdvertHistoryItem>> storage,
                         @NonNull Supplier<Integer> currentTimeProvider) {
        this.storage = storage;
        this.currentTimeProvider = currentTimeProvider;

        restore();
        removeOutdatedHistoryItems();
    }

    private static AdvertHistoryManager create() {

        AdvertHistoryStorage storage = new AdvertHistoryStorage(MRGService.getAppContext());
        CurrentTimeProvider provider = new CurrentTimeProvider();
        return new AdvertHistoryManager(storage, provider);
    }

    /**
     * Double-checked creation under the class lock lets concurrent first callers share one
     * manager; creation uses MRGService's app context.
     */
    public static AdvertHistoryManager getInstance() {

        @SuppressWarnings("LocalVariableHidesMemberVariable")
        AdvertHistoryManager instance = AdvertHistoryManager.instance;
        if (instance == null) {
            synchronized (AdvertHistoryManager.class) {
                instance = AdvertHistoryManager.instance;
                if (instance == null) {
                    AdvertHistoryManager.instance = instance = create();
                }
            }
        }

        return instance;
    }

    private void restore() {

        for (AdvertHistoryItem item : storage.read()) {

            if (item.campaignType != AdvertHistoryItem.CampaignType.ROLLER) {

                showedCampaigns.put(item.campaignId, item);
            } else {

                showedRollers.put(item.campaignId, item);
            }
        }
    }

    private void removeOutdatedHistoryItems() {

        long nowTime = currentTimeProvider.get();
        long weekInSeconds = 60 * 60 * 24 * 7;

        // Iterates a copy because entries are removed from the map inside the loop. An item viewed
        // at 1000 expires once the current time reaches 605800, one week of 604800 seconds later.
        for (AdvertHistoryItem item : new ArrayList<>(showedRollers.values())) {

            if (item.viewTimeSeconds + weekInSeconds <= nowTime) {

                showedRollers.remove(item.campaignId);
            }
        }

        for (AdvertHistoryItem item : new ArrayList<>(showedCampaigns.values())) {

            if (item.viewTimeSeconds + weekInSeconds <= nowTime) {

                showedCampaigns.remove(item.campaignId);
            }
        }
    }

    @NonNull
    public synchronized List<AdvertHistoryItem> getShowedAdverts() {

        removeOutdatedHistoryItems();

        List<AdvertHistoryItem> list = new ArrayList<>(showedCampaigns.values());
        list.addAll(showedRollers.values());

        return list;
    }

    public synchronized void saveCampaign(@NonNull MRGSAdvertisingCampaign campaign) {

        // Any content type other than STATIC is recorded as VIDEO.
        AdvertHistoryItem.CampaignType campaignType = campaign.getType() == MRGSAdvertisingCampaign.ContentType.STATIC ?
                AdvertHistoryItem.CampaignType.STATIC :
                AdvertHistoryItem.CampaignType.VIDEO;

        saveCampaign(campaign.getId(), campaignType);
    }

    private void saveCampaign(@NonNull String campaignId,
                              @NonNull AdvertHistoryItem.CampaignType campaignType) {

        AdvertHistoryItem item = AdvertHistoryItem.create(campaignId, campaignType, currentTimeProvider.get());

        showedCampaigns.remove(campaignId);
        showedCampaigns.put(campaignId, item);

        // Rewrites storage with the full pruned list, non-roller items first, so stored rollers
        // are kept and expired entries leave disk on the next save.
        storage.write(getShowedAdverts());
    }
}
