/*
 * Static reporters for social-network events: login, invites, friend counts and user profile. Each
 * method builds a POST map of parameters and pairs it with a GET map naming the action
 * ("socialLogin", "socialInvite", "socialFriends" or "socialUser"). It hands the pair to
 * MRGSTransferManager.addToSendingBuffer and then writes a verbose log line. The methods share no
 * state.
 */
package games.my.mrgs;

import android.os.Bundle;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.DeviceUtils;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class MRGSSocial {

    public static void onLogin(String social) {

        MRGSLog.function(true);

        final MRGSMap params = new MRGSMap();

        params.put("social", social);

        MRGSMap event = new MRGSMap();
        event.put("GET", new MRGSMap("action", "socialLogin"));
        event.put("POST", params);

        MRGSTransferManager.addToSendingBuffer(event);

        // This log line follows the buffer call directly and does not wait on any server response.
        MRGSLog.v("Social login_fragment event has successfully sent");
    }

    public static void onInvite(String social, int invitedCount) {

        MRGSLog.function(true);

        final MRGSMap params = new MRGSMap();

        params.put("social", social);
        params.put("invitedCount", invitedCount);

        MRGSMap event = new MRGSMap();
        event.put("GET", new MRGSMap("action", "socialInvite"));
        event.put("POST", params);

        MRGSTransferManager.addToSendingBuffer(event);

        MRGSLog.v("Social invite event has successfully sent");
    }

    public static void setFriends(String social, int socialFriendsCount, Bundle bundle) {

        MRGSLog.function(true);

        final MRGSMap params = new MRGSMap();

        params.put("social", social);

        params.put("count", socialFriendsCount);

        // The bundle may be null; its entries are copied after "social" and "count", so a bundle
        // key with either name replaces that value.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                params.put(key, bundle.get(key));
            }
        }

        MRGSMap event = new MRGSMap();
        event.put("GET", new MRGSMap("action", "socialFriends"));
        event.put("POST", params);

        MRGSTransferManager.addToSendingBuffer(event);

        MRGSLog.v("Social friends has successfully sent");
    }

    // userInfo must not be null, since containsKey is called on it without a check; each field is
    // copied only when its key is present.
    public static void setUserInfo(Bundle userInfo) {

        MRGSLog.function(true);

        final MRGSMap params = new MRGSMap();

        // Personal profile fields are sent only when anonymization is off
        if (!DeviceUtils.isAnonymizationEnabled) {
            if (userInfo.containsKey("name")) {
                params.put("socialName", userInfo.getString("name"));
            }

            if (userInfo.containsKey("nick")) {
                params.put("socialNick", userInfo.getString("nick"));
            }

            if (userInfo.containsKey("gender")) {
                params.put("socialGender", userInfo.getString("gender"));
            }

            if (userInfo.containsKey("birthDate")) {
                params.put("socialBirthDate", userInfo.getString("birthDate"));
            }

            if (userInfo.containsKey("avatarUrl")) {
                params.put("socialAvatarUrl", userInfo.getString("avatarUrl"));
            }
        }


        // The network name, user id and tokens are sent whatever the anonymization setting.
        if (userInfo.containsKey("social")) {
            params.put("social", userInfo.getString("social"));
        }

        if (userInfo.containsKey("userId")) {
            params.put("socialUserId", userInfo.getString("userId"));
        }

        if (userInfo.containsKey("accessToken")) {
            params.put("socialAccessToken", userInfo.getString("accessToken"));
        }

        if (userInfo.containsKey("tokenSecret")) {
            params.put("socialTokenSecret", userInfo.getString("tokenSecret"));
        }

        if (userInfo.containsKey("expirationDate")) {
            // Read with getLong, so a value stored under another type comes through as Bundle's
            // default of 0.
            params.put("socialExpirationDate", userInfo.getLong("expirationDate"));
        }

        MRGSMap event = new MRGSMap();

        event.put("GET", new MRGSMap("action", "socialUser"));
        event.put("POST", params);

        MRGSTransferManager.addToSendingBuffer(event);

        MRGSLog.v("Social user info has been sent");
    }
}
