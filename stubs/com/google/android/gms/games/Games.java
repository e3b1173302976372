// Stand-in for Google Play Games' entry point (the games service is not rebuilt).
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.achievement.GameAchievements;

public final class Games {
    public static final Api API = new Api();
    public static final Achievements Achievements = new GameAchievements();
}
