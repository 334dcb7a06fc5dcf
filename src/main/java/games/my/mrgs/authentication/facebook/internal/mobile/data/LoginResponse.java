/*
 * Turns the redirect URL of the Facebook login dialog into either a Token or an MRGSError as soon
 * as it is constructed. Only the URL and the expected state are parceled. The receiving side
 * rebuilds the result by parsing again, so both sides reach the same outcome.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * The redirect of the Facebook login dialog: a token, or an error. The state in the redirect must
 * match the one sent with the request; a user who denies the login has canceled it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class LoginResponse implements Parcelable {

    private final String url;
    private final String state;
    /**
     * parse sets either this or error, never both, so isError and getError agree.
     */
    @Nullable
    private Token token;
    @Nullable
    private MRGSError error;

    public LoginResponse(@NonNull String url, @Nullable String state) {
        this.url = url;
        this.state = state;
        parse();
    }

    private LoginResponse(Parcel in) {
        // Reads in the order writeToParcel writes, url then state; swapping either side would
        // compare the state against the URL.
        this(in.readString(), in.readString());
    }

    private void parse() {
        Bundle data = Utility.parseResponseUri(url);
        // Errors are checked first, so a redirect that carries both an error and a token is still
        // treated as an error.
        if (data.containsKey("error") || data.containsKey("error_code")) {
            if ("user_denied".equals(data.getString("error_reason"))) {
                error = AuthErrors.canceled();
            } else {
                // Message fallback goes error_description, else error, else error_code; for
                // example, a redirect with only error=access_denied gives the message
                // "access_denied".
                String message = data.getString("error_description", data.getString("error", data.getString("error_code")));
                error = AuthErrors.apiError(Utility.decodeUrl(message));
            }
            return;
        }

        String responseState = data.getString("state");
        // An empty or differing state rejects the response, e.g. "abc" against an original "abd".
        // A null original state always fails too, because equals(null) is false.
        if (MRGSStringUtils.isEmpty(responseState) || !responseState.equals(state)) {
            error = AuthErrors.apiError("State " + responseState + " does not match original " + state);
            return;
        }

        // Token.fromBundle is reached only when the access-token key holds a non-empty value.
        if (MRGSStringUtils.isEmpty(data.getString(Token.ACCESS_TOKEN_KEY))) {
            error = AuthErrors.apiError("Can not find access token in response");
            return;
        }
        token = Token.fromBundle(data);
    }

    /**
     * True whenever no token was parsed, which covers every error branch of parse.
     */
    public boolean isError() {
        return token == null;
    }

    @NonNull
    public Optional<MRGSError> getError() {
        return Optional.ofNullable(error);
    }

    public Token getToken() {
        return token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(state);
    }

    public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };
}
