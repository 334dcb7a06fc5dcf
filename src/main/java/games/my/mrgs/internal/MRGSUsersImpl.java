/*
 * Tracks the current user as an info map holding userId, loginTime and registerTime. The map is
 * kept in memory and in an encoded file, and is loaded lazily from the file the first time it is
 * needed. setUserId updates or replaces the entry, saves it, notifies listeners, queues a
 * userLogin command and then sends any email stored before login. logoutCurrentUser clears memory
 * and deletes the file. The remaining calls build commands and queue them for sending: cheater
 * reports and JSON data through MRGSTransferManager, and email through an HttpRequest on
 * TransferManager.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.UUID;

import kotlin.Unit;

import kotlinx.coroutines.flow.SharedFlow;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSUsersImpl extends MRGSUsers {

    /**
     * Held in memory only; it is never saved to the file and is cleared on logout.
     */
    private String nickname;
    /**
     * Empty means either that nothing has been loaded yet or that there is no user, so each read
     * while it is empty tries the file again.
     */
    private Optional<MRGSMap> currentUserInfo = Optional.empty();
    /**
     * An email given before any user id exists; the next successful setUserId sends it once and
     * then clears it.
     */
    private String currentEmail = null;
    /**
     * Emits through MRGSUsersKt.notifyUserChanged, which is called after setUserIdInternal changes
     * the user and after logout.
     */
    @NonNull
    public SharedFlow<Unit> getOnUserChangedEvent() {
        return MRGSUsersKt.getOnUserChangedEvent();
    }

    @Override
    @Nullable
    public String getCurrentUserId() {
        return getCurrentUserIdOptional().orElseGet(() -> {
            MRGSLog.d("MRGSUsers#getCurrentUserId user is null");
            return null;
        });
    }

    @NonNull
    @Override
    public Optional<String> getCurrentUserIdOptional() {
        return getCurrentUserInfoOptional().map(it -> (String) it.get("userId"));
    }

    @Override
    public void setUserId(@Nullable final String userId) {
        // One lock covers the update and the follow-up steps, so the login command and the email
        // use the user that was just set.
        synchronized (this) {
            if (setUserIdInternal(userId)) {
                // get() cannot fail here, because true only comes from saveUsersInfo, which
                // returns false when the Optional is empty.
                sendUserInfo(currentUserInfo.get());
                MRGSIntegrationCheck.getInstance().userAuthorizationSuccessful();
                sendEmail(currentEmail);
                currentEmail = null;
            } else {
                // False covers both an empty id and a failed file write. After a failed write the
                // in-memory user has still changed and listeners were told, but no login command
                // or pending email goes out.
                MRGSLog.d("MRGSUsers#setUserId returned false");
            }
        }
    }

    @Override
    @Nullable
    public String getNickname() {
        return nickname;
    }

    @Override
    public void setNickname(@Nullable final String nickname) {
        this.nickname = nickname;
    }

    @VisibleForTesting
    boolean setUserIdInternal(@Nullable final String userId) {
        MRGSLog.d("MRGSUsers.setUserId: " + userId);
        // Rejected before any side effect, so an empty id never reaches tracking, the service or
        // the file.
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.error("userId must not be null or empty");
            return false;
        }

        MRGSMobTrackingDispatcher.dispatchUserId(userId);

        ((MRGServiceImpl) MRGService.getInstance()).setCustomerUserId(userId);

        // This call may load the saved user from the file first. Because empty ids are rejected
        // above, the "" fallback never matches. Logging in again as the same user refreshes only
        // loginTime and keeps registerTime.
        if (getCurrentUserIdOptional().orElse("").equals(userId)) {
            currentUserInfo.ifPresent(it -> it.setObject("loginTime", (int) MRGS.timeUnix()));
        } else {
            // Any other id replaces the whole entry, so registerTime restarts at the current time.
            currentUserInfo = Optional.of(createUserEntry(userId));
        }
        // Told once the new user is current, as listeners read the current user when they hear it.
        MRGSUsersKt.notifyUserChanged();
        // The save result becomes the return value, so it decides whether setUserId sends the
        // login.
        return saveUsersInfo(currentUserInfo);
    }

    @NonNull
    private MRGSMap createUserEntry(final String userId) {
        MRGSLog.function();
        final MRGSMap map = new MRGSMap();
        map.addObject("userId", userId);
        // Both times come from separate MRGS.timeUnix calls and are cast to int.
        map.addObject("loginTime", (int) MRGS.timeUnix());
        map.addObject("registerTime", (int) MRGS.timeUnix());
        return map;
    }

    @VisibleForTesting
    synchronized boolean saveUsersInfo(Optional<MRGSMap> usersInfo) {
        if (!usersInfo.isPresent()) {
            MRGSLog.error("can`t save, usersInfo is null");
            return false;
        }

        try {
            // The map is archived, encoded with key bytes taken from MRGSDefine and written to
            // getUserInfoPath. loadUserInfo reverses these steps with the same key, so any change
            // must be made in both places.
            return MRGSFileManager.writeFile(MRGS.encode(MRGSArchive
                            .archiveWithObject(usersInfo.get())
                            .encodeObject(),
                    MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes()),
                    getUserInfoPath());
        } catch (Exception e) {
            // Any archive, encode or write exception becomes false.
            MRGSLog.error("can`t save, usersInfo is null " + e.getMessage(), e);
            return false;
        }
    }

    private void sendUserInfo(final MRGSMap userInfo) {
        MRGSLog.function();
        final MRGSMap openCommand = new MRGSMap();
        // Command shape: GET carries the action name and POST carries the user map under "user".
        // After queueing it, a reload of server data is requested.
        openCommand.addObject("GET", new MRGSMap("action", "userLogin"));
        final MRGSMap parameters = new MRGSMap();
        parameters.addObject("user", userInfo);
        openCommand.addObject("POST", parameters);
        MRGSTransferManager.addToSendingBuffer(openCommand);
        MRGSServerData.getInstance().loadData();
    }

    @Nullable
    @Override
    public MRGSUser getCurrentUser() {
        final MRGSMap userInfo = getCurrentUserInfoOptional().orElse(null);
        if (userInfo == null) {
            MRGSLog.d("MRGSUsers#getCurrentUser user is null");
            return null;
        }
        return MRGSUserImpl.from(userInfo);
    }

    @NonNull
    private Optional<MRGSMap> getCurrentUserInfoOptional() {
        // The unsynchronized check skips the lock once a user is held, and the recheck inside the
        // lock keeps two threads from both loading. With no file, the entry stays empty and the
        // file is read again on the next call.
        if (!currentUserInfo.isPresent()) {
            synchronized (this) {
                if (!currentUserInfo.isPresent()) {
                    currentUserInfo = loadUserInfo();
                }
            }
        }
        return currentUserInfo;
    }

    @NonNull
    @VisibleForTesting
    Optional<MRGSMap> loadUserInfo() {
        try {
            final byte[] data = MRGSFileManager.readFile(getUserInfoPath());
            // No file data means no saved user.
            if (data == null) {
                return Optional.empty();
            }
            final byte[] bytes = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes();
            // A null result from decode falls through to the empty return below.
            final byte[] decoded = MRGS.decode(data, bytes);
            if (decoded != null) {
                final MRGSArchive archive = MRGSArchive.archiveWithData(decoded);
                // If the archive holds a non-MRGSMap, the cast throws, and the catch below turns
                // that into empty.
                return Optional.ofNullable((MRGSMap) archive.decodeObject());
            }
        } catch (Exception e) {
            MRGSLog.error("MRGSUsers loadUsersInfo error decoding userinfo", e);
        }
        return Optional.empty();
    }

    @Override
    public void logoutCurrentUser() {
        synchronized (this) {
            nickname = null;
            // Memory is cleared before the file is deleted, and the delete result is ignored.
            currentUserInfo = Optional.empty();
            resetUserInfo();
            MRGSUsersKt.notifyUserChanged();
        }
    }

    private boolean resetUserInfo() {
        // False when the file is absent or cannot be deleted.
        return new File(getUserInfoPath()).delete();
    }

    @Override
    public String generateUserIdentifier() {
        // A random UUID hashed with md5; the result is not stored or set as the user.
        return MRGS.md5(UUID.randomUUID().toString());
    }

    @Override
    public void markUserAsCheater(final int want, final int have) {
        // A null text means the params get no comment key.
        this.markUserAsCheater(want, have, null);
    }

    @Override
    public void markUserAsCheater(final int want, final int have, final String text) {
        final MRGSMap url = new MRGSMap();
        final MRGSMap params = new MRGSMap();
        params.addObject("want", want);
        params.addObject("have", have);
        if (text != null) {
            params.addObject("comment", text);
        }
        // The POST wraps the want/have map under "params", not directly.
        url.put("GET", new MRGSMap("action", "userCheater"));
        url.put("POST", new MRGSMap("params", params));
        MRGSTransferManager.addToSendingBuffer(url);
    }

    @Override
    public void sendUserJsonData(final String data) {
        // Empty data is dropped without logging.
        if (MRGSStringUtils.isEmpty(data)) {
            return;
        }

        final MRGSMap map = new MRGSMap();
        final MRGSMap parameters = new MRGSMap();
        // With no user, an empty string is sent as the id.
        parameters.addObject("userId", getCurrentUserIdOptional().orElse(""));
        parameters.addObject("jsonDada", data);
        map.put("GET", new MRGSMap("action", "userJsonData"));
        map.put("POST", parameters);
        MRGSTransferManager.addToSendingBuffer(map);
    }

    @Override
    public void setEmail(final String email) {
        if (MRGSStringUtils.isEmpty(email)) {
            return;
        }
        // May load the saved user from the file first.
        final String userId = getCurrentUserId();
        if (MRGSStringUtils.isNotEmpty(userId)) {
            sendEmail(email);
        } else {
            MRGSLog.vp("User email saved to send after login");
            // Only the latest pending email is kept; a second call before login overwrites the
            // first.
            currentEmail = email;
        }
    }

    @VisibleForTesting
    String getUserInfoPath() {
        // One fixed file in the pasteboard directory, shared by load, save and reset.
        return MRGSFileManager.getPastboardPath() + "mrgsuser" + ".properties";
    }

    private void sendEmail(final String email) {
        if (MRGSStringUtils.isEmpty(email)) {
            return;
        }
        MRGSLog.vp("Sending user email");
        // Runs once the device id arrives. getCurrentUserId is read inside the callback, not at
        // the time sendEmail was called.
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            try {
                final JSONObject data = new JSONObject();
                data.put("email", email);
                data.put("userId", getCurrentUserId());
                data.put("deviceId", deviceId);
                final String id = MRGSApplication.getInstance().getAppId();
                // The endpoint is built from the app id plus "email/add/", and the JSON body
                // carries email, userId and deviceId.
                final String url = ((MRGServiceImpl) MRGService.getInstance()).getHost().makeEndpoint(id, "email/add/");
                final HttpRequest request = new HttpRequest.Builder()
                        .url(url).post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, data.toString()))
                        .build();
                TransferManager.addRequestToBuffer(request);
            } catch (JSONException e) {
                // On a JSON error the email is dropped after a debug log, and it is not kept for
                // retry.
                MRGSLog.d("MRGSUsers can't send email: " + e.getMessage());
            }
        });
    }
}
