package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * MRGSLeaderBoards is a MRGS implementation of leader boards service.
 */
public interface MRGSLeaderBoards {

    /**
     * Identifies a board for the overloads that take an object instead of an ID string.
     */
    interface MRGSLeaderboard {
        /**
         * @return a leaderboard id
         */
        @NonNull
        String getLeaderboardId();
        /**
         * @return a leaderboard name
         */
        @NonNull
        String getName();
        /**
         * @return in which order results are displayed: ascending or descending
         */
        boolean isAscending();
    }

    /**
     * Callback for show and showAll
     */
    interface MRGSShowLeaderboardCallback {

        /**
         * Called when the Leaderboard UI view was dismissed.
         */
        void onSuccess();

        /**
         * Called, when showing the leaderboard view fails.
         *
         * @param leaderboardId a leaderboard id
         * @param error         The reason of failure
         */
        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    /**
     * A callback for submitting a score to a leaderboard.
     */
    interface MRGSSubmitScoreCallback {

        /**
         * Called, when the score is updated successfully.
         *
         * @param leaderboardId a leaderboard id
         * @param score         a score that was sent
         */
        void onSuccess(@NonNull String leaderboardId, long score);

        /**
         * Called, when updating the score has not succeeded.
         *
         * @param leaderboardId a leaderboard id that error appeared in the request for it
         * @param error         The reason of failure
         */
        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    /**
     * Callback for getCurrentPlayerScore
     */
    interface MRGSGetScoreCallback {

        /**
         * Called, when the MRGSScore is received
         *
         * @param mrgsLeaderboardScore the MRGSScore received
         */
        void onSuccess(@NonNull MRGSScore mrgsLeaderboardScore);

        /**
         * Called, when fetching the current player score has not succeeded.
         *
         * @param leaderboardId a leaderboard id that error appeared in the request for it
         * @param error         The reason of failure
         */
        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    /**
     * Callback for getList
     */
    interface MRGSLeaderboardListCallback {

        /**
         * Called when a list of leaderboards is successfully loaded.
         *
         * @param mrgsLeaderboards fetched leaderboards list
         */
        void onSuccess(@NonNull List<MRGSLeaderboard> mrgsLeaderboards);

        /**
         * Called, when loading the list of leaderboards fails.
         *
         * @param error The reason of failure
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * Callback for getTopScores, getPlayerCenteredScores and getMoreScores
     */
    interface MRGSGetScoreListCallback {

        /**
         * Called, when the list of scores is received.
         *
         * @param mrgsLeaderboardScores the MRGSScore list received
         */
        void onSuccess (@NonNull List<MRGSScore> mrgsLeaderboardScores);

        /**
         * Called, when fetching the list of scores has not succeeded.
         *
         * @param leaderboardId a leaderboard id that error appeared in the request for it
         * @param error         The reason of failure
         */
        void onError (@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    /**
     * Submits the player's score to the leaderboard.
     *
     * @param leaderboardId The ID of a leaderboard.
     * @param score         a score that was sent
     * @param callback      The callback is called with success or error
     */
    void submitScore(@NonNull String leaderboardId, long score, @NonNull MRGSSubmitScoreCallback callback);

    /**
     * Renders the default leaderboard UI.
     *
     * @param callback The callback is called with success or error
     */
    void showAll(@NonNull MRGSShowLeaderboardCallback callback);

    /**
     * Renders the default leaderboard UI with opened leaderboard identified by leaderboardId.
     *
     * @param leaderboardId The ID of the leaderboard.
     * @param callback      The callback is called with success or error
     */
    void show(@NonNull String leaderboardId, @NonNull MRGSShowLeaderboardCallback callback);

    /**
     * Loads the score of the current player.
     *
     * @param leaderboardId The ID of a leaderboard.
     * @param timeSpan      The interval for which the data should be returned.
     * @param collection    Which scores should be returned.
     * @param callback      The callback is called with success or error
     */
    void getCurrentPlayerScore(@NonNull String leaderboardId, int timeSpan, int collection,
                               @NonNull MRGSGetScoreCallback callback);

    /**
     * Loads the scores that are close to the player's score.
     *
     * @param leaderboardId The ID of a leaderboard.
     * @param timeSpan      The interval for which the data should be returned.
     * @param collection    Which scores should be returned.
     * @param count         Defines the number of result scores.
     * @param forceReload   Forcefully refresh the scores.
     * @param callback      The callback is called with success or error
     */
    void getPlayerCenteredScores(@NonNull String leaderboardId, int timeSpan, int collection, int count,
                                 boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    /**
     * Loads the top scores of a leaderboard filtered by the given parameters.
     *
     * @param leaderboardId The ID of a leaderboard.
     * @param timeSpan      The interval for which the data should be returned.
     * @param collection    Which scores should be returned.
     * @param count         Defines the number of requested top scores.
     * @param forceReload   Forcefully refresh the scores.
     * @param callback      The callback is called with success or error
     */
    void getTopScores(@NonNull String leaderboardId, int timeSpan, int collection, int count,
                      boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    /**
     * Gets a list of leaderboards.
     *
     * @param forceReload Force to load data from server
     * @param callback    The callback is called with success or error
     */
    void getList(boolean forceReload, @NonNull MRGSLeaderboardListCallback callback);

    /**
     * Loads more scores of a leaderboard filtered by the given parameters.
     *
     * @param leaderboardId The ID of a leaderboard.
     * @param start         Minimum ranking of the loaded scores
     * @param count         Defines the number of result scores.
     * @param callback      The callback is called with success or error
     */
    void getMoreScores(@NonNull String leaderboardId, int start, int count,
                       @NonNull MRGSGetScoreListCallback callback);

    /**
     * Submits the player's score to the leaderboard.
     *
     * @param leaderboard a MRGSLeaderboard object.
     * @param score       a score that was sent
     * @param callback    The callback is called with success or error
     */
    void submitScore(@NonNull MRGSLeaderboard leaderboard, long score, @NonNull MRGSSubmitScoreCallback callback);

    /**
     * Renders the default leaderboard UI with the given leaderboard opened.
     *
     * @param leaderboard a MRGSLeaderboard object.
     * @param callback    The callback is called with success or error
     */
    void show(@NonNull MRGSLeaderboard leaderboard, @NonNull MRGSShowLeaderboardCallback callback);

    /**
     * Loads the scores that are close to the player's score.
     *
     * @param leaderboard a MRGSLeaderboard object.
     * @param timeSpan    The interval for which the data should be returned.
     * @param collection  Which scores should be returned.
     * @param count       Defines the number of result scores.
     * @param forceReload Force to load data from server
     * @param callback    The callback is called with success or error
     */
    void getPlayerCenteredScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int count,
                                 boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    /**
     * Loads the top scores of a leaderboard filtered by the given parameters.
     *
     * @param leaderboard a MRGSLeaderboard object.
     * @param timeSpan    The interval for which the data should be returned.
     * @param collection  Which scores should be returned.
     * @param count       Defines the number of requested top scores.
     * @param forceReload Forcefully refresh the scores.
     * @param callback    The callback is called with success or error
     */
    void getTopScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int count,
                      boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    /**
     * Loads the score of the current player.
     *
     * @param leaderboard a MRGSLeaderboard object.
     * @param timeSpan    The interval for which the data should be returned.
     * @param collection  Which scores should be returned.
     * @param callback    The callback is called with success or error
     */
    void getCurrentPlayerScore(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection,
                               @NonNull MRGSGetScoreCallback callback);
}
