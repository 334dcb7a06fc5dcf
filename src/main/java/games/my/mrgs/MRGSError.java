package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Class with error information. This object is returned in result callback functions.
 */
public class MRGSError implements Parcelable {
    
    /**
     * Default error domain
     */
    
    @SuppressWarnings("WeakerAccess")
    public static String MRGS_DOMAIN = "games.my.mrgs";

    /**
     * Creates error in the default domain
     * @param errorCode code of error
     * @param errorText error text
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public MRGSError(int errorCode, String errorText) {
        // Uses the static MRGS_DOMAIN as it is at construction time; the field is not final, so a
        // reassignment changes the domain of later errors.
        this(MRGS_DOMAIN, errorCode, errorText);
    }

    /**
     * Creates error with error domain.
     * @param errorDomain error domain
     * @param errorCode code of error
     * @param errorText error text
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public MRGSError(String errorDomain, int errorCode, String errorText) {
        domain = errorDomain;
        code = errorCode;
        message = errorText;
        // Every construction is logged, including errors built only to be passed along.
        MRGSLog.vp("MRGSError " + errorText);
    }

    /**
     * Reads fields in the same order writeToParcel writes them (domain, code, message); the two
     * must change together.
     */
    protected MRGSError(Parcel in) {
        domain = in.readString();
        code = in.readInt();
        message = in.readString();
    }

    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    /**
     * @return error domain name
     */
    @SuppressWarnings("WeakerAccess")
    public String getDomain() {
        return domain;
    }
    
    /**
     * @return error code
     */
    public int getErrorCode() {
        return code;
    }

    /**
     * @return error text
     */
    public String getErrorText() {
        return message;
    }
    
    private final String domain;
    private final int code;
    private final String message;

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeInt(code);
        dest.writeString(message);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSError{" +
                "errorCode=" + code +
                ", errorText='" + message + '\'' +
                ", errorDomain='" + domain + '\'' +
                '}';
    }
}
