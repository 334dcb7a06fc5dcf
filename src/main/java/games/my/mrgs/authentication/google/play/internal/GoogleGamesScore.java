/*
 * Combines a Play Games LeaderboardScore with a leaderboard ID, player and social ID supplied by
 * the caller. Rank, display rank, raw score and display score are read from the wrapped score on
 * each call. The other three values are fixed at construction.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GoogleGamesScore implements MRGSScore {

    private final String leaderBoardId;
    private final LeaderboardScore score;
    private final MRGSUser player;
    private final String socialId;

    /**
     * All four values are stored as given without checks, so the getters report exactly what the
     * caller passed in.
     */
    GoogleGamesScore(@NonNull String leaderBoardId,
                     @NonNull LeaderboardScore score,
                     @NonNull MRGSUser player,
                     @NonNull String socialId) {
        this.leaderBoardId = leaderBoardId;
        this.score = score;
        this.player = player;
        this.socialId = socialId;
    }

    @NonNull
    @Override
    public String getLeaderboardId() {
        return leaderBoardId;
    }

    @Override
    public long getRank() {
        return score.getRank();
    }

    @NonNull
    @Override
    public String getDisplayRank() {
        return score.getDisplayRank();
    }

    @Override
    public long getRawScore() {
        return score.getRawScore();
    }

    @NonNull
    @Override
    public String getDisplayScore() {
        return score.getDisplayScore();
    }

    @NonNull
    @Override
    public MRGSUser getPlayer() {
        return player;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

}
