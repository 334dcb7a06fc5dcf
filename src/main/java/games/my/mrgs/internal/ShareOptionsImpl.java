/*
 * Immutable holder for share options, Parcelable so it can be handed between components.
 * writeToParcel writes subject, text, title, recipients and files in that order, and CREATOR reads
 * them back in the same order into fresh lists, so both sides must keep that order. The getters
 * return the stored fields as they are.
 */
package games.my.mrgs.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSShareOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The options that MRGSShareOptions.Builder builds, as they travel to MRGSShareActivityProxy.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShareOptionsImpl extends MRGSShareOptions {

    @Nullable
    private final String subject;
    @Nullable
    private final String text;
    @Nullable
    private final String title;
    @NonNull
    private final List<String> emailRecipients;
    @NonNull
    private final List<String> files;

    /**
     * Keeps the given lists by reference, so later changes the caller makes to them show through
     * the getters.
     */
    public ShareOptionsImpl(@Nullable String subject, @Nullable String text, @Nullable String title,
                            @NonNull List<String> emailRecipients, @NonNull List<String> files) {
        this.subject = subject;
        this.text = text;
        this.title = title;
        this.emailRecipients = emailRecipients;
        this.files = files;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getText() {
        return text;
    }

    @Nullable
    @Override
    public String getTitle() {
        return title;
    }

    @NonNull
    @Override
    public List<String> getEmailRecipients() {
        return emailRecipients;
    }

    @NonNull
    @Override
    public List<String> getFiles() {
        return files;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // writeString accepts null, so a missing subject, text or title comes back as null.
        dest.writeString(subject);
        dest.writeString(text);
        dest.writeString(title);
        // Recipients go before files, and createFromParcel reads them in this same order.
        dest.writeStringList(emailRecipients);
        dest.writeStringList(files);
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<ShareOptionsImpl> CREATOR = new Parcelable.Creator<ShareOptionsImpl>() {
        @Override
        public ShareOptionsImpl createFromParcel(Parcel in) {
            String subject = in.readString();
            String text = in.readString();
            String title = in.readString();
            // readStringList fills a list it is given, so an empty one is made first for each
            // list.
            List<String> emailRecipients = new ArrayList<>();
            in.readStringList(emailRecipients);
            List<String> files = new ArrayList<>();
            in.readStringList(files);
            return new ShareOptionsImpl(subject, text, title, emailRecipients, files);
        }

        @Override
        public ShareOptionsImpl[] newArray(int size) {
            return new ShareOptionsImpl[size];
        }
    };
}
