/*
 * Keeps a process-wide record of which static campaigns and rollers were viewed and when, backed
 * by a Storage of HistoryItem lists. On construction it loads the stored items into two maps keyed
 * by id, one for rollers and one for everything else, then drops entries that are a week old or
 * more. Each save replaces the entry for its id with the current time, prunes again and writes the
 * full combined list, so each write holds only unexpired items.
 */
package games.my.mrgs.showcase.internal.history;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.utils.optional.Supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HistoryManager {

    private static HistoryManager instance;

    /**
     * Rollers and campaigns are kept apart, so the same id can be recorded once as each kind.
     */
    private Map<String, HistoryItem> showedRollers = new HashMap<>();
    private Map<String, HistoryItem> showedCampaigns = new HashMap<>();
    @NonNull
    private Storage<List<HistoryItem>> storage;
    @NonNull
    private Supplier<Integer> currentTimeProvider;

    /**
     * Package-private; getInstance builds the real storage and clock, and other callers in the
     * package can pass their own. Items are restored before pruning so that expired stored records
     * are removed at start.
     */
    HistoryManager(@NonNull Storage<List<HistoryItem>> storage, @NonNull Supplier<Integer> currentTimeProvider) {
        this.storage = storage;
        this.currentTimeProvider = currentTimeProvider;
        restore();
        removeOutdatedHistoryItems();
    }

    private static HistoryManager create() {
        Context context = MRGService.getAppContext();
        HistoryStorage historyStorage = new HistoryStorage(context);
        CurrentTimeProvider currentTimeProvider = new CurrentTimeProvider();
        return new HistoryManager(historyStorage, currentTimeProvider);
    }

    /**
     * Creates the shared instance lazily under a class lock with a second null check, so callers
     * that race on first use and reach the lock build it once.
     */
    public static HistoryManager getInstance() {
        if (instance == null) {
            synchronized (HistoryManager.class) {
                if (instance == null) {
                    instance = create();
                }
            }
        }
        return instance;
    }

    private void restore() {
        List<HistoryItem> restored = storage.read();
        for (HistoryItem item : restored) {
            if (item.campaignType != HistoryItem.CampaignType.ROLLER) {
                showedCampaigns.put(item.campaignId, item);
            } else {
                showedRollers.put(item.campaignId, item);
            }
        }
    }

    private void removeOutdatedHistoryItems() {
        // An item expires when its view time plus 604800 seconds is at or before now, e.g. an item
        // viewed at 1000 is removed once the clock reads 605800.
        final long oneWeekSeconds = 60L * 60 * 24 * 7;
        final long currentTimeSeconds = currentTimeProvider.get();

        {
            // The values are copied first because removing from the map while iterating its own
            // values view would fail.
            List<HistoryItem> values = new ArrayList<>(showedRollers.values());
            for (HistoryItem item : values) {
                if ((item.viewTimeSeconds + oneWeekSeconds) <= currentTimeSeconds) {
                    showedRollers.remove(item.campaignId);
                }
            }
        }

        {
            List<HistoryItem> values = new ArrayList<>(showedCampaigns.values());
            for (HistoryItem item : values) {
                if ((item.viewTimeSeconds + oneWeekSeconds) <= currentTimeSeconds) {
                    showedCampaigns.remove(item.campaignId);
                }
            }
        }
    }

    @NonNull
    public List<HistoryItem> getShowedAdverts() {
        removeOutdatedHistoryItems();
        List<HistoryItem> result = new ArrayList<>(showedCampaigns.values());
        result.addAll(showedRollers.values());
        return result;
    }

    public synchronized void saveRoller(@NonNull String rollerId) {
        HistoryItem roller = HistoryItem.create(rollerId, HistoryItem.CampaignType.ROLLER, currentTimeProvider.get());
        showedRollers.remove(rollerId);
        showedRollers.put(rollerId, roller);
        List<HistoryItem> items = getShowedAdverts();
        storage.write(items);
    }

    public synchronized void saveCampaign(@NonNull Campaign campaign) {
        saveCampaign(campaign.getId());
    }

    private void saveCampaign(@NonNull String campaignId) {
        HistoryItem historyItem = HistoryItem.create(campaignId, HistoryItem.CampaignType.STATIC, currentTimeProvider.get());
        showedCampaigns.remove(campaignId);
        showedCampaigns.put(campaignId, historyItem);
        storage.write(getShowedAdverts());
    }

}
