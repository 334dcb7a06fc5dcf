/*
 * loadData puts a GCCheckCampaigns request on the transfer manager's sending buffer. The answer
 * arrives through proceedData and a failure through dataLoadingError. proceedData swaps in the new
 * cards and game center data, sets loaded, clears loading, and tells subscribers on the UI thread
 * whether any card arrived. The volatile loading and loaded flags hold back repeat requests. items
 * is always replaced whole, never changed in place, so a reader sees either the old list or the
 * new one.
 */
package games.my.mrgs.gc.data;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gc.auth.IGCCredentials;
import games.my.mrgs.gc.requests.GCCheckCampaigns;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Asks the server for the game center's cards (iuas_get_gamecenter, or iuas_test_gamecenter in test
 * mode) with the signed-in social account, keeps the answer and tells the subscribers on the UI
 * thread.
 */
@Deprecated
public class GCCampaignsProvider implements IDataProvider, ITestDataProvider {
    private final StorageManager storage;
    private final IGCCredentials credentials;
    private final boolean debug;

    /**
     * Copy-on-write, so notifying can iterate while subscribers are added or removed.
     */
    private final List<IDataReceiver> subscribers = new CopyOnWriteArrayList<>();
    private volatile List<GCDataItem> items = new ArrayList<>();
    private volatile Optional<GCData> data = Optional.empty();
    private volatile boolean loaded;
    private volatile boolean loading;

    public GCCampaignsProvider(@NonNull StorageManager storage, @NonNull IGCCredentials credentials, boolean debug) {
        this.storage = storage;
        this.credentials = credentials;
        this.debug = debug;
    }

    /**
     * Without force, data that is already loaded is kept and no request goes out.
     */
    @Override
    public void loadData(boolean force) {
        // Example: loaded and force false sends nothing. loaded and force true sends a new
        // request. While a request is pending even a forced call is ignored.
        if (loading || (loaded && !force)) return;
        loading = true;
        // Restored credentials hold "" for missing values; the request wants null for them.
        MRGSTransferManager.addToSendingBuffer(new GCCheckCampaigns.Builder()
                .sendNow(true)
                .testMode(debug)
                .setSocial(nullIfEmpty(credentials.getSocial()))
                .setUserId(nullIfEmpty(credentials.getUserId()))
                .setToken(nullIfEmpty(credentials.getToken()))
                .build());
    }

    @Override
    public void proceedData(MRGSMap params) {
        List<GCDataItem> received = new ArrayList<>();
        Object campaigns = params.get("campaigns");
        // A missing or non-list campaigns value leaves the list empty, and the provider still
        // counts as loaded.
        if (campaigns instanceof MRGSList) {
            for (Object campaign : (MRGSList) campaigns) {
                // Entries that are not maps, or that fromMRGSMap rejects, are skipped without
                // failing the rest.
                GCDataItem item = campaign instanceof MRGSMap ? GCDataItem.fromMRGSMap((MRGSMap) campaign) : null;
                if (item != null) received.add(item);
            }
        }
        items = received;
        // Empty when the answer has no id, even if cards arrived.
        data = Optional.ofNullable(GCData.fromMRGSMap(params));
        loaded = true;
        loading = false;
        MRGSLog.d("GCCampaignsProvider received " + received.size() + " campaigns");
        // hasData depends only on the cards, so an answer with game center data but no usable card
        // reports false.
        notifySubscribers(!received.isEmpty());
    }

    /**
     * Drops the kept cards and their cached files, so the next load asks the server again.
     */
    @Override
    public void invalidate() {
        // Deletes the cached directory of each card in the old list before the list is dropped.
        for (GCDataItem item : items) {
            MRGSFileManager.deleteDirectory(storage.getCampaignsDir(item.getId()));
        }
        items = new ArrayList<>();
        data = Optional.empty();
        loaded = false;
    }

    @Override
    public void dataLoadingError() {
        // loaded is not changed, so cards from an earlier answer stay available while subscribers
        // are told false.
        loading = false;
        notifySubscribers(false);
    }

    @Override
    public void subscribe(IDataReceiver subscriber) {
        // Null and duplicate subscribers are ignored, so each one is notified at most once per
        // answer.
        if (subscriber != null && !subscribers.contains(subscriber)) subscribers.add(subscriber);
    }

    @Override
    public void unsubscribe(IDataReceiver subscriber) {
        subscribers.remove(subscriber);
    }

    @Override
    public List<GCDataItem> getDataItems() {
        // Returns a copy, so callers cannot change the provider's list.
        return new ArrayList<>(items);
    }

    @Override
    public Optional<GCData> getData() {
        return data;
    }

    private void notifySubscribers(final boolean hasData) {
        MRGSThreadUtil.invokeInUiThread(() -> {
            for (IDataReceiver subscriber : subscribers) {
                subscriber.onDataReceived(hasData);
            }
        });
    }

    private static String nullIfEmpty(String value) {
        return MRGSStringUtils.isEmpty(value) ? null : value;
    }
}
