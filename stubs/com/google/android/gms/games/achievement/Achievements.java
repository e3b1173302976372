// Stand-in for Google Play Games' achievements API (the games service is not rebuilt).
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Achievements {
    Intent getAchievementsIntent(GoogleApiClient apiClient);

    PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload);

    PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient apiClient, String id);

    interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    /**
     * Play Games' UpdateAchievementResult also declares getAchievementId, but this one adds
     * nothing to Result.
     */
    interface UpdateAchievementResult extends Result {
    }
}
