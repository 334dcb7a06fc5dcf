// Stand-in for Play Games v2's AchievementsClient: the game's achievements (a test defines them) and the signed-in player's progress.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AchievementsClient {
    /**
     * Progress lives on these shared objects, so it survives sign-out and carries over to another
     * player, unlike Play Games, which keeps progress per player.
     */
    private static final List<Achievement> achievements = new ArrayList<>();

    /** The achievements the game defines in the Play console. */
    public static synchronized void setAchievements(Achievement... defined) {
        achievements.clear();
        achievements.addAll(Arrays.asList(defined));
    }

    private static synchronized Achievement find(String id) {
        for (Achievement achievement : achievements) {
            if (achievement.getAchievementId().equals(id)) {
                return achievement;
            }
        }
        return null;
    }

    private static Exception check(String id) {
        if (GamesSignInClient.currentPlayer() == null) {
            return new IllegalStateException("No player is signed in.");
        }
        return find(id) == null ? new IllegalArgumentException("Unknown achievement " + id) : null;
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (GamesSignInClient.currentPlayer() == null) {
            return Tasks.forException(new IllegalStateException("No player is signed in."));
        }
        synchronized (AchievementsClient.class) {
            // Ignores forceReload and never marks the data stale, unlike Play Games, which may
            // answer from its cache.
            return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements), false));
        }
    }

    public Task<Intent> getAchievementsIntent() {
        if (GamesSignInClient.currentPlayer() == null) {
            return Tasks.forException(new IllegalStateException("No player is signed in."));
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    public void unlock(String id) {
        if (check(id) == null) {
            find(id).setState(Achievement.STATE_UNLOCKED);
        }
    }

    public Task<Void> revealImmediate(String id) {
        Exception error = check(id);
        if (error != null) {
            return Tasks.forException(error);
        }
        Achievement achievement = find(id);
        if (achievement.getState() == Achievement.STATE_HIDDEN) {
            achievement.setState(Achievement.STATE_REVEALED);
        }
        return Tasks.forResult(null);
    }

    public void increment(String id, int numSteps) {
        if (check(id) == null) {
            Achievement achievement = find(id);
            achievement.setSteps(achievement.getCurrentSteps() + numSteps);
        }
    }

    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        Exception error = check(id);
        if (error != null) {
            return Tasks.forException(error);
        }
        return Tasks.forResult(find(id).setSteps(numSteps));
    }
}
