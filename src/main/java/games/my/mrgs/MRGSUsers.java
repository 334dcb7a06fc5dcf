/*
 * Abstract API for the current user, reached through getInstance. getInstance builds a single
 * MRGSUsersImpl on first use, using double-checked locking on a volatile field. The abstract
 * methods cover the current user and its id, nickname, logout, cheater marking, email and custom
 * JSON data.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.utils.optional.Optional;

abstract public class MRGSUsers {

    /**
     * Volatile, so a thread that sees a non-null value also sees a fully built instance.
     */
    private static volatile MRGSUsers instance = null;
    
    @NonNull
    public static MRGSUsers getInstance() {
        // Reads the volatile field once on the fast path and locks only while the field is still
        // null.
        MRGSUsers localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSUsers.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MRGSUsersImpl();
                    instance = localInstance;
                }
            }
        }

        return localInstance;
    }

	public abstract String generateUserIdentifier();

	@Nullable
	public abstract MRGSUser getCurrentUser();

	@NonNull
    public abstract Optional<String> getCurrentUserIdOptional();

	public abstract void logoutCurrentUser();

	@Nullable
	public abstract String getCurrentUserId();

	@Nullable
	public abstract String getNickname();

	public abstract void setNickname(@Nullable String nickname);

	public abstract void markUserAsCheater(int cheatType, int cheatRank, String description);

	public abstract void markUserAsCheater(int cheatType, int cheatRank);

	public abstract void setUserId(@Nullable String userId);

	public abstract void sendUserJsonData(String jsonString);

	public abstract void setEmail(String email);
}
