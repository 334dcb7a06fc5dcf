/*
 * Immutable access token that can be built through Builder or restored from a Parcel. Builder
 * checks the required social id and access token and substitutes an empty scope list when none is
 * given. Both constructors copy optional params into the token's own HashMap, so later changes to
 * the source map do not affect the token.
 */
package games.my.mrgs.authentication.internal;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AuthToken implements MRGSAccessToken {

    /**
     * Lets Android rebuild an AuthToken from a Parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<AuthToken> CREATOR = new Parcelable.Creator<AuthToken>() {
        @Override
        public AuthToken createFromParcel(Parcel source) {
            return new AuthToken(source);
        }

        @Override
        public AuthToken[] newArray(int size) {
            return new AuthToken[size];
        }
    };

    @NonNull
    private final String accessToken;
    @Nullable
    private final String tokenSecret;
    /**
     * A raw long; 0 is what the builder leaves when no date is set.
     */
    private final long expirationDate;
    @NonNull
    private final List<String> grantedScopes;
    @NonNull
    private final String socialId;
    /**
     * Always a fresh map owned by this token; optionalParams() returns it directly, so callers can
     * change the token's params through it.
     */
    @NonNull
    private final Map<String, Object> optionalParams = new HashMap<>();

    /**
     * Reads the fields in the order writeToParcel writes them; both sides must change together.
     */
    private AuthToken(Parcel in) {
        socialId = in.readString();
        accessToken = in.readString();
        tokenSecret = in.readString();
        expirationDate = in.readLong();
        grantedScopes = in.createStringArrayList();
        // From API 33 (TIRAMISU) the typed readMap overload is used, and older releases fall back
        // to the deprecated untyped one; both fill the existing optionalParams map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            in.readMap(optionalParams, HashMap.class.getClassLoader(), String.class, Object.class);
        } else {
            //noinspection deprecation
            in.readMap(optionalParams, HashMap.class.getClassLoader());
        }
    }

    private AuthToken(@NonNull Builder builder) {
        this.socialId = builder.socialId;
        this.accessToken = builder.accessToken;
        this.tokenSecret = builder.tokenSecret;
        this.expirationDate = builder.expirationDate;
        // The scope list is stored by reference, not copied, so later changes to the list passed
        // to the builder show through the token.
        this.grantedScopes = builder.grantedScopes;
        // Params are copied into this token's own map, so the builder's map and the token's map
        // stay separate.
        if (!builder.optionalParams.isEmpty()) {
            optionalParams.putAll(builder.optionalParams);
        }
    }

    @NonNull
    public static Builder builder(@NonNull String socialId) {
        return new Builder(socialId);
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    @NonNull
    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Nullable
    @Override
    public String getTokenSecret() {
        return tokenSecret;
    }

    @Override
    public long getExpirationDate() {
        return expirationDate;
    }

    @NonNull
    @Override
    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    @NonNull
    @Override
    public Map<String, Object> optionalParams() {
        return optionalParams;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(socialId);
        dest.writeString(accessToken);
        dest.writeString(tokenSecret);
        dest.writeLong(expirationDate);
        dest.writeStringList(grantedScopes);
        dest.writeMap(optionalParams);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSAccessToken{" +
                "accessToken='" + accessToken + '\'' +
                ", tokenSecret='" + tokenSecret + '\'' +
                ", expirationDate=" + expirationDate +
                ", grantedScopes=" + grantedScopes +
                ", socialId=" + socialId +
                ", optionalParams=" + optionalParams +
                '}';
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final class Builder {
        @NonNull
        private final String socialId;
        @NonNull
        private String accessToken;
        @Nullable
        private String tokenSecret;
        private long expirationDate;
        @Nullable
        private List<String> grantedScopes;
        /**
         * Accumulates across calls: calling withOptionalParams twice merges both maps, and later
         * keys overwrite earlier ones.
         */
        @NonNull
        private final Map<String, Object> optionalParams = new HashMap<>();


        private Builder(@NonNull String socialId) {
            this.socialId = socialId;
        }

        @NonNull
        public Builder withAccessToken(@NonNull String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        @NonNull
        public Builder withTokenSecret(@Nullable String tokenSecret) {
            this.tokenSecret = tokenSecret;
            return this;
        }

        @NonNull
        public Builder withExpirationDate(long expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        @NonNull
        public Builder withGrantedScopes(@Nullable List<String> grantedScopes) {
            this.grantedScopes = grantedScopes;
            return this;
        }

        @NonNull
        public Builder withOptionalParams(@Nullable Map<String, Object> optionalParams) {
            // Null or empty maps are ignored rather than clearing what was added before.
            if (optionalParams != null && !optionalParams.isEmpty()) {
                this.optionalParams.putAll(optionalParams);
            }
            return this;
        }

        @NonNull
        public AuthToken build() {
            // socialId is checked here, not in builder(), so an empty id fails only when build is
            // called; AccessTokenStorage catches this and returns null.
            if (MRGSStringUtils.isEmpty(socialId)) {
                throw new IllegalArgumentException("Social id cannot be null or empty.");
            }
            if (MRGSStringUtils.isEmpty(accessToken)) {
                throw new IllegalArgumentException("Access token cannot be null or empty.");
            }
            // A missing scope list becomes an immutable empty list, so getGrantedScopes never
            // returns null for a built token.
            if (grantedScopes == null) {
                grantedScopes = Collections.emptyList();
            }
            return new AuthToken(this);
        }
    }
}
