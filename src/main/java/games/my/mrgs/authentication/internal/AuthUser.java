/*
 * Holds an immutable user profile that is built through the nested Builder and can travel as a
 * Parcelable. The builder requires a user id and a social id, and it turns every unset optional
 * string into "", so the @NonNull getters return empty strings rather than null. writeToParcel and
 * the Parcel constructor must use the same ten-field order, and socialId is not part of that
 * stream. Identity is the user id alone, and getDisplayName picks a readable name from whichever
 * name fields are filled.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AuthUser implements MRGSUser {

    /**
     * Typed on the MRGSUser interface, so callers reading a parcel get the interface type.
     * createFromParcel hands the parcel to the private Parcel constructor.
     */
    public static final Parcelable.Creator<MRGSUser> CREATOR = new Creator<MRGSUser>() {
        @Override
        public MRGSUser createFromParcel(Parcel in) {
            return new AuthUser(in);
        }

        @Override
        public MRGSUser[] newArray(int size) {
            return new MRGSUser[size];
        }
    };

    private final String userId;
    private final String nickName;
    private final String firstName;
    private final String lastName;
    private final String middleName;
    private final String fullName;
    private final String birthDate;
    private final String gender;
    private final String avatarUrl;
    private final String location;
    private final String socialId;

    /**
     * build() runs before this constructor and has already replaced every null optional field with
     * "", so none of the copied profile strings is null.
     */
    private AuthUser(@NonNull Builder builder) {
        userId = builder.userId;
        nickName = builder.nickName;
        firstName = builder.firstName;
        lastName = builder.lastName;
        middleName = builder.middleName;
        fullName = builder.fullName;
        birthDate = builder.birthDate;
        gender = builder.gender;
        avatarUrl = builder.avatarUrl;
        location = builder.location;
        socialId = builder.socialId;
    }

    /**
     * Reads in the order writeToParcel writes: userId, nickName, fullName, firstName and so on.
     * That differs from the declaration order. Changing the order on one side only would shift
     * values into the wrong fields.
     */
    private AuthUser(Parcel in) {
        userId = in.readString();
        nickName = in.readString();
        fullName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        middleName = in.readString();
        birthDate = in.readString();
        location = in.readString();
        gender = in.readString();
        avatarUrl = in.readString();
        // The parcel carries no social id, so a user read back from a parcel reports "" here.
        // equals still matches the sender because it compares userId only.
        socialId = "";
    }

    @NonNull
    public static Builder builder(@NonNull String userId, @NonNull String socialId) {
        return new Builder(userId, socialId);
    }

    @NonNull
    @Override
    public String getUserId() {
        return userId;
    }

    @NonNull
    @Override
    public String getNickName() {
        return nickName;
    }

    @NonNull
    @Override
    public String getFirstName() {
        return firstName;
    }

    @NonNull
    @Override
    public String getLastName() {
        return lastName;
    }

    @NonNull
    @Override
    public String getMiddleName() {
        return middleName;
    }

    @NonNull
    @Override
    public String getFullName() {
        return fullName;
    }

    @NonNull
    @Override
    public String getDisplayName() {
        // Precedence is fullName, then first and last name, then nickName. For example, fullName
        // "", firstName "Ann" and lastName "Lee" give "Ann Lee", and the same with lastName ""
        // gives "Ann". nickName is used only when fullName and firstName are both empty, and
        // middleName is never used.
        if (MRGSStringUtils.isNotEmpty(fullName)) {
            return fullName;
        }

        if (MRGSStringUtils.isNotEmpty(firstName)) {
            return MRGSStringUtils.isNotEmpty(lastName) ? firstName + ' ' + lastName : firstName;
        }

        if (MRGSStringUtils.isNotEmpty(nickName)) {
            return nickName;
        }

        // Fixed fallback, returned only when fullName, firstName and nickName are all empty.
        return "No Name";
    }

    @NonNull
    @Override
    public String getBirthDate() {
        return birthDate;
    }

    @NonNull
    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @NonNull
    @Override
    public String getLocation() {
        return location;
    }

    @NonNull
    @Override
    public String getGender() {
        return gender;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field. flags does not affect what
        // is written.
        dest.writeString(userId);
        dest.writeString(nickName);
        dest.writeString(fullName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(middleName);
        dest.writeString(birthDate);
        dest.writeString(location);
        dest.writeString(gender);
        dest.writeString(avatarUrl);
    }

    @Override
    public boolean equals(Object o) {
        // Only the same concrete class can be equal. Two users with the same userId but different
        // names compare equal, which keeps equals consistent with hashCode.
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AuthUser MRGSUser = (AuthUser) o;
        // userId is non-empty for builder-made instances. For parcel-made ones it is whatever
        // readString returned for the first slot.
        return userId.equals(MRGSUser.userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSUser{" +
                "userId='" + userId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", birthDate='" + birthDate + '\'' +
                ", gender='" + gender + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", location='" + location + '\'' +
                ", socialId=" + socialId +
                '}';
    }

    /**
     * The two ids are fixed at creation. Optional fields can be set in any order, and the last
     * call wins. Passing null is allowed and later becomes "".
     */
    public static final class Builder {

        private final String userId;
        private final String socialId;

        private String nickName;
        private String firstName;
        private String lastName;
        private String middleName;
        private String fullName;
        private String birthDate;
        private String gender;
        private String avatarUrl;
        private String location;

        private Builder(@NonNull String userId, @NonNull String socialId) {
            this.userId = userId;
            this.socialId = socialId;
        }

        @NonNull
        public Builder withNickName(@Nullable String nickName) {
            this.nickName = nickName;
            return this;
        }

        @NonNull
        public Builder withFirstName(@Nullable String firstName) {
            this.firstName = firstName;
            return this;
        }

        @NonNull
        public Builder withLastName(@Nullable String lastName) {
            this.lastName = lastName;
            return this;
        }

        @NonNull
        public Builder withMiddleName(@Nullable String middleName) {
            this.middleName = middleName;
            return this;
        }

        @NonNull
        public Builder withFullName(@Nullable String fullName) {
            this.fullName = fullName;
            return this;
        }

        @NonNull
        public Builder withBirthDate(@Nullable String birthDate) {
            this.birthDate = birthDate;
            return this;
        }

        @NonNull
        public Builder withGender(@Nullable String gender) {
            this.gender = gender;
            return this;
        }

        @NonNull
        public Builder withAvatarUrl(@Nullable String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        @NonNull
        public MRGSUser build() {
            // Validation runs before any defaults are filled in, so a builder with an empty id
            // leaves its optional fields untouched and yields no instance.
            Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty");
            Preconditions.checkStringNotEmpty(socialId, "socialId cannot be null");

            // Turning nulls into "" here is what lets the getters keep their @NonNull contract. It
            // writes into the builder itself, so a second build() sees the same values.
            if (nickName == null) {
                nickName = "";
            }

            if (firstName == null) {
                firstName = "";
            }

            if (lastName == null) {
                lastName = "";
            }

            if (middleName == null) {
                middleName = "";
            }

            if (fullName == null) {
                fullName = "";
            }

            if (birthDate == null) {
                birthDate = "";
            }

            if (gender == null) {
                gender = "";
            }

            if (avatarUrl == null) {
                avatarUrl = "";
            }

            if (location == null) {
                location = "";
            }

            // Every call makes a new instance from the builder's current state, so the builder can
            // be changed and built again.
            return new AuthUser(this);
        }
    }
}
