// Stand-in for Play Games v2's GamesSignInClient: no player is signed in until a test's own call (signInPlayer) signs one in.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    private static Player player;

    /** The device's Play Games account: a player signs in, or null signs out. */
    public static synchronized void signInPlayer(Player signedIn) {
        player = signedIn;
    }

    static synchronized Player currentPlayer() {
        return player;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(currentPlayer() != null));
    }

    /** The sign-in page: without a signed-in account the player does not sign in. */
    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }

    /** A one-time server auth code for the game's server (client id), for the signed-in player. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (currentPlayer() == null) {
            return Tasks.forException(new IllegalStateException("No player is signed in."));
        }
        if (serverClientId == null || serverClientId.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Server client id is empty."));
        }
        // Makes up a random code locally, unlike Play Games, which gets the code from its servers.
        return Tasks.forResult("4/" + UUID.randomUUID());
    }
}
