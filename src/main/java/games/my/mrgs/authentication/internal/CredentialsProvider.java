/*
 * Builds the list of network-token maps for logged-in social accounts. Only MyGames is checked:
 * when it is logged in and has a non-null token, the list gets one map with "network" set to
 * "mygames" and "token" set to the access-token string. Otherwise the list is empty.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.functions.Provider;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class CredentialsProvider implements Provider<List<MRGSMap>> {

	private static final String NETWORK_MY_GAMES = "mygames";
	private static final String NETWORK_FB = "fb";

	private static final String J_NETWORK = "network";
	private static final String J_TOKEN = "token";

	private CredentialsProvider() {}

	@NonNull
	@Override
	public List<MRGSMap> get() {
		// The capacity of 1 matches the single network that can be added here.
		final List<MRGSMap> socialNetworks = new ArrayList<>(1);

		final MRGSAuthentication myGames = MRGSMyGames.getInstance();
		if (myGames.isLoggedIn()) {
			// The cast requires MRGSMyGames.getInstance() to return a MyGamesWrapper. Any other
			// type would throw ClassCastException.
			final MRGSAccessToken token = ((MyGamesWrapper) myGames).getAccessToken();
			applyCredentials(socialNetworks, token);
		}

		return socialNetworks;
	}

	private void applyCredentials(@NonNull List<MRGSMap> socials, @Nullable MRGSAccessToken accessToken) {
		// Being logged in with a null token adds nothing, so the result can still be an empty
		// list.
		if (accessToken != null) {
			final MRGSMap social = new MRGSMap();
			social.put(J_NETWORK, NETWORK_MY_GAMES);
			social.put(J_TOKEN, accessToken.getAccessToken());
			socials.add(social);
		}
	}
}
