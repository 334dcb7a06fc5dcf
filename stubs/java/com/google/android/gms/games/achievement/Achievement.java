// Stand-in for Play Games v2's Achievement: one of the game's achievements and the player's progress in it.
package com.google.android.gms.games.achievement;

public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String achievementId;
    private final String name;
    private final String description;
    private final int type;
    private final int totalSteps;
    private int state;
    private int currentSteps;

    public Achievement(String achievementId, String name, String description, int type, int totalSteps, int state) {
        this.achievementId = achievementId;
        this.name = name;
        this.description = description;
        this.type = type;
        this.totalSteps = totalSteps;
        this.state = state;
    }

    private Achievement(Achievement other) {
        this(other.achievementId, other.name, other.description, other.type, other.totalSteps, other.state);
        this.currentSteps = other.currentSteps;
    }

    Achievement copy() {
        return new Achievement(this);
    }

    public String getAchievementId() {
        return achievementId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    /** Sets the steps (never fewer than before); reaching the total unlocks. Returns whether it unlocked now. */
    public synchronized boolean setSteps(int steps) {
        // Play Games' Achievement has no setters, since progress goes through AchievementsClient;
        // here standard or unlocked ones stay as they are and give false, and with total 5 and
        // current 2, setSteps(9) clamps to 5 and unlocks.
        if (type != TYPE_INCREMENTAL || state == STATE_UNLOCKED) {
            return false;
        }
        currentSteps = Math.max(currentSteps, Math.min(steps, totalSteps));
        if (currentSteps >= totalSteps) {
            state = STATE_UNLOCKED;
            return true;
        }
        if (state == STATE_HIDDEN) {
            state = STATE_REVEALED;
        }
        return false;
    }
}
