/*
 * Persists one MyGames user as an encrypted file in the MRGS auth directory. save marshals the
 * user as a Parcelable and encodes the bytes with the key string's bytes, and load reverses these
 * steps. Load returns empty instead of throwing when the file read gives null, decoding fails, or
 * unmarshalling throws; clear deletes the file.
 */
package games.my.mrgs.authentication.mygames.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

/* package */ @RestrictTo(RestrictTo.Scope.LIBRARY)
final class UserStorage {
    @NonNull
    private final String fileName;
    @NonNull
    private final String encryptString;

    /**
     * The only way to create the storage; the file name is fixed, so all instances share one user
     * file.
     */
    public static UserStorage createMyGamesStorage(@NonNull final String encryptString) {
        return new UserStorage(encryptString, "mygames.user.dat");
    }

    private UserStorage(@NonNull final String encryptString, @NonNull final String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    public void save(@NonNull MRGSUser user) {
        byte[] userBytes = MRGSParcelableUtil.marshall(user);
        // The key string's bytes are the encode key, so load can only read files saved with the
        // same string.
        byte[] encrypted = MRGS.encode(userBytes, encryptString.getBytes());
        MRGSFileManager.writeFile(encrypted, getUserFile());
    }

    @NonNull
    public Optional<MRGSUser> load() {
        final byte[] encrypted = MRGSFileManager.readFile(getUserFile());
        if (encrypted == null) {
            return Optional.empty();
        }
        final byte[] decrypted = MRGS.decode(encrypted, encryptString.getBytes(), false);
        if (decrypted == null) {
            MRGSLog.error("UserStorage can not decode user");
            return Optional.empty();
        }

        try {
            final MRGSUser user = MRGSParcelableUtil.unmarshall(decrypted, AuthUser.CREATOR);
            // ofNullable together with the null check in fixMissedSocialType turns a null
            // unmarshal result into empty.
            return Optional.ofNullable(fixMissedSocialType(user));
        } catch (Exception e) {
            MRGSLog.error(e);
            return Optional.empty();
        }
    }

    @Nullable
    private MRGSUser fixMissedSocialType(@Nullable MRGSUser user) {
        if (user == null) {
            return null;
        }
        if (MRGSStringUtils.isNotEmpty(user.getSocialId())) {
            return user;
        }
        // Users stored without a social id are rebuilt with the MyGames one.
        return AuthUser.builder(user.getUserId(), "mygames")
                .withNickName(user.getNickName())
                .withFirstName(user.getFirstName())
                .withLastName(user.getLastName())
                .withMiddleName(user.getMiddleName())
                .withFullName(user.getFullName())
                .withBirthDate(user.getBirthDate())
                .withGender(user.getGender())
                .build();
    }

    /**
     * The delete result is not checked, so clearing when no file exists is not an error.
     */
    public void clear() {
        final File file = getUserFile();
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    @NonNull
    private File getUserFile() {
        // The path is rebuilt from MRGSFileManager.getAuthPath on every call.
        final File path = new File(MRGSFileManager.getAuthPath());
        return new File(path, fileName);
    }
}
