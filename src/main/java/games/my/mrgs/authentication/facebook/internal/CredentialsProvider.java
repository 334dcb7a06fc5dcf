/*
 * Builds the list of signed-in social-network credentials that other modules pull through the
 * Provider interface. Only the Facebook module adds to it, and it adds at most one entry. Each get
 * reads the current login state afresh, so a logout between calls leaves the next list empty.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.internal.functions.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the Facebook token of a logged-in user to other modules, which find it by name.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class CredentialsProvider implements Provider<List<MRGSMap>> {

	private static final String NETWORK_FB = "fb";

	private static final String J_NETWORK = "network";
	private static final String J_TOKEN = "token";

	private CredentialsProvider() {}

	@NonNull
	@Override
	public List<MRGSMap> get() {
		// Capacity of one, since Facebook is the only network this provider can add.
		final List<MRGSMap> socialNetworks = new ArrayList<>(1);

		final MRGSAuthentication facebook = MRGSFacebook.getInstance();
		if (facebook.isLoggedIn()) {
			// The cast depends on MRGSFacebook.getInstance returning a FacebookWrapper; any other
			// implementation throws ClassCastException here.
			final MRGSAccessToken token = ((FacebookWrapper) facebook).getAccessToken();
			// A logged-in state with no token still yields an empty list, never an entry whose
			// token is null.
			if (token != null) {
				final MRGSMap social = new MRGSMap();
				// Each entry is a map like {network: fb, token: <access token>}, and consumers
				// look it up by these two keys.
				social.put(J_NETWORK, NETWORK_FB);
				social.put(J_TOKEN, token.getAccessToken());
				socialNetworks.add(social);
			}
		}

		return socialNetworks;
	}
}
