/*
 * Keeps purchase records in a concurrent map keyed by transaction id and mirrors it to an encoded
 * JSON file, with a stored version number deciding whether an old file must be dropped first.
 * saveTransaction adds a record and rewrites the whole file; the lookups load the file lazily when
 * they find the map empty, running migrateStorage before reading. A record counts as valid until
 * its ValidationResultV2 expiry time, measured by the injected clock, or for six days after its
 * timestamp when either time is missing.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class TransactionStorage {

    /**
     * In-memory copy of the file; it is filled lazily and only grows, since nothing here removes
     * entries.
     */
    @NonNull
    private final Map<String, PurchaseRecord> transactions;
    /**
     * Supplies the current time compared with a record's expiry time; a value of zero or less
     * switches isStillValid to the timestamp rule.
     */
    @NonNull
    private final Provider<Long> nowProvider;
    private static final String VERSION_KEY = "billing.transaction_storage_version";
    /**
     * Six days, 518400 seconds, the fallback lifetime of a record.
     */
    private static final long EXPIRY_SECONDS = TimeUnit.DAYS.toSeconds(6);
    private static final int[] SCRAMBLE_KEY = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0
    };

    private static final Version CURRENT_VERSION = Version.V2;

    public TransactionStorage(@NonNull final Provider<Long> nowProvider) {
        this.transactions = new ConcurrentHashMap<>();
        this.nowProvider = nowProvider;
    }

    @NonNull
    private Version readVersion() {
        // The stored number maps to an enum by position, so 1 gives V1 and 2 gives V2; 0, 3 or any
        // other out-of-range value throws inside the try and falls back to V1, as does a missing
        // key through the default.
        final int verNumber = MRGS.getUserDefaults(VERSION_KEY, Version.V1.ver);
        try {
            return Version.values()[verNumber - 1];
        } catch (Exception e) {
            return Version.V1;
        }
    }

    @VisibleForTesting
    void loadTransactions() {
        // Migration runs first so a file in the V1 format is deleted rather than parsed; entries
        // read from the file replace in-memory entries with the same id.
        migrateStorage(CURRENT_VERSION);
        transactions.putAll(readTransactionsFromFile());
    }

    @VisibleForTesting
    @NonNull
    List<PurchaseRecord> getTransactionList() {
        return new ArrayList<>(transactions.values());
    }

    /**
     * Records with an empty transaction id are dropped silently; otherwise the whole map, not just
     * the new record, is rewritten to the file.
     */
    public synchronized void saveTransaction(@NonNull final PurchaseRecord transaction) {
        if (MRGSStringUtils.isNotEmpty(transaction.getTransactionId())) {
            transactions.put(transaction.getTransactionId(), transaction);
            saveTransactions(transactions);
        }
    }

    public synchronized boolean hasValidTransaction(final String sku, final String token) {
        if (MRGSStringUtils.isEmpty(sku) || MRGSStringUtils.isEmpty(token)) {
            return false;
        }

        // The file is read only while the map is empty, so once any record is in memory later
        // changes to the file are not picked up.
        if (transactions.isEmpty()) {
            loadTransactions();
        }
        // The entry is looked up with sku as the key and must carry the user id given as token.
        PurchaseRecord transaction = transactions.get(sku);

        return transaction != null &&
                transaction.getUserId().equals(token) &&
                isStillValid(transaction);
    }

    @Nullable
    public synchronized PurchaseRecord findValidTransaction(final String sku, final String token) {
        if (MRGSStringUtils.isEmpty(sku) || MRGSStringUtils.isEmpty(token)) {
            return null;
        }

        if (transactions.isEmpty()) {
            loadTransactions();
        }
        PurchaseRecord transaction = transactions.get(sku);

        if (transaction != null &&
                transaction.getUserId().equals(token) &&
                isStillValid(transaction)) {
            return transaction;
        }
        return null;
    }

    private boolean isStillValid(@NonNull final PurchaseRecord transaction) {
        final long now = nowProvider.get();
        // Example: with now 1500, an expiry of 2000 is valid and an expiry of 1500 is not, since
        // the comparison is strict; with now 0, a record whose timestamp is 100000 less than
        // MRGS.timeUnix() is still valid because that is under 518400.
        long expireTime = new ValidationResultV2(transaction).getExpiryTime();
        if (now <= 0 || expireTime <= 0) {
            return MRGS.timeUnix() - transaction.getTimestamp() < EXPIRY_SECONDS;
        }
        return expireTime > now;
    }

    @VisibleForTesting
    @NonNull
    public Map<String, PurchaseRecord> readTransactionsFromFile() {
        final Map<String, PurchaseRecord> transactions = new HashMap<>();
        final String path = getStoragePath();
        final byte[] fileBytes = MRGSFileManager.readFile(path);
        // A missing file, an undecodable file or a top-level JSON error each give an empty map; a
        // bad element skips only that record, and a later record with the same transaction id
        // replaces an earlier one.
        if (fileBytes == null) {
            return transactions;
        }

        final byte[] decodedBytes = MRGS.decode(fileBytes, decodeStorageKey().getBytes());
        if (decodedBytes == null) {
            MRGSLog.d("MRGSBilling couldn't decode transactions");
            return transactions;
        }

        final String decodedJsonString = new String(decodedBytes, Charset.forName("utf-8"));
        try {
            final JSONArray jArray = new JSONArray(decodedJsonString);
            for (int i = 0, len = jArray.length(); i < len; ++i) {
                try {
                    final JSONObject jObject = jArray.getJSONObject(i);
                    final PurchaseRecord transaction = new PurchaseRecord(jObject);
                    transactions.put(transaction.getTransactionId(), transaction);
                } catch (Exception e) {
                    MRGSLog.error("MRGSBilling couldn't parse transaction, cause: " + e);
                }
            }
        } catch (JSONException e) {
            MRGSLog.error("MRGSBilling couldn't read transactions, cause: " + e);
        }

        return transactions;
    }

    @VisibleForTesting
    public void saveTransactions(@NonNull Map<String, PurchaseRecord> transactions) {
        // An empty map writes nothing, so the file keeps its previous contents; records whose
        // toJson throws are left out while the rest are still written.
        if (!transactions.isEmpty()) {
            final JSONArray jsonArray = new JSONArray();
            final Collection<PurchaseRecord> purchaseRecords = transactions.values();
            for (PurchaseRecord transaction : purchaseRecords) {
                try {
                    final JSONObject t = transaction.toJson();
                    jsonArray.put(t);
                } catch (JSONException e) {
                    MRGSLog.error("MRGSBilling couldn't save transaction, cause: " + e);
                }
            }

            final String jsonString = jsonArray.toString();
            final byte[] encodedJsonBytes = MRGS.encode(jsonString.getBytes(Charset.forName("utf-8")), decodeStorageKey().getBytes());
            MRGSFileManager.writeFile(encodedJsonBytes, getStoragePath());
        }
    }

    @NonNull
    private String getStoragePath() {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }

    @NonNull
    private String decodeStorageKey() {
        // Builds one character per SCRAMBLE_KEY entry by XOR with its index plus 39; the same key
        // encodes in saveTransactions and decodes in readTransactionsFromFile, so changing the
        // table or the offset makes existing files unreadable.
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < TransactionStorage.SCRAMBLE_KEY.length; i++) {
            key.append((char) (TransactionStorage.SCRAMBLE_KEY[i] ^ (i + 39)));
        }
        return key.toString();
    }

    @VisibleForTesting
    void migrateStorage(@NonNull Version newVersion) {
        final Version currentVersion = readVersion();
        // With no file there is nothing to migrate, and the else branch only raises the stored
        // version, never lowers it.
        if (currentVersion != newVersion && MRGSFileManager.existFile(getStoragePath())) {
            final String migrationMessage = "start migration from " + currentVersion.ver + " to " + newVersion.ver;
            MRGSLog.d("MRGSBilling - transaction storage: " + migrationMessage);
            if (currentVersion == Version.V1) {
                // no need to migrate - just remove older version file
                MRGSLog.d("MRGSBilling - transaction storage: migrate from v1 to v2");
                // The version is recorded as V2 only after the delete succeeds, so a failed delete
                // leaves V1 stored and the next load tries again.
                if (MRGSFileManager.deleteFileSilently(new File(getStoragePath()))) {
                    MRGSLog.d("MRGSBilling - transaction storage: migration completed");
                    MRGS.setUserDefaults(VERSION_KEY, Version.V2.ver);
                }
            } else {
                // no migration stages yet
                MRGSLog.d("MRGSBilling - transaction storage: migration completed");
                MRGS.setUserDefaults(VERSION_KEY, newVersion.ver);
            }
        } else {
            MRGSLog.d("MRGSBilling - transaction storage is up-to-date");
            if (currentVersion.ver < newVersion.ver) {
                MRGS.setUserDefaults(VERSION_KEY, newVersion.ver);
            }
        }
    }

    /**
     * Storage format versions; ver is the number kept in user defaults and is one more than the
     * constant's position, which readVersion relies on.
     */
    enum Version {
        V1(1),
        V2(2);

        final int ver;

        Version(int ver) {
            this.ver = ver;
        }
    }
}
