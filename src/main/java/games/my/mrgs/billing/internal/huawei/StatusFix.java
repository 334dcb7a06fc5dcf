/*
 * Wraps an HMS Status in a Parcelable so it can travel as an intent extra. writeToParcel and
 * CREATOR hand the whole status to its own parcelling, so the resolution it holds survives the
 * trip.
 */
package games.my.mrgs.billing.internal.huawei;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.huawei.hms.support.api.client.Status;

/**
 * Carries the HMS purchase status, with its resolution, to the proxy activity through the intent.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class StatusFix implements Parcelable {

    @NonNull
    private final Status status;

    public StatusFix(@NonNull Status status) {
        this.status = status;
    }

    @NonNull
    public Status getStatus() {
        return status;
    }

    public static final Creator<StatusFix> CREATOR = new Creator<StatusFix>() {
        @Override
        public StatusFix createFromParcel(Parcel in) {
            // Uses the Status class's own class loader, so the HMS type can be found when the
            // intent is unparcelled in the proxy activity.
            return new StatusFix(in.readParcelable(Status.class.getClassLoader()));
        }

        @Override
        public StatusFix[] newArray(int size) {
            return new StatusFix[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the status, the single value CREATOR reads back.
        dest.writeParcelable(status, flags);
    }
}
