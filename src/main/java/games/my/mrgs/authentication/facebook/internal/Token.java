/*
 * Holds one Facebook access token: its value, absolute expiry and granted scopes. It can be built
 * from a login result bundle, refreshed from server data, and passed through a Parcel. Accessors
 * and mutators are synchronized on the instance, so reads see a consistent token and expiry.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Token implements Parcelable {

    private String token;
    private long expireDate;
    private List<String> grantedScope;

    public static final String EXPIRES_IN_KEY = "expires_in";
    public static final String ACCESS_TOKEN_KEY = "access_token";
    public static final String GRANTED_SCOPE_KEY = "granted_scope";
    public static final String FRIENDS_SCOPE = "user_friends";

    /**
     * Fields are read in the exact order writeToParcel writes them, and changing one order without
     * the other corrupts restored tokens.
     */
    protected Token(Parcel in) {
        this.token = in.readString();
        this.expireDate = in.readLong();
        this.grantedScope = in.createStringArrayList();
    }

    /**
     * The bundle gives a relative lifetime, which is made absolute by adding it to
     * MRGS.timeUnix(): a current time of 1000 and an expires_in of 3600 store 4600. A missing
     * scope string gives an empty list.
     */
    public static Token fromBundle(Bundle b) {
        String token = b.getString(ACCESS_TOKEN_KEY);
        long expireIn = Utility.getBundleLong(b, EXPIRES_IN_KEY);
        long expireDate = MRGS.timeUnix() + expireIn;
        String scopeStr = b.getString(GRANTED_SCOPE_KEY);
        ArrayList<String> permissions = new ArrayList<>();
        if (scopeStr != null) {
            // Granted scope can contain comma separated scope
            permissions.addAll(Arrays.asList(scopeStr.split(",")));
        }
        return new Token(token, expireDate, permissions);
    }

    public Token(String token, long expireDate, List<String> grantedScope) {
        this.token = token;
        this.expireDate = expireDate;
        // Copies the input so later in-place updates of the scopes do not touch the caller's list.
        this.grantedScope = new ArrayList<>(grantedScope);
    }

    public synchronized void refresh(MRGSMap data) {
        String token = (String) data.get(ACCESS_TOKEN_KEY);
        // A missing or empty token in the data keeps the current one.
        if (!MRGSStringUtils.isEmpty(token)) {
            this.token = token;
        }

        Integer expires = (Integer) data.get("expires_at");
        // "expires_at" is already absolute, unlike expires_in, so it replaces the expiry directly.
        // Zero, negative or absent values keep the old one.
        if (expires != null && expires > 0) {
            expireDate = expires;
        }
    }

    public boolean hasScope(String scope) {
        return grantedScope.contains(scope);
    }

    public synchronized void updateGrantedPermissions(List<String> permissions) {
        // Replaces the scopes in place, which changes any list previously obtained from
        // getGrantedScope.
        this.grantedScope.clear();
        this.grantedScope.addAll(permissions);
    }

    public synchronized List<String> getGrantedScope() {
        // Returns the live internal list, not a copy.
        return grantedScope;
    }

    public synchronized String getAccessToken() {
        return token;
    }

    public synchronized long getExpireDate() {
        return expireDate;
    }

    public synchronized boolean isValid() {
        // The token is valid only while its expiry is strictly after the current MRGS time.
        return (token != null && expireDate > MRGS.timeUnix());
    }

    public synchronized boolean isGameLogin() {
        // A game login is recognized only by the token's "GG" prefix.
        return (token != null && token.startsWith("GG"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor.
        dest.writeString(this.token);
        dest.writeLong(this.expireDate);
        dest.writeStringList(this.grantedScope);
    }

    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };
}
