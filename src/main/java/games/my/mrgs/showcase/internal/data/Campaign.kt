package games.my.mrgs.showcase.internal.data

import androidx.annotation.RestrictTo
import games.my.mrgs.internal.utils.optStringOrNull
import games.my.mrgs.internal.utils.requireNotEmpty
import games.my.mrgs.showcase.internal.data.storage.CampaignEntity
import org.json.JSONObject

/**
 * Describes ShowCase banner content
 */
@RestrictTo
internal class Campaign {

    /**
     * [MRGSShowcase] identifier
     */
    val id: String

    /**
     * Recipient identifier
     */
    val recipientId: Int

    /**
     * [MRGSShowcase] link
     */
    val link: String

    /**
     * [MRGSShowcase] image url
     */
    val imageUrl: String?

    /**
     * Hash of [MRGSShowcase] image
     */
    val imageHash: String?

    /**
     * [MRGSShowcase] image url for 800px wide mobile screen
     */
    val imageUrl800: String?

    /**
     * Hash of image for 800px wide mobile screen
     */
    val imageFileHash800: String?

    /**
     * [MRGSShowcase] image url for 1200px wide mobile screen
     */
    val imageUrl1200: String?

    /**
     * Hash of image for 1200px wide mobile screen
     */
    val imageFileHash1200: String?

    /**
     * [MRGSShowcase] image url for 1920px wide mobile screen
     */
    val imageUrl1920: String?

    /**
     * Hash of image for 1920px wide mobile screen
     */
    val imageFileHash1920: String?

    /**
     * [MRGSShowcase] image url for 2400px wide mobile screen
     */
    val imageUrl2400: String?

    /**
     * Hash of image for 2400px wide mobile screen
     */
    val imageFileHash2400: String?

    /**
     * [MRGSShowcase] video link
     */
    val videoUrl: String?

    /**
     * Hash of [MRGSShowcase] video
     */
    val videoFileHash: String?

    /**
     * Not parsed json [MRGSShowcase] content
     */
    val originalJson: JSONObject

    /**
     * getString and getInt throw JSONException when id, link or recipient_id is missing, and
     * requireNotEmpty also rejects an empty id or link, so a campaign built from JSON always has
     * both.
     */
    constructor(json: JSONObject) {
        id = json.getString("id").requireNotEmpty { "id cannot be null or empty" }
        link = json.getString("link").requireNotEmpty { "link cannot be null or empty" }

        recipientId = json.getInt("recipient_id")

        imageUrl = json.getString("creative_file").requireNotEmpty { "creative file cannot be null or empty" }
        imageHash = json.getString("creative_file_hash").requireNotEmpty { "creative hash cannot be null or empty" }

        // Size-specific creatives are optional: each url and hash pair becomes null when its key
        // is absent.
        imageUrl800 = json.optStringOrNull("creative_file_800")
        imageFileHash800 = json.optStringOrNull("creative_file_hash_800")

        imageUrl1200 = json.optStringOrNull("creative_file_1200")
        imageFileHash1200 = json.optStringOrNull("creative_file_hash_1200")

        imageUrl1920 = json.optStringOrNull("creative_file_1920")
        imageFileHash1920 = json.optStringOrNull("creative_file_hash_1920")

        imageUrl2400 = json.optStringOrNull("creative_file_2400")
        imageFileHash2400 = json.optStringOrNull("creative_file_hash_2400")

        // The video file and its hash are optional in the same way and stay null when absent.
        videoUrl = json.optStringOrNull("creative_video_file")
        videoFileHash = json.optStringOrNull("creative_video_file_hash")

        // The whole source object is kept so that fields not parsed here stay reachable.
        originalJson = json
    }

    /**
     * Only id and recipientId are restored from storage. link, imageUrl and imageHash become empty
     * strings, every size-specific and video field is null, and originalJson is an empty object,
     * so callers must not expect creative data from this constructor.
     */
    constructor(entity: CampaignEntity) {
        id = entity.id
        link = ""
        recipientId = entity.recipientId
        imageUrl = ""
        imageHash = ""
        imageUrl800 = null
        imageFileHash800 = null
        imageUrl1200 = null
        imageFileHash1200 = null
        imageUrl1920 = null
        imageFileHash1920 = null
        imageUrl2400 = null
        imageFileHash2400 = null
        videoUrl = null
        videoFileHash = null
        originalJson = JSONObject()
    }
}
