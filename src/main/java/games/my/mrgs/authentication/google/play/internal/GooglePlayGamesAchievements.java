/*
 * Implements MRGS achievement operations on top of the Play Games achievements client. Each
 * interface operation follows one sequence: check its arguments, ask the authentication object
 * whether a user is logged in, fetch the current activity from MRGService, then get a client for
 * that activity and call it. A not-logged-in or no-activity error goes to the callback when a step
 * fails. Overloads that take an achievement object forward its ID to the string overloads.
 * getList, showAll, reveal and setSteps wait on the client's task before reporting, while unlock
 * and increment report success right after issuing the call.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GooglePlayGamesAchievements implements MRGSAchievements {

    /**
     * Source of the login state; each operation starts by asking it whether a user is logged in.
     */
    @NonNull
    private final GooglePlayGamesImpl authentication;

    GooglePlayGamesAchievements(@NonNull GooglePlayGamesImpl authentication) {
        this.authentication = authentication;
    }

    @NonNull
    private AchievementsClient getAchievementsClient(@NonNull Activity activity) {
        return PlayGames.getAchievementsClient(activity);
    }

    @Override
    public void getList(boolean forceReload, @NonNull MRGSAchievementListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        // The remaining work runs inside this callback, only after the login check answers.
        authentication.isLoggedIn(logged -> {
                    if (!logged) {
                        callback.onError(AuthErrors.notLoggedIn());
                        return;
                    }

                    // Read after the login check answers, so the activity used is whichever one is
                    // current at that moment.
                    final Activity activity = MRGService.getInstance().getCurrentActivity();
                    if (activity == null) {
                        callback.onError(AuthErrors.activityNotAttached());
                        return;
                    }

                    getAchievementsClient(activity)
                            .load(forceReload)
                            .addOnCompleteListener(request -> {
                                // A failed task gives a generic API error. A successful one wraps
                                // a buffer that is checked for null next.
                                if (!request.isSuccessful()) {
                                    callback.onError(AuthErrors.apiError("Couldn't get achievements."));
                                    return;
                                }

                                final AchievementBuffer buffer = request.getResult().get();
                                if (buffer == null) {
                                    callback.onError(AuthErrors.apiError("AchievementBuffer is null."));
                                    return;
                                }

                                // Each buffer entry is wrapped in a GoogleGamesAchievement, with
                                // the list sized to the buffer count; an empty buffer yields an
                                // empty list through onSuccess.
                                List<MRGSAchievement> achievements = new ArrayList<>(buffer.getCount());
                                for (int i = 0; i < buffer.getCount(); i++) {
                                    Achievement achievement = buffer.get(i);
                                    achievements.add(new GoogleGamesAchievement(achievement));
                                }

                                callback.onSuccess(achievements);
                            });
                }
        );
    }

    @Override
    public void showAll(@NonNull final MRGSShowAchievementsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        // Same login and activity checks as getList, run before the intent is requested.
        authentication.isLoggedIn(logged -> {
                    if (!logged) {
                        callback.onError(AuthErrors.notLoggedIn());
                        return;
                    }

                    final Activity activity = MRGService.getInstance().getCurrentActivity();
                    if (activity == null) {
                        callback.onError(AuthErrors.activityNotAttached());
                        return;
                    }

                    getAchievementsClient(activity)
                            .getAchievementsIntent()
                            .addOnSuccessListener(intent -> {
                                safeStartActivityForResult(activity, intent, 9003);
                                callback.onSuccess();
                            })
                            .addOnFailureListener(exception ->
                                    callback.onError(AuthErrors.apiError("GoogleGamesAchievements showAll error: " + exception.getMessage()))
                            );
                }
        );
    }

    @Override
    public void unlock(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        // Forwards the achievement's ID, so the checks and errors are those of the string
        // overload.
        unlock(achievement.getAchievementId(), callback);
    }

    @Override
    public void unlock(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn(logged -> {
                    if (!logged) {
                        callback.onError(achievementId, AuthErrors.notLoggedIn());
                        return;
                    }

                    final Activity activity = MRGService.getInstance().getCurrentActivity();
                    if (activity == null) {
                        callback.onError(achievementId, AuthErrors.activityNotAttached());
                        return;
                    }

                    // onSuccess follows the unlock call directly, with no task result checked.
                    getAchievementsClient(activity).unlock(achievementId);
                    callback.onSuccess(achievementId);
                }
        );
    }

    @Override
    public void reveal(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        reveal(achievement.getAchievementId(), callback);
    }

    @Override
    public void reveal(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn(isLogged -> {
                    if (!isLogged) {
                        callback.onError(achievementId, AuthErrors.notLoggedIn());
                        return;
                    }

                    final Activity activity = MRGService.getInstance().getCurrentActivity();
                    if (activity == null) {
                        callback.onError(achievementId, AuthErrors.activityNotAttached());
                        return;
                    }

                    // revealImmediate returns a task, and the callback hears success or an API
                    // error only after that task completes.
                    getAchievementsClient(activity)
                            .revealImmediate(achievementId)
                            .addOnCompleteListener(request -> {
                                if (request.isSuccessful()) {
                                    callback.onSuccess(achievementId);
                                } else {
                                    callback.onError(achievementId, AuthErrors.apiError("Can not reveal achievement"));
                                }
                            });
                }
        );
    }

    @Override
    public void increment(@NonNull MRGSAchievement achievement, int step, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        increment(achievement.getAchievementId(), step, callback);
    }

    @Override
    public void increment(@NonNull String achievementId, int step, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn(logged -> {
                    if (!logged) {
                        callback.onError(achievementId, AuthErrors.notLoggedIn());
                        return;
                    }

                    final Activity activity = MRGService.getInstance().getCurrentActivity();
                    if (activity == null) {
                        callback.onError(achievementId, AuthErrors.activityNotAttached());
                        return;
                    }

                    // As with unlock, no task is checked here and onSuccess follows directly; step
                    // is passed through unchanged.
                    getAchievementsClient(activity).increment(achievementId, step);
                    callback.onSuccess(achievementId);
                }
        );
    }

    @Override
    public void setSteps(@NonNull MRGSAchievement achievement, int step, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        setSteps(achievement.getAchievementId(), step, callback);
    }

    @Override
    public void setSteps(@NonNull String achievementId,
                         int step,
                         @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn(logged -> {
                    if (!logged) {
                        callback.onError(achievementId, AuthErrors.notLoggedIn());
                        return;
                    }

                    final Activity activity = MRGService.getInstance().getCurrentActivity();
                    if (activity == null) {
                        callback.onError(achievementId, AuthErrors.activityNotAttached());
                        return;
                    }

                    // Awaited in the same way as reveal; step goes through as given, and a failed
                    // task reports an API error.
                    getAchievementsClient(activity)
                            .setStepsImmediate(achievementId, step)
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    callback.onSuccess(achievementId);
                                } else {
                                    callback.onError(achievementId, AuthErrors.apiError("Couldn't set achievement step."));
                                }
                            });
                }
        );
    }

    // Logs the call and skips it when there is no intent to start.
    public static void safeStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        // The log line is written before the null check, so it appears even when nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

}
