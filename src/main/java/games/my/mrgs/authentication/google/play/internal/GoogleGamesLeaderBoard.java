/*
 * Exposes a Play Games Leaderboard's ID, display name and score order through the MRGS leaderboard
 * interface.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.android.gms.games.leaderboard.Leaderboard;

import games.my.mrgs.authentication.MRGSLeaderBoards;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GoogleGamesLeaderBoard implements MRGSLeaderBoards.MRGSLeaderboard {

    private final Leaderboard leaderboard;

    public GoogleGamesLeaderBoard(Leaderboard leaderboard) {
        this.leaderboard = leaderboard;
    }

    @NonNull
    @Override
    public String getLeaderboardId() {
        return leaderboard.getLeaderboardId();
    }

    @NonNull
    @Override
    public String getName() {
        return leaderboard.getDisplayName();
    }

    @Override
    public boolean isAscending() {
        // True only when the score order reported by Play Games equals 1; any other order value
        // reads as not ascending.
        return leaderboard.getScoreOrder() == 1;
    }

}
