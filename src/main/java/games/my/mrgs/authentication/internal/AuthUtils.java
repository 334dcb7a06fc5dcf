/*
 * Static helpers for the authentication module. They resolve MyGames sign-in parameters from
 * explicitly passed module params or from a JSON config block, check access-token expiry against
 * MRGS.timeUnix(), and flatten a user or a token into a Bundle under fixed keys.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AuthUtils {

	/**
	 * This is 300 seconds. It is compared against the gap between a token's expiration date and
	 * MRGS.timeUnix().
	 */
	private static final long MIN_EXPIRED_TIME = TimeUnit.MINUTES.toSeconds(5);

	@Nullable
	static MRGSMyGamesAuthParams findMyGamesParams(@NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, @NonNull Map<String, JSONObject> jsons) {
		// Explicit params take priority. The "MyGames" JSON block is read only when no params
		// object is registered under this class key.
		if (moduleParams.containsKey(MRGSMyGamesAuthParams.class)) {
			return (MRGSMyGamesAuthParams) moduleParams.get(MRGSMyGamesAuthParams.class);
		}

		JSONObject app = jsons.get("MyGames");
		return parseMyGamesAuth(app);
	}

	@VisibleForTesting
	@Nullable
	static MRGSMyGamesAuthParams parseMyGamesAuth(@Nullable JSONObject app) {
		// A missing block, or an "enable" flag that is false or absent, yields null. A missing
		// clientId or host becomes "" through optString.
		if (app == null) {
			return null;
		}

		final boolean enable = app.optBoolean("enable", false);
		if (!enable) {
			return null;
		}

		final String clientId = app.optString("clientId");
		final MRGSMyGamesAuthParams params = MRGSMyGamesAuthParams.init(clientId);
		params.setHost(app.optString("host"));
		params.setDevEnvironment(app.optBoolean("devEnvironmentEnabled", false));
		return params;
	}

	public static boolean isExpired(@NonNull MRGSAccessToken token) {
		final long expirationDate = token.getExpirationDate();
		// An expiration date of zero or less means the token has no expiry and is never treated as
		// expired. A date equal to now already counts as expired.
		return expirationDate > 0 && expirationDate <= MRGS.timeUnix();
	}

	public static boolean isAlmostExpired(@NonNull MRGSAccessToken token) {
		final long expirationDate = token.getExpirationDate();
		// With 299 seconds left this is true, and with 301 left it is false. An already expired
		// token gives a negative gap and so is also true. A non-positive date always gives false.
		return expirationDate > 0 && (expirationDate - MRGS.timeUnix()) <= MIN_EXPIRED_TIME;
	}

	@NonNull
	public static Bundle toBundle(@NonNull String socialId, @NonNull MRGSUser user) {
		final Bundle data = new Bundle();
		data.putString("social", socialId);
		data.putString("userId", user.getUserId());
		data.putString("name", user.getFullName());
		data.putString("nick", user.getNickName());
		data.putString("birthDate", user.getBirthDate());
		data.putString("gender", user.getGender());
		data.putString("avatarUrl", user.getAvatarUrl());
		return data;
	}

	@NonNull
	public static Bundle toBundle(MRGSAccessToken token) {
		final Bundle data = new Bundle();
		if (token != null) {
			data.putString("accessToken", token.getAccessToken());
			data.putString("tokenSecret", token.getTokenSecret());
			data.putLong("expirationDate", token.getExpirationDate());
		}
		return data;
	}

}
