// Stand-in for the Google Play Games service's side of achievements (the service is not rebuilt):
// it holds the game's list of achievements, as the console would, each locked until unlocked
// through a connected client. Only a test's own call sets the list; it is empty by default.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameAchievements implements Achievements {
    /**
     * Unlike the Play Games service, which keeps each player's achievements on its servers, these
     * states live only in this process and are shared by every instance and client.
     */
    private static final Map<String, Integer> states = new LinkedHashMap<>();

    public static synchronized void define(String... ids) {
        states.clear();
        for (String id : ids) {
            states.put(id, Achievement.STATE_REVEALED);
        }
    }

    @Override
    public Intent getAchievementsIntent(GoogleApiClient apiClient) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    @Override
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload) {
        final List<Achievement> list = new ArrayList<>();
        int code = GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
        if (apiClient.isConnected()) {
            code = GamesStatusCodes.STATUS_OK;
            synchronized (GameAchievements.class) {
                for (Map.Entry<String, Integer> entry : states.entrySet()) {
                    list.add(new Achievement(entry.getKey(), entry.getValue()));
                }
            }
        }
        final Status status = new Status(code);
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public AchievementBuffer getAchievements() {
                return new AchievementBuffer(list);
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    @Override
    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient apiClient, String id) {
        int code = GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
        if (apiClient.isConnected()) {
            synchronized (GameAchievements.class) {
                code = states.containsKey(id) ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
                if (code == GamesStatusCodes.STATUS_OK) {
                    states.put(id, Achievement.STATE_UNLOCKED);
                }
            }
        }
        final Status status = new Status(code);
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
