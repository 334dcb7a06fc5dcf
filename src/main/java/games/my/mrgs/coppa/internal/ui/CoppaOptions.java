/*
 * An immutable, parcelable set of settings for the COPPA dialog: an app id, four HTML page paths
 * (birthday, check, email and restrict), a restrict flag and two localization objects. New
 * instances come from Builder.build(), which fills a default path under coppa/ for each empty page
 * path and rejects a missing localization. The Parcel constructor and CREATOR rebuild an instance
 * when CoppaDialog reads its arguments, so writeToParcel and that constructor must handle the
 * fields in the same order.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CoppaOptions implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, as Bundle.getParcelable does when the
     * dialog unpacks its arguments.
     */
    public static final Parcelable.Creator<CoppaOptions> CREATOR = new Parcelable.Creator<CoppaOptions>() {

        @Override
        public CoppaOptions createFromParcel(Parcel source) {
            return new CoppaOptions(source);
        }

        @Override
        public CoppaOptions[] newArray(int size) {
            return new CoppaOptions[size];
        }
    };
    private final String appId;
    private final String birthdayFile;
    private final String checkFile;
    private final String emailFile;
    private final String restrictFile;
    private final boolean isRestrictEnabled;
    private final Localization htmlLocalization;
    private final UiLocalization uiLocalization;

    /**
     * Only build() calls this, after filling the defaults and checking the localizations, so these
     * page paths are never empty and the localizations are not null here.
     */
    private CoppaOptions(@NonNull Builder builder) {
        this.appId = builder.appId;
        this.birthdayFile = builder.birthdayFile;
        this.checkFile = builder.checkFile;
        this.emailFile = builder.emailFile;
        this.restrictFile = builder.restrictFile;
        this.isRestrictEnabled = builder.isRestrictEnabled;
        this.htmlLocalization = builder.htmlLocalization;
        this.uiLocalization = builder.uiLocalization;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other. Only the int 1 reads as true for the flag. Each localization is read
     * with its own class's loader so the parcel can recreate it.
     */
    protected CoppaOptions(Parcel in) {
        this.appId = in.readString();
        this.birthdayFile = in.readString();
        this.checkFile = in.readString();
        this.emailFile = in.readString();
        this.restrictFile = in.readString();
        this.isRestrictEnabled = in.readInt() == 1;
        this.htmlLocalization = in.readParcelable(Localization.class.getClassLoader());
        this.uiLocalization = in.readParcelable(UiLocalization.class.getClassLoader());
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getBirthdayFile() {
        return birthdayFile;
    }

    @NonNull
    public String getCheckFile() {
        return checkFile;
    }

    @NonNull
    public String getEmailFile() {
        return emailFile;
    }

    @NonNull
    public String getRestrictFile() {
        return restrictFile;
    }

    public boolean isRestrictEnabled() {
        return isRestrictEnabled;
    }

    @NonNull
    public Localization getHtmlLocalization() {
        return htmlLocalization;
    }

    @NonNull
    public UiLocalization getUiLocalization() {
        return uiLocalization;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int describeContents() {
        // Nothing written holds a file descriptor, so no content flags are reported.
        return 0;
    }

    /**
     * Writes the five strings, then the flag as 1 or 0, then both localizations with the caller's
     * flags. A null string round-trips as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.appId);
        dest.writeString(this.birthdayFile);
        dest.writeString(this.checkFile);
        dest.writeString(this.emailFile);
        dest.writeString(this.restrictFile);
        dest.writeInt(this.isRestrictEnabled ? 1 : 0);
        dest.writeParcelable(this.htmlLocalization, flags);
        dest.writeParcelable(this.uiLocalization, flags);
    }

    /**
     * The setters store any value, including null; defaults and validation happen only in build(),
     * which also writes the default paths back into this builder.
     */
    public static class Builder {
        private String appId;
        private String birthdayFile;
        private String checkFile;
        private String emailFile;
        private String restrictFile;
        private boolean isRestrictEnabled;
        private Localization htmlLocalization;
        private UiLocalization uiLocalization;

        @NonNull
        public Builder setAppId(@Nullable String appId) {
            this.appId = appId;
            return this;
        }

        @NonNull
        public Builder setBirthdayFile(@Nullable String birthdayFile) {
            this.birthdayFile = birthdayFile;
            return this;
        }

        @NonNull
        public Builder setCheckFile(@Nullable String checkFile) {
            this.checkFile = checkFile;
            return this;
        }

        @NonNull
        public Builder setEmailFile(@Nullable String emailFile) {
            this.emailFile = emailFile;
            return this;
        }

        @NonNull
        public Builder setRestrictFile(@Nullable String restrictFile) {
            this.restrictFile = restrictFile;
            return this;
        }

        @NonNull
        public Builder setRestrictEnabled(boolean isRestrictEnabled) {
            this.isRestrictEnabled = isRestrictEnabled;
            return this;
        }

        /**
         * The value is declared non-null but is checked only in build().
         */
        @NonNull
        public Builder setHtmlLocalization(@NonNull Localization htmlLocalization) {
            this.htmlLocalization = htmlLocalization;
            return this;
        }

        @NonNull
        public Builder setUiLocalization(@NonNull UiLocalization uiLocalization) {
            this.uiLocalization = uiLocalization;
            return this;
        }

        /**
         * Each page path that MRGSStringUtils.isEmpty reports empty gets its default; for example,
         * an unset email file becomes coppa/mrgscoppa_email.html. A missing HTML or UI
         * localization throws IllegalStateException after the defaults are applied. appId passes
         * through unchanged.
         */
        @NonNull
        public CoppaOptions build() {
            if (MRGSStringUtils.isEmpty(birthdayFile)) {
                birthdayFile = "coppa/mrgscoppa_birthday.html";
            }
            if (MRGSStringUtils.isEmpty(checkFile)) {
                checkFile = "coppa/mrgscoppa_check.html";
            }
            if (MRGSStringUtils.isEmpty(emailFile)) {
                emailFile = "coppa/mrgscoppa_email.html";
            }
            if (MRGSStringUtils.isEmpty(restrictFile)) {
                restrictFile = "coppa/mrgscoppa_restrict.html";
            }
            if (htmlLocalization == null) {
                throw new IllegalStateException("HtmlLocalization cannot be null.");
            }
            if (uiLocalization == null) {
                throw new IllegalStateException("UiLocalization cannot be null.");
            }
            return new CoppaOptions(this);
        }
    }
}
