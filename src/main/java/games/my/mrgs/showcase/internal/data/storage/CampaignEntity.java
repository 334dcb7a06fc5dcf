/*
 * Holds a campaign's id and recipient id as a stored value, built either from a live Campaign or
 * from its JSON form and written back with toJson. The JSON keys match in both directions.
 * Equality and hashing use both fields, so a set of these entities drops exact duplicates.
 */
package games.my.mrgs.showcase.internal.data.storage;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.showcase.internal.data.Campaign;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CampaignEntity {

    @NonNull
    private final String id;
    private final int recipientId;

    private CampaignEntity(@NonNull Campaign campaign) {
        this.id = campaign.getId();
        this.recipientId = campaign.getRecipientId();
    }

    /**
     * getString and getInt throw JSONException when a key is missing or has the wrong type;
     * callers that parse lists catch it for each element.
     */
    private CampaignEntity(@NonNull JSONObject json) throws JSONException {
        id = json.getString("id");
        recipientId = json.getInt("recipient_id");
    }

    @NonNull
    public static CampaignEntity fromCampaign(@NonNull Campaign campaign) {
        return new CampaignEntity(campaign);
    }

    @NonNull
    public static CampaignEntity fromJson(@NonNull JSONObject json) throws JSONException {
        return new CampaignEntity(json);
    }

    @NonNull
    public String getId() {
        return id;
    }

    public int getRecipientId() {
        return recipientId;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", id);
        json.put("recipient_id", recipientId);

        return json;
    }

    /**
     * Two entities are equal only if both the id and the recipient id match, e.g. id "a" with
     * recipients 1 and 2 stays as two entries in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CampaignEntity campaign = (CampaignEntity) o;

        if (recipientId != campaign.recipientId) {
            return false;
        }
        return id.equals(campaign.id);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + recipientId;
        return result;
    }

}
