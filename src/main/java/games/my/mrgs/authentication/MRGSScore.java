package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

/**
 * A read-only object that represents MRGS Score.
 */
public interface MRGSScore {

    /**
     * Id of a leaderboard the score belongs to.
     *
     * @return the id of a leaderboard.
     */
    @NonNull
    String getLeaderboardId();

    /**
     * A numeric ranking for the user score.
     *
     * @return leaderboard ranking
     */
    long getRank();

    /**
     * The numeric score for the user.
     *
     * @return numerical score for current user
     */
    long getRawScore();

    /**
     * User display ranking.
     *
     * @return user display ranking.
     */
    @NonNull
    String getDisplayRank();

    /**
     * The score for the user as a display string.
     *
     * @return score for current user as a string
     */
    @NonNull
    String getDisplayScore();

    /**
     * Returns the user score belongs to.
     *
     * @return user instance
     */
    @NonNull
    MRGSUser getPlayer();

    /**
     * The social network identifier from which the user score was taken from.
     *
     * @return the social network identifier
     */
    @NonNull
    String getSocialId();

}
