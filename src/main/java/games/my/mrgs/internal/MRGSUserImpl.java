/*
 * Wraps a user-info MRGSMap as an immutable MRGSUser. It copies the user id and two integer
 * timestamps out of the map when constructed. toMap writes them back under the same keys, so from
 * and toMap round-trip.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUser;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSUserImpl implements MRGSUser {

    private final String userId;

    private final int loginTime;

    private final int registrationTime;

    @VisibleForTesting
    MRGSUserImpl(@NonNull MRGSMap userInfo) {
        this.userId = (String) userInfo.get("userId");
        // The value is cast to Integer, so a stored time must be an Integer; the default 0 already
        // is one.
        this.loginTime = (Integer) userInfo.get("loginTime", 0);
        // The stored key is registerTime, not registrationTime, and toMap writes that same key
        // back.
        this.registrationTime = (Integer) userInfo.get("registerTime", 0);
    }

    @NonNull
    public static MRGSUser from(@NonNull MRGSMap userInfo) {
        return new MRGSUserImpl(userInfo);
    }

    @NonNull
    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public int getLoginTime() {
        return loginTime;
    }

    @Override
    public int getRegistrationTime() {
        return registrationTime;
    }

    @NonNull
    @Override
    public MRGSMap toMap() {
        final MRGSMap map = new MRGSMap();
        map.addObject("userId", userId);
        map.addObject("loginTime", loginTime);
        // These keys match the ones the constructor reads, so MRGSUserImpl.from(user.toMap())
        // rebuilds the same id and times.
        map.addObject("registerTime", registrationTime);
        return map;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSUser{" +
                "userId='" + userId + '\'' +
                ", loginTime=" + loginTime +
                ", registrationTime=" + registrationTime +
                '}';
    }
}
