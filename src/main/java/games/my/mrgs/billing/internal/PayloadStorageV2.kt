/*
 * Keeps per-product purchase details (user id, developer payload, promo code) in one encrypted
 * JSON file keyed by product id. Each synchronized accessor first reloads the whole file into the
 * shared payloads map and then reads or edits that map. Writers then serialize the whole map back,
 * so the file is always rewritten in full. In the file, an outer JSON object maps each product id
 * to the string form of that record's JSON. Any failure while reading yields an empty map and a
 * log line, never an exception.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.utils.MRGSFileManager
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

@RestrictTo(RestrictTo.Scope.LIBRARY)
class PayloadStorageV2 {
    /**
     * The concurrent copy lets savePayloads iterate while the synchronized accessors are the only
     * writers.
     */
    private val payloads = ConcurrentHashMap<String, PayloadRecord>()

    /**
     * Reads the file again before each use, since PayloadStorage writes the same file.
     */
    private fun reload(): Map<String, PayloadRecord> {
        // Clearing before putAll drops products that the other writer has removed from the file
        // since the last read.
        payloads.clear()
        payloads.putAll(loadPayloads())
        return payloads
    }

    /**
     * Recomputed on every access from the pasteboard directory, so reads and writes always target
     * the same file name.
     */
    private val filePath: String
        get() = MRGSFileManager.getPastboardPath() + "developerPayload.dat"

    @VisibleForTesting
    fun loadPayloads(): Map<String, PayloadRecord> {
        val encryptedData = MRGSFileManager.readFile(filePath)
        // A missing or empty file means no payloads are stored yet, which is not an error.
        if (encryptedData == null || encryptedData.isEmpty()) {
            return emptyMap()
        }

        // This key is derived the same way as in savePayloads, and the two must match or saved
        // data cannot be read back.
        val key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).toByteArray(Charsets.UTF_8)
        val decryptedData = MRGS.decode(encryptedData, key)
        if (decryptedData == null || decryptedData.isEmpty()) {
            MRGSLog.error("MRGSBank couldn't decode payload")
            return emptyMap()
        }

        val string = String(decryptedData, Charsets.UTF_8)
        val json = try {
            JSONObject(string)
        } catch (e: Exception) {
            MRGSLog.error("MRGSBank couldn't create a json object", e)
            return emptyMap()
        }

        // Records are kept in the order json.keys() returns them.
        val result: MutableMap<String, PayloadRecord> = LinkedHashMap()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // A broken record is skipped, the rest are still loaded
            try {
                // Each value is itself a JSON string, so it is parsed a second time to build the
                // record.
                val value = json.getString(key)
                val record = PayloadRecord(JSONObject(value))
                result[key] = record
            } catch (e: Exception) {
                MRGSLog.error("MRGSBank couldn't read a record", e)
            }
        }

        return result
    }

    @VisibleForTesting
    fun savePayloads() {
        val root = JSONObject()
        for ((key, value) in payloads) {
            // Each record is stored as a string, in the same form that loadPayloads reads back
            // with getString.
            root.putOpt(key, value.toJson().toString())
        }

        val plainData = root.toString().toByteArray(Charsets.UTF_8)
        val key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).toByteArray(Charsets.UTF_8)
        val encryptedData = MRGS.encode(plainData, key)
        // The whole file is overwritten with the encrypted map.
        MRGSFileManager.writeFile(encryptedData, filePath)
    }

    @Synchronized
    fun getDeveloperPayload(productId: String, defValue: String? = null): String? {
        val record = reload()[productId]
        // defValue is returned both when no record exists and when the record has no developer
        // payload.
        return record?.getDeveloperPayload() ?: defValue
    }

    @Synchronized
    fun getUserId(productId: String, defValue: String? = null): String? {
        val record = reload()[productId]
        return record?.getUserId() ?: defValue
    }

    @Synchronized
    fun getPromoCode(productId: String): String? {
        val record = reload()[productId]
        return record?.getPromoCode()
    }

    @Synchronized
    fun removePayload(productId: String) {
        reload()
        // The file is rewritten only if a record was actually removed.
        val record = payloads.remove(productId)
        if (record != null) {
            savePayloads()
        }
    }

    @Synchronized
    fun storePayload(productId: String, userId: String, developerPayload: String? = null, promoCode: String? = null) {
        // A new record is put into the map before its fields are set, and an existing one is
        // changed in place, so savePayloads sees the update either way.
        val record = reload()[productId] ?: PayloadRecord().also {
            payloads[productId] = it
        }
        record.run {
            setUserId(userId)
            // All three fields are overwritten, so passing null for developerPayload or promoCode
            // clears a previously stored value.
            setDeveloperPayload(developerPayload)
            setPromoCode(promoCode)
        }
        savePayloads()
    }

    class PayloadRecord {
        private var developerPayload: String? = null
        private var promoCode: String? = null
        private var userId: String? = null

        constructor()

        /**
         * Only keys that are present get set, and the rest stay null.
         */
        constructor(json: JSONObject) : this() {
            if (json.has("developerPayload")) {
                developerPayload = json.optString("developerPayload")
            }
            if (json.has("promo_code")) {
                promoCode = json.optString("promo_code")
            }
            if (json.has("userId")) {
                userId = json.optString("userId")
            }
        }

        fun getDeveloperPayload(): String? {
            return developerPayload
        }

        fun setDeveloperPayload(developerPayload: String?) {
            this.developerPayload = developerPayload
        }

        fun getPromoCode(): String? {
            return promoCode
        }

        fun setPromoCode(promoCode: String?) {
            this.promoCode = promoCode
        }

        fun getUserId(): String? {
            return userId
        }

        fun setUserId(userId: String?) {
            this.userId = userId
        }

        fun toJson(): JSONObject {
            val json = JSONObject()
            // putOpt skips null values, so unset fields are left out of the JSON and come back as
            // null through the has checks.
            json.putOpt("developerPayload", developerPayload)
            json.putOpt("promo_code", promoCode)
            json.putOpt("userId", userId)
            return json
        }
    }
}
