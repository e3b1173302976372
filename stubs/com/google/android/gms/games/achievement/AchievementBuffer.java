// Stand-in for Google Play Games' AchievementBuffer (the games service is not rebuilt).
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer {
    private final List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }

    /**
     * Releases nothing; the library's buffer frees its data here.
     */
    public void close() {
    }
}
