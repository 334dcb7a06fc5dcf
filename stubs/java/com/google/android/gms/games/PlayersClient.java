// Stand-in for Play Games v2's PlayersClient: the signed-in player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        Player player = GamesSignInClient.currentPlayer();
        return player != null ? Tasks.forResult(player) : Tasks.forException(new IllegalStateException("No player is signed in."));
    }
}
