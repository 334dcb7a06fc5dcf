/*
 * Holds an id and a campaign list built either from a JSON object or from a stored entity. Callers
 * read copies of the list and remove campaigns by position.
 */
package games.my.mrgs.showcase.internal.data

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.utils.requireNotEmpty
import games.my.mrgs.showcase.internal.data.storage.RollerAdsEntity

import org.json.JSONObject

@RestrictTo
internal class RollerAds {

    val id: String

    val campaignsSize: Int
        get() = _campaigns.size

    private val originalJson: JSONObject

    private val _campaigns = mutableListOf<Campaign>()

    /**
     * Each read returns a fresh copy, so changes to it never reach the held list. Use
     * removeCampaign to change the list itself.
     */
    val campaigns: List<Campaign>
        get() = ArrayList(_campaigns)

    constructor(json: JSONObject) {
        // getString throws when "id" is absent, so construction fails rather than producing an
        // instance without an id.
        id = json.getString("id").requireNotEmpty { "id cannot be null or empty" }
        originalJson = json
        // A missing "campaigns" array leaves the list empty. Each element is parsed on its own, so
        // one malformed campaign is logged and skipped without losing the rest.
        json.optJSONArray("campaigns")?.let {
            for (i in 0..<it.length()) {
                try {
                    _campaigns.add(Campaign(it.getJSONObject(i)))
                } catch (ex: Exception) {
                    MRGSLog.error("$TAG couldn't parse campaign, cause: ", ex)
                }
            }
        }
    }

    constructor(entity: RollerAdsEntity) {
        id = entity.id
        originalJson = JSONObject()
        for (campaignEntity in entity.campaigns) {
            _campaigns.add(Campaign(campaignEntity))
        }
    }

    fun removeCampaign(position: Int): Campaign {
        return _campaigns.removeAt(position)
    }

    /**
     * Returns the object passed to the JSON constructor, not one rebuilt from the current
     * campaigns. For an entity-built instance it is an empty object.
     */
    fun toJson(): JSONObject {
        return originalJson
    }
}
