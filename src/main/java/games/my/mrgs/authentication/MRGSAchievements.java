package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * {@link MRGSAchievements} is an implementation of Achievements service for MRGS SDK.
 */
public interface MRGSAchievements {

    /**
     * A single entry as returned by getList; the int fields below are the only values getState()
     * is documented to return.
     */
    interface MRGSAchievement {

        /**
         * Stored as plain ints rather than an enum, so callers compare getState() against these
         * exact numbers; renumbering them changes what existing callers see.
         */
        int STATE_UNLOCKED = 0;
        int STATE_REVEALED = 1;
        int STATE_HIDDEN = 2;

        /**
         * Unique identifier of this achievement
         *
         * @return identifier
         */
        @NonNull
        String getAchievementId();

        /**
         * @return display name of this achievement
         */
        @NonNull
        String getName();

        /**
         * @return display description of this achievement
         */
        @NonNull
        String getDescription();

        /**
         * Identifier for connection this achievement with third-party service
         *
         * @return identifier
         */
        String getSocialId();

        /**
         * @return current achievement state. See {@link #STATE_UNLOCKED}, {@link #STATE_REVEALED}, {@link #STATE_HIDDEN}
         */
        int getState();

        /**
         * @return if achievement has multiple steps
         */
        boolean isIncremental();

        /**
         * @return current number of steps achieved.
         */
        int getCurrentSteps();

        /**
         * @return total number of steps required to complete this achievement
         */
        int getTotalSteps();

        /**
         * Completion as a double; nothing in the interface fixes its scale, so check how the
         * implementation derives it from getCurrentSteps() and getTotalSteps() before showing it
         * as a percent.
         */
        double getCompletionPercent();
    }

    /**
     * Receives the result of getList; exactly one of the two methods is expected per request.
     */
    interface MRGSAchievementListCallback {

        /**
         * Called when a list of achievements is successfully loaded.
         *
         * @param achievements fetched achievements list
         */
        void onSuccess(@NonNull List<MRGSAchievement> achievements);

        /**
         * Called, when loading the list of achievements fails.
         *
         * @param error The reason of failure
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * Receives the result of showAll; onSuccess means the UI was dismissed, not that anything
     * changed.
     */
    interface MRGSShowAchievementsCallback {

        /**
         * Called when the achievements UI view was dismissed.
         */
        void onSuccess();

        /**
         * Called, when showing the view fails.
         *
         * @param error The reason of failure
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * Shared by increment, setSteps, reveal and unlock; both methods carry the achievement ID, so
     * one callback instance can serve several requests.
     */
    interface MRGSAchievementCallback {

        /**
         * Called, when given achievement is updated successfully.
         *
         * @param achievementId ID of updated achievement
         */
        void onSuccess(@NonNull String achievementId);

        /**
         * Called, when updating the given achievement has not succeeded.
         *
         * @param achievementId ID of updated achievement
         * @param error         The reason of failure
         */
        void onError(@NonNull String achievementId, @NonNull MRGSError error);
    }

    /**
     * Fetches the list of achievements.
     *
     * @param loadFromServer              When true: Force load achievements from server
     * @param mrgsAchievementListCallback The callback is called with success or error
     */
    void getList(boolean loadFromServer, @NonNull MRGSAchievementListCallback mrgsAchievementListCallback);

    /**
     * Renders the default Achievement UI.
     *
     * @param mrgsShowAchievementsCallback The callback is called with success or error
     */
    void showAll(@NonNull MRGSShowAchievementsCallback mrgsShowAchievementsCallback);

    /**
     * Increments an achievement that has steps.
     *
     * @param mrgsAchievementId The ID of the achievement.
     * @param stepCount         The number of steps to increment.
     * @param callback          The callback is called with success or error
     */
    void increment(@NonNull String mrgsAchievementId, int stepCount, @NonNull MRGSAchievementCallback callback);

    /**
     * Sets number of steps for the Achievement.
     *
     * @param mrgsAchievementId The ID of the achievement.
     * @param steps             The number of steps completed in the achievement.
     * @param callback          The callback is called with success or error
     */
    void setSteps(@NonNull String mrgsAchievementId, int steps, @NonNull MRGSAchievementCallback callback);

    /**
     * Sets the achievement status as revealed.
     *
     * @param mrgsAchievementId The ID of the achievement.
     * @param callback          The callback is called with success or error
     */
    void reveal(@NonNull String mrgsAchievementId, @NonNull MRGSAchievementCallback callback);

    /**
     * Sets the achievement status as unlocked.
     *
     * @param mrgsAchievementId The ID of the achievement.
     * @param callback          The callback is called with success or error
     */
    void unlock(@NonNull String mrgsAchievementId, @NonNull MRGSAchievementCallback callback);

    /**
     * Increments an achievement that has steps.
     *
     * @param mrgsAchievement The instance of achievement.
     * @param steps           The number of steps to increment.
     * @param callback        The callback is called with success or error
     */
    void increment(@NonNull MRGSAchievement mrgsAchievement, int steps, @NonNull MRGSAchievementCallback callback);

    /**
     * Sets number of steps for the Achievement.
     *
     * @param mrgsAchievement The instance of achievement.
     * @param steps           The number of steps completed in the achievement.
     * @param callback        The callback is called with success or error
     */
    void setSteps(@NonNull MRGSAchievement mrgsAchievement, int steps, @NonNull MRGSAchievementCallback callback);

    /**
     * Sets the achievement status as revealed.
     *
     * @param mrgsAchievement The instance of achievement.
     * @param callback        The callback is called with success or error
     */
    void reveal(@NonNull MRGSAchievement mrgsAchievement, @NonNull MRGSAchievementCallback callback);

    /**
     * Sets the achievement status as unlocked.
     *
     * @param mrgsAchievement The instance of achievement.
     * @param callback        The callback is called with success or error
     */
    void unlock(@NonNull MRGSAchievement mrgsAchievement, @NonNull MRGSAchievementCallback callback);
}
