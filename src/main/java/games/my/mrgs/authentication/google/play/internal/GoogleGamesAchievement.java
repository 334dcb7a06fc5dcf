/*
 * Adapts a Play Games Achievement to the MRGS achievement interface by reading through to the
 * wrapped object on each call. Step counts are 0 for non-incremental achievements, and
 * getCompletionPercent derives a value from either the state or the steps.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {

    private final Achievement achievement;

    GoogleGamesAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    @NonNull
    @Override
    public String getAchievementId() {
        return achievement.getAchievementId();
    }

    @NonNull
    @Override
    public String getName() {
        return achievement.getName();
    }

    @NonNull
    @Override
    public String getDescription() {
        return achievement.getDescription();
    }

    @Override
    public boolean isIncremental() {
        return achievement.getType() == Achievement.TYPE_INCREMENTAL;
    }

    @Override
    public int getState() {
        return achievement.getState();
    }

    @Override
    public int getCurrentSteps() {
        // Steps are read from the wrapped achievement only when it is incremental.
        return isIncremental() ? achievement.getCurrentSteps() : 0;
    }

    @Override
    public int getTotalSteps() {
        return isIncremental() ? achievement.getTotalSteps() : 0;
    }

    @Override
    public double getCompletionPercent() {
        // Returns a fraction, not a percentage. A non-incremental achievement gives 1 when
        // unlocked and 0 otherwise. An incremental one with 0 total steps gives -1 instead of
        // dividing by zero. Otherwise the result is current over total, so 3 of 4 steps gives
        // 0.75.
        if (!isIncremental()) {
            return getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
        }

        if (getTotalSteps() == 0) {
            return -1;
        }

        return ((double) getCurrentSteps()) / getTotalSteps();
    }

    @Override
    public String getSocialId() {
        return MRGSGooglePlayGames.SOCIAL_ID;
    }
}
