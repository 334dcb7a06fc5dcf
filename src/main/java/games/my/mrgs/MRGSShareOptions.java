/*
 * Describes what to share (subject, text, title, email recipients and file paths) as an abstract
 * Parcelable. The nested Builder collects values through chained setters and adders, and build
 * copies both lists into new ArrayLists before passing everything to ShareOptionsImpl. Calls made
 * on the builder after build therefore don't touch lists the built options already received.
 */
package games.my.mrgs;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.ShareOptionsImpl;

import java.util.ArrayList;
import java.util.List;

public abstract class MRGSShareOptions implements Parcelable {

    public abstract String getSubject();

    public abstract String getText();

    @Nullable
    public abstract String getTitle();

    @NonNull
    public abstract List<String> getEmailRecipients();

    @NonNull
    public abstract List<String> getFiles();

    /**
     * Builds the options for a share; every field is optional.
     */
    public static final class Builder {
        /**
         * Scalar fields left unset are passed to ShareOptionsImpl as null.
         */
        private String subject;
        private String text;
        private String title;
        /**
         * Entries keep the order they were added in, and duplicates are kept.
         */
        private final List<String> emailRecipients = new ArrayList<>();
        private final List<String> files = new ArrayList<>();

        @NonNull
        public Builder setSubject(@Nullable String subject) {
            this.subject = subject;
            return this;
        }

        @NonNull
        public Builder setText(@Nullable String text) {
            this.text = text;
            return this;
        }

        @NonNull
        public Builder setTitle(@Nullable String title) {
            this.title = title;
            return this;
        }

        @NonNull
        public Builder addEmailRecipient(@NonNull String email) {
            emailRecipients.add(email);
            return this;
        }

        /**
         * The path of a file to share; it must lie where the SDK's file provider exposes files.
         */
        @NonNull
        public Builder addFile(@NonNull String path) {
            files.add(path);
            return this;
        }

        @NonNull
        public MRGSShareOptions build() {
            // Copies the lists so that a builder reused after build does not change options
            // already built.
            return new ShareOptionsImpl(subject, text, title, new ArrayList<>(emailRecipients), new ArrayList<>(files));
        }
    }
}
