/*
 * Holds a read-only account-deletion ticket parsed from a JSON object through the from factory.
 * The id and mask are copied directly. The "dateline" and "cancel_to" values are multiplied by
 * 1000, so they are treated as seconds and exposed in milliseconds. A JSONException propagates
 * when any of the four keys is missing or cannot be read as the expected type.
 */
package games.my.mrgs.support.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.support.MRGSMyGamesSupportTicket;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public final class MyGamesSupportTicketImpl implements MRGSMyGamesSupportTicket {

    private final long id;
    @NonNull
    private final String mask;
    private final long createdAt;
    private final long cancelUntil;

    private MyGamesSupportTicketImpl(@NonNull JSONObject o) throws JSONException {
        id = o.getLong("id");
        mask = o.getString("mask");
        // The value is converted from seconds to milliseconds; for example, a dateline of 5
        // becomes 5000.
        createdAt = o.getLong("dateline") * 1L * 1_000;
        cancelUntil = o.getLong("cancel_to") * 1L * 1_000;
    }

    @NonNull
    public static MRGSMyGamesSupportTicket from(@NonNull JSONObject jsonObject) throws JSONException {
        return new MyGamesSupportTicketImpl(jsonObject);
    }

    @Override
    public long getId() {
        return id;
    }

    @NonNull
    @Override
    public String getMask() {
        return mask;
    }

    @Override
    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public long getCancelUntil() {
        return cancelUntil;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesSupportTicket{" +
                "id=" + id +
                ", mask='" + mask + '\'' +
                ", createdAt=" + createdAt +
                ", cancelUntil=" + cancelUntil +
                '}';
    }
}
