// Stand-in for Play Games v2's AchievementBuffer: a loaded list of achievements.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public final class AchievementBuffer {
    private final List<Achievement> achievements = new ArrayList<>();

    public AchievementBuffer(List<Achievement> achievements) {
        for (Achievement achievement : achievements) {
            this.achievements.add(achievement.copy());
        }
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }
}
