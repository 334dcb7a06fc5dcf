/*
 * Ties the Game Center data together. The constructor opens storage, restores saved credentials,
 * creates the campaign provider and subscribes to it, then publishes itself as the shared
 * instance. Data-arrival callbacks are passed to a content delegate, or remembered until a
 * delegate is set. The nested credentials class keeps user id, token and social JSON in memory and
 * saves them encrypted to cred.data in the storage manager's GC directory.
 */
package games.my.mrgs.gc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.RestrictTo;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gc.auth.IGCCredentials;
import games.my.mrgs.gc.data.GCCampaignsProvider;
import games.my.mrgs.gc.data.IDataProvider;
import games.my.mrgs.gc.data.ITestDataProvider;
import games.my.mrgs.gc.data.StorageManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

/**
 * Tracks the data and opens Game Center
 *
 * @hide
 */
@Deprecated
public final class MRGSGameCenter implements IDataProvider.IDataReceiver {

    /**
     * Set by the constructor. getInstance returns null before any instance exists and the most
     * recently built one afterwards.
     */
    private static volatile MRGSGameCenter self;

    GCCampaignsProvider dataProvider;
    private boolean hasNewContent;
    private MRGSGameCenterNewContentDelegate newContentDelegate;

    GameCenterCredentials credentials;

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public MRGSGameCenter(Context context, boolean debug) {
        StorageManager storage = new StorageManager(context);
        this.credentials = new GameCenterCredentials(storage);
        // The provider receives the same credentials object, so changes made through
        // getCredentials are visible to its requests.
        this.dataProvider = new GCCampaignsProvider(storage, credentials, debug);
        this.dataProvider.subscribe(this);
        self = this; // Init singleton here
    }

    /**
     * Opens Game Center window
     */
    public void open(Activity activity) {
        // Opens GCActivity from the caller's activity through the logging wrapper at the end of
        // this class.
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(
                activity,
                new Intent(activity, GCActivity.class)
        );
    }

    /**
     * Set new data delegate to this instance.
     *
     * @see MRGSGameCenterNewContentDelegate
     * @see #getDataProvider()
     * @see #getTestDataProvider()
     */
    public void setNewContentDelegate(MRGSGameCenterNewContentDelegate delegate) {
        this.newContentDelegate = delegate;
        // A pending notification is delivered immediately, exactly once. The delegate therefore
        // has to be non-null whenever one is pending.
        if (this.hasNewContent) {
            this.newContentDelegate.onNewGCContent();
            this.hasNewContent = false;
        }
    }

    /**
     * Data provider delegate
     */
    public interface MRGSGameCenterNewContentDelegate {
        /**
         * @see IDataProvider.IDataReceiver#onDataReceived(boolean)
         */
        void onNewGCContent();
    }

    /**
     * @see IDataProvider.IDataReceiver#onDataReceived(boolean)
     */
    @Override
    public void onDataReceived(boolean hasData) {
        // hasData false is ignored. Several arrivals before a delegate is set collapse into one
        // pending flag and one callback.
        if (hasData) {
            if (this.newContentDelegate != null) {
                this.newContentDelegate.onNewGCContent();
            } else {
                this.hasNewContent = true;
            }
        }
    }

    /**
     * Returns the shared instance of Game Center provider
     *
     * @return shared instance
     */
    public static MRGSGameCenter getInstance() {
        return self;
    }

    /**
     * Returns Data provider implementation
     *
     * @return data provider
     */
    public IDataProvider getDataProvider() {
        return this.dataProvider;
    }

    /**
     * Returns Test Data provider implementation
     *
     * @return test data provider
     */
    public ITestDataProvider getTestDataProvider() {
        // The same provider object implements both the data and test data interfaces.
        return this.dataProvider;
    }

    /**
     * @return current credentials for data requests
     */
    GameCenterCredentials getCredentials() {
        return credentials;
    }

    /**
     * MRGSGameCenter credentials for data requests
     */
    static class GameCenterCredentials implements IGCCredentials {

        private String userId;
        private String token;
        private String social;
        private final StorageManager storageManager;

        GameCenterCredentials(StorageManager storageManager) {
            this.storageManager = storageManager;
            this.restore();
        }

        public void setToken(String token) {
            this.token = token;
        }

        @Override
        public void setUserId(String userId) {
            this.userId = userId;
        }

        @Override
        public String getToken() {
            return this.token;
        }

        @Override
        public String getUserId() {
            return this.userId;
        }

        @Override
        public void setSocial(String socialJson) {
            this.social = socialJson;
        }

        @Override
        public String getSocial() {
            return this.social;
        }

        @Override
        public void save() {
            MRGSMap store = new MRGSMap();
            // Empty values are left out of the stored map. restore then reads any missing key back
            // as "".
            if (!MRGSStringUtils.isEmpty(this.userId)) {
                store.put("userId", this.userId);
            }
            if (!MRGSStringUtils.isEmpty(this.token)) {
                store.put("token", this.token);
            }
            if (!MRGSStringUtils.isEmpty(this.social)) {
                store.put("social", this.social);
            }
            // The map is serialised to JSON and encrypted with MRGS before it is written.
            String crypted = MRGS.encryptForMRGS(store.asJsonString());
            storageManager.writeStringToFile(crypted, this.getCredFile());
        }

        public void restore() {
            Optional<String> personData = storageManager.readStringFromFile(getCredFile());
            // A missing file or unparsable content leaves the fields as they were.
            if (personData.isPresent()) {
                String decrypted = MRGS.decryptFromMRGS(personData.get());
                MRGSMap map = MRGSJson.mapWithString(decrypted);
                if (map != null) {
                    this.userId = (String) map.get("userId", "");
                    this.token = (String) map.get("token", "");
                    this.social = (String) map.get("social", "");
                }
            }
        }

        public void reset() {
            this.token = null;
            this.userId = null;
            this.social = null;
            // Clears memory and deletes the file, so a later restore finds nothing. The delete
            // result is not checked.
            getCredFile().delete();
        }

        public boolean hasAny() {
            // Only user id or token count. A saved social value alone does not make this true.
            return !MRGSStringUtils.isEmpty(this.userId) || !MRGSStringUtils.isEmpty(this.token);
        }

        private File getCredFile() {
            return new File(storageManager.getGCDir(), "cred.data");
        }
    }
    /**
     * Writes a debug log line, then starts the activity. A null intent is skipped without starting
     * anything.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
