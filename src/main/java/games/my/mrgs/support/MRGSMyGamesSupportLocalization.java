/*
 * Holds optional custom texts for three dialogs: an error dialog (title, message, button), a
 * write-permission rationale dialog (title, message, OK and cancel buttons), and a
 * write-permission settings dialog (title, message, settings and cancel buttons). Every field
 * starts null. Each group is filled at once by its setter, and the getters read the fields back
 * one by one. The object crosses process or component boundaries as a Parcelable: writeToParcel
 * writes the eleven strings in a fixed order, and the private Parcel constructor reads them back
 * in that same order.
 */
package games.my.mrgs.support;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

public final class MRGSMyGamesSupportLocalization implements Parcelable {

    public static final Creator<MRGSMyGamesSupportLocalization> CREATOR = new Creator<MRGSMyGamesSupportLocalization>() {
        @Override
        public MRGSMyGamesSupportLocalization createFromParcel(Parcel in) {
            return new MRGSMyGamesSupportLocalization(in);
        }

        @Override
        public MRGSMyGamesSupportLocalization[] newArray(int size) {
            return new MRGSMyGamesSupportLocalization[size];
        }
    };

    /**
     * Every field stays null until its group setter runs, so each getter can return null and
     * callers must handle that.
     */
    private String errorDialogTitle;
    private String errorDialogMessage;
    private String errorDialogButton;
    private String writePermissionRationaleTitle;
    private String writePermissionRationaleMessage;
    private String writePermissionRationaleOkButton;
    private String writePermissionRationaleCancelButton;
    private String writePermissionSettingsTitle;
    private String writePermissionSettingsMessage;
    private String writePermissionSettingsSettingsButton;
    private String writePermissionSettingsCancelButton;

    /**
     * Package-private so tests can build an instance directly; outside code uses newInstance,
     * which returns the same empty object.
     */
    @VisibleForTesting
    MRGSMyGamesSupportLocalization() {}

    /**
     * Parcel stores no field names, only a sequence of strings. Reading in any order other than
     * that of writeToParcel would silently swap texts, for example a title and a message.
     */
    private MRGSMyGamesSupportLocalization(Parcel in) {
        errorDialogTitle = in.readString();
        errorDialogMessage = in.readString();
        errorDialogButton = in.readString();
        writePermissionRationaleTitle = in.readString();
        writePermissionRationaleMessage = in.readString();
        writePermissionRationaleOkButton = in.readString();
        writePermissionRationaleCancelButton = in.readString();
        writePermissionSettingsTitle = in.readString();
        writePermissionSettingsMessage = in.readString();
        writePermissionSettingsSettingsButton = in.readString();
        writePermissionSettingsCancelButton = in.readString();
    }

    @NonNull
    public static MRGSMyGamesSupportLocalization newInstance() {
        return new MRGSMyGamesSupportLocalization();
    }

    @Nullable
    public String getErrorDialogTitle() {
        return errorDialogTitle;
    }

    @Nullable
    public String getErrorDialogMessage() {
        return errorDialogMessage;
    }

    @Nullable
    public String getErrorDialogButton() {
        return errorDialogButton;
    }

    /**
     * Replaces all three error-dialog texts together; passing null for one argument clears that
     * text rather than keeping the old value.
     */
    public void setErrorDialogParams(@Nullable final String title, @Nullable final String message, @Nullable final String button) {
        this.errorDialogTitle = title;
        this.errorDialogMessage = message;
        this.errorDialogButton = button;
    }

    @Nullable
    public String getWritePermissionRationaleTitle() {
        return writePermissionRationaleTitle;
    }

    @Nullable
    public String getWritePermissionRationaleMessage() {
        return writePermissionRationaleMessage;
    }

    @Nullable
    public String getWritePermissionRationaleOkButton() {
        return writePermissionRationaleOkButton;
    }

    @Nullable
    public String getWritePermissionRationaleCancelButton() {
        return writePermissionRationaleCancelButton;
    }

    /**
     * Sets the four rationale-dialog texts as one group; a null argument clears the matching
     * field.
     */
    public void setWritePermissionRationaleDialogParams(@Nullable final String title, @Nullable final String message, @Nullable final String okButton, @Nullable final String cancelButton) {
        this.writePermissionRationaleTitle = title;
        this.writePermissionRationaleMessage = message;
        this.writePermissionRationaleOkButton = okButton;
        this.writePermissionRationaleCancelButton = cancelButton;
    }

    @Nullable
    public String getWritePermissionSettingsTitle() {
        return writePermissionSettingsTitle;
    }

    @Nullable
    public String getWritePermissionSettingsMessage() {
        return writePermissionSettingsMessage;
    }

    @Nullable
    public String getWritePermissionSettingsSettingsButton() {
        return writePermissionSettingsSettingsButton;
    }

    @Nullable
    public String getWritePermissionSettingsCancelButton() {
        return writePermissionSettingsCancelButton;
    }

    /**
     * Sets the four settings-dialog texts as one group; as with the other setters, a null argument
     * overwrites the previous value.
     */
    public void setWritePermissionSettingsDialogParams(@Nullable final String title, @Nullable final String message, @Nullable final String settingsButton, @Nullable final String cancelButton) {
        this.writePermissionSettingsTitle = title;
        this.writePermissionSettingsMessage = message;
        this.writePermissionSettingsSettingsButton = settingsButton;
        this.writePermissionSettingsCancelButton = cancelButton;
    }

    /**
     * The write order here is the contract for the Parcel constructor; adding a field means adding
     * it at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(errorDialogTitle);
        dest.writeString(errorDialogMessage);
        dest.writeString(errorDialogButton);
        dest.writeString(writePermissionRationaleTitle);
        dest.writeString(writePermissionRationaleMessage);
        dest.writeString(writePermissionRationaleOkButton);
        dest.writeString(writePermissionRationaleCancelButton);
        dest.writeString(writePermissionSettingsTitle);
        dest.writeString(writePermissionSettingsMessage);
        dest.writeString(writePermissionSettingsSettingsButton);
        dest.writeString(writePermissionSettingsCancelButton);
    }

    /**
     * Returns 0 because only strings are written and no file descriptors are included.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Prints every field; unset ones appear as 'null' because string concatenation turns a null
     * reference into "null".
     */
    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesSupportLocalization{" +
                "errorDialogTitle='" + errorDialogTitle + '\'' +
                ", errorDialogMessage='" + errorDialogMessage + '\'' +
                ", errorDialogButton='" + errorDialogButton + '\'' +
                ", writePermissionRationaleTitle='" + writePermissionRationaleTitle + '\'' +
                ", writePermissionRationaleMessage='" + writePermissionRationaleMessage + '\'' +
                ", writePermissionRationaleOkButton='" + writePermissionRationaleOkButton + '\'' +
                ", writePermissionRationaleCancelButton='" + writePermissionRationaleCancelButton + '\'' +
                ", writePermissionSettingsTitle='" + writePermissionSettingsTitle + '\'' +
                ", writePermissionSettingsMessage='" + writePermissionSettingsMessage + '\'' +
                ", writePermissionSettingsSettingsButton='" + writePermissionSettingsSettingsButton + '\'' +
                ", writePermissionSettingsCancelButton='" + writePermissionSettingsCancelButton + '\'' +
                '}';
    }
}
