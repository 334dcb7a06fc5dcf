/*
 * Persists a developer payload and the current user id per product id in one encoded file under
 * the pasteboard path. Every read and every put reloads that file into the payloads map.
 * putPayload adds or replaces one entry and writes the whole map back encoded, while getPayload
 * and retrieveUserFromPayload parse the stored entry and pick one field from it.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Optional;

import java.nio.charset.Charset;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class PayloadStorage {

    /**
     * Holds the map last read from disk; it starts empty and is replaced on each read or put
     * rather than trusted between calls.
     */
    private Optional<MRGSMap> payloads = Optional.empty();
    @NonNull
    private Optional<String> getDeveloperPayload(@Nullable String productId) {
        // The file is read on each call, since the other payload storage writes it too; a missing
        // or undecodable file becomes an empty map.
        final Optional<MRGSMap> optionalStorage = loadSkuDeveloperPayload();
        payloads = Optional.of(optionalStorage.orElse(new MRGSMap()));

        MRGSLog.d("MRGSBilling getDeveloperPayload " + payloads.get());
        // A null product id still reloads the file but yields an empty result.
        return productId != null ? Optional.ofNullable((String) payloads.get().get(productId)) : Optional.empty();
    }
    private String getPayloadPath() {
        return MRGSFileManager.getPastboardPath() + "developerPayload.dat";
    }
    private Optional<MRGSMap> loadSkuDeveloperPayload() {
        MRGSLog.function();
        final byte[] fileBytes = MRGSFileManager.readFile(getPayloadPath());
        if (fileBytes == null) {
            return Optional.empty();
        }
        // A failed decode is logged and gives an empty result; JSON that does not parse as a map
        // also ends up empty through ofNullable.
        final byte[] decodeBytes = MRGS.decode(fileBytes, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        if (decodeBytes == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return Optional.empty();
        }
        return Optional.ofNullable(MRGSJson.mapWithString(new String(decodeBytes, Charset.forName("utf-8"))));
    }

    private void saveSkuDeveloperPayloads() {
        // Writes nothing when no map is held, so an empty Optional never overwrites the file.
        if (payloads != null && payloads.isPresent()) {
            final MRGSMap mrgsMap = payloads.get();
            final byte[] encode = MRGS.encode(mrgsMap.asJsonString().getBytes(Charset.forName("utf-8")), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            MRGSFileManager.writeFile(encode, getPayloadPath());
        }
    }

    @NonNull
    public Optional<String> getPayload(@Nullable String productId) {
        MRGSLog.function();
        final Optional<String> optionalJsonStorage = getDeveloperPayload(productId);
        if (optionalJsonStorage.isPresent()) {
            final String jsonStorage = optionalJsonStorage.get();

            // The stored value is itself a JSON string; if it does not parse as a map, the raw
            // stored string is returned instead of the developerPayload field.
            final MRGSMap storageMap = MRGSJson.mapWithString(jsonStorage);
            if (storageMap != null) {
                MRGSLog.d("MRGSBilling getOriginalDeveloperPayload: " + storageMap.get("developerPayload"));
                return Optional.ofNullable((String) storageMap.get("developerPayload"));
            }
        } else {
            MRGSLog.d("MRGSBilling getOriginalDeveloperPayload no payload found for sku: " + productId);
        }
        return optionalJsonStorage;
    }

    /**
     * Each entry maps the product id to a JSON string, e.g. product gem_pack with payload abc for
     * user 42 stores {"userId":"42","developerPayload":"abc"}; a null payload or no current user
     * is stored as an empty string, and a later put for the same product replaces the earlier
     * entry.
     */
    public void putPayload(@Nullable String productId, @Nullable String developerPayload) {
        final MRGSUsers users = MRGSUsers.getInstance();
        Optional<String> currentUserId = users.getCurrentUserIdOptional();
        // A null product id returns before the file is read or written.
        if (productId == null) {
            MRGSLog.d("MRGSBilling putDeveloperPayload sku is null");
            return;
        }
        final MRGSMap data = new MRGSMap();
        data.setObject("userId", currentUserId.orElse(""));
        data.setObject("developerPayload", developerPayload != null ? developerPayload : "");

        final String payloadData = data.asJsonString();
        // Loads the current entries first so saving does not overwrite other products, or those
        // another storage wrote, with a single-entry map.
        final Optional<MRGSMap> optionalStorage = loadSkuDeveloperPayload();
        payloads = Optional.of(optionalStorage.orElse(new MRGSMap()));
        payloads.get().put(productId, payloadData);
        MRGSLog.d("MRGSBilling putDeveloperPayload: " + developerPayload + " for sku: " + productId);

        saveSkuDeveloperPayloads();
    }

    /**
     * Same lookup as getPayload but picks the userId field; when the entry is not a JSON map the
     * raw stored string comes back.
     */
    @NonNull
    public Optional<String> retrieveUserFromPayload(@Nullable String productId) {
        Optional<String> optionalString = getDeveloperPayload(productId);
        if (optionalString.isPresent()) {
            MRGSMap storageMap = MRGSJson.mapWithString(optionalString.get());
            if (storageMap != null) {
                optionalString = Optional.ofNullable((String) storageMap.get("userId"));
            }
        }
        return optionalString;
    }
}
