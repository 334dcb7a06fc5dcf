/*
 * Declares the public entry point of the support feature: a lazily created, process-wide singleton
 * that is always a MyGamesSupportWrapper, behind an abstract API. Through that API callers show
 * the support widget (with an optional MRGSMyGamesSupportWidgetConfig and error callback), request
 * or cancel account deletion, check tickets, and set a custom user id or a notification listener.
 * Results come back asynchronously through Consumer or BiConsumer callbacks carrying an MRGSError.
 * The nested WidgetTheme ties each theme to a string name. The nested Credential pairs a social
 * network with a token, which config objects carry and convert to an MRGSMap.
 */
package games.my.mrgs.support;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.support.internal.MyGamesSupportWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

public abstract class MRGSMyGamesSupport {

    /**
     * Public integer codes in two ranges, 1010–1011 and 1020–1023; callers compare against these
     * constants, so changing a value changes what matches.
     */
    public static final int ERROR_USER_NOT_SET = 1010;

    public static final int ERROR_PROJECT_ID_INVALID = 1011;

    public static final int UNKNOWN_ERROR = 1020;

    public static final int INVALID_PARAMS = 1021;

    public static final int NETWORK_ERROR = 1022;

    public static final int TICKET_NOT_FOUND = 1023;

    /**
     * Volatile is required for the double-checked locking in getInstance: it makes sure another
     * thread never sees a reference to a half-built wrapper.
     */
    private static volatile MRGSMyGamesSupport instance;

    @NonNull
    public static MRGSMyGamesSupport getInstance() {
        // The volatile field is read once into a local, so the fast path after creation costs a
        // single volatile read.
        MRGSMyGamesSupport localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGamesSupport.class) {
                // The field is checked again under the lock, so two threads that both saw null on
                // the first check still create only one wrapper.
                localInstance = instance;
                if (localInstance == null) {
                    // The field and the local are assigned together, so the method returns the
                    // same object it published.
                    localInstance = instance = new MyGamesSupportWrapper();
                }
            }
        }
        return localInstance;
    }

    @Nullable
    public abstract String getCustomUserId();

    public abstract void setCustomUserId(@Nullable String userId);

    public abstract void show(@NonNull final Activity activity);

    public abstract void show(@NonNull final Activity activity, @Nullable final Consumer<MRGSError> onError);

    public abstract void show(@NonNull final Activity activity, @Nullable final MRGSMyGamesSupportWidgetConfig config);

    public abstract void show(@NonNull final Activity activity, @Nullable final MRGSMyGamesSupportWidgetConfig config, @Nullable final Consumer<MRGSError> onError);

    public abstract void requestAccountDeletion(@NonNull final BiConsumer<MRGSMyGamesSupportTicket, MRGSError> onComplete);

    public abstract void cancelAccountDeletionRequest(final long ticketId, @NonNull final Consumer<MRGSError> onComplete);

    public abstract void checkTickets(@NonNull final BiConsumer<Integer, MRGSError> onComplete);

    public abstract void setSupportNotificationListener(@Nullable final MRGSMyGamesSupportNotificationListener listener);


    public enum WidgetTheme {

        LIGHT("light-default"),
        DARK("dark-default"),
        DARK_ORANGE("dark-orange"),
        SYSTEM("");

        public final String themeName;

        WidgetTheme(@NonNull final String themeName) {
            this.themeName = themeName;
        }

    }

    /**
     * Immutable, parcelable pair of a network and a token. Equality compares the enum by identity
     * and the token by content, and hashCode combines them as network hash times 31 plus token
     * hash. The token must be non-null, because both methods dereference it.
     */
    public static final class Credential implements Parcelable {

        public enum SocialNetwork {

            FACEBOOK("fb"),
            MY_GAMES("mygames");

            final String shortName;

            SocialNetwork(@NonNull final String shortName) {
                this.shortName = shortName;
            }

        }

        private static final String J_NETWORK = "network";
        private static final String J_TOKEN = "token";

        public final SocialNetwork socialNetwork;
        public final String token;

        public Credential(@NonNull final SocialNetwork socialNetwork, @NonNull final String token) {
            this.socialNetwork = socialNetwork;
            this.token = token;
        }

        @NonNull
        public MRGSMap toMRGSMap() {
            final MRGSMap result = new MRGSMap();
            // The map stores the network's short name, not the enum name; for example, FACEBOOK
            // becomes "fb" under the key "network".
            result.put(J_NETWORK, socialNetwork.shortName);
            result.put(J_TOKEN, token);
            return result;
        }

        @Override public boolean equals(Object o) {
            if ( this == o ) return true;
            if ( o == null || getClass() != o.getClass() ) return false;

            final Credential other = (Credential) o;
            return socialNetwork == other.socialNetwork && token.equals(other.token);
        }

        @Override public int hashCode() {
            return socialNetwork.hashCode() * 31 + token.hashCode();
        }

        /**
         * Used by Parcel to rebuild credentials, for example by createTypedArrayList in
         * MRGSMyGamesSupportWidgetConfig.
         */
        public static final Creator<Credential> CREATOR = new Creator<Credential>() {
            @Override
            public Credential createFromParcel(Parcel in) {
                return new Credential( in );
            }

            @Override
            public Credential[] newArray(int size) {
                return new Credential[size];
            }
        };

        Credential(Parcel in) {
            // Reads in the same order writeToParcel writes: first the enum ordinal as an int, then
            // the token string. The ordinal indexes values(), so the reader and writer must agree
            // on the constant order.
            socialNetwork = SocialNetwork.values()[in.readInt()];
            token = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int i) {

            // Writes the enum position, not its name; for example, MY_GAMES is written as 1.
            dest.writeInt(socialNetwork.ordinal());
            dest.writeString(token);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

}
