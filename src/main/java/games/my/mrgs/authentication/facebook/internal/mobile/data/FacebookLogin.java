/*
 * Callback through which the login or refresh flow reports either the parsed token or the error
 * that stopped it.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.data;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.facebook.internal.Token;

/**
 * Result of a Facebook login or token refresh.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface FacebookLogin {

    void onSuccess(Token token);

    void onError(MRGSError error);
}
