/*
 * Lists authentication failures, each with a negative numeric code and a fixed description, both
 * exposed as public final fields.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

/**
 * <p>The class containing codes and descriptions of errors, that MRGSAuthentication can report.</p>
 */

public enum MRGSAuthenticationError {

    NOT_LOGGED_IN(-100, "User not logged in."),
    USER_CANCELED(-101, "User canceled login."),

    NOT_AVAILABLE(-102, "No available service."),
    API_ERROR(-105, "Api error."),

    INVALID_INPUT(-107, "Invalid input param."),
    NO_SCOPE_PERMISSION(-108, "No scope permission."),

    NO_CONNECTION(-109, "No internet connection."),
    BROWSER_NOT_FOUND(-110, "Browser not found.");

    /**
     * Codes run from -100 to -110 with gaps, so don't treat them as a dense range or array index.
     */
    public final int code;
    @NonNull
    public final String description;

    MRGSAuthenticationError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
