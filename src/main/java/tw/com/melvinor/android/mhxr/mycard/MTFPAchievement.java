/*
 * Connects Google Play Games achievements to native code by posting "MTFPAchievementEvent" events
 * through MTFPJNI. getAchievement and loadAchievement start asynchronous loads whose callbacks go
 * to onAchievementsLoaded. That method builds or refreshes the cached achievements list. It then
 * posts either a reload stage or whether the id stored by getAchievement is unlocked.
 * unlockAchievement sends an immediate unlock, and its result passes through
 * statusAchievementResult to onAchievementUpdated. The reloadRequested flag set by the most recent
 * request decides which kind of event a finished load produces.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;

class MTFPAchievement {

    /**
     * Stage codes sent as the first event parameter; resultOk is also what the request methods
     * return, meaning only that the request was submitted, since the real outcome arrives later as
     * an event.
     */
    private final int resultOk = 0;
    private final int resultError = 1;
    private final int resultUpdated = 2;
    private final int resultReload = 3;
    private final int resultLoaded = 4;
    private int lastStatusCode;

    private boolean cleanedUp = false;
    private boolean reloadRequested = false;
    /**
     * Set by the first successful non-empty load; after that, loads only update states of ids
     * already cached, so ids missing from that first list are never added.
     */
    private boolean achievementsCached = false;

    private Activity activity = null;
    private GoogleApiClient apiClient = null;

    private String achievementId = null;

    /**
     * Copies one achievement's id and Achievement.getState value so the data outlives the closed
     * buffer.
     */
    class AchievementEntry {
        int state;
        String achievementId;
    }
    ArrayList<AchievementEntry> achievements = null;

    /**
     * Posts a one-parameter event carrying only the stage; the other notify methods post two
     * parameters.
     */
    private void notifyStage(int stage) {
        MTFPEvent event = new MTFPEvent("MTFPAchievementEvent", 1);
        event.setParameter(0, event.new IntegerParameter(stage));
        MTFPJNI.notifyEvent(event);
    }
    private void notifyResultCode(int stage, int resultCode) {
        MTFPEvent event = new MTFPEvent("MTFPAchievementEvent", 2);
        event.setParameter(0, event.new IntegerParameter(stage));
        event.setParameter(1, event.new IntegerParameter(resultCode));
        MTFPJNI.notifyEvent(event);
    }
    /**
     * The second parameter is a boolean here, unlike the integer status code that notifyResultCode
     * and notifyError send in the same slot.
     */
    private void notifyLoaded(int stage, boolean completed) {
        MTFPEvent event = new MTFPEvent("MTFPAchievementEvent", 2);
        event.setParameter(0, event.new IntegerParameter(stage));
        event.setParameter(1, event.new BooleanParameter(completed));
        MTFPJNI.notifyEvent(event);
    }
    private void logStatus(String message) {
        DebugLog.logVerbose("MTFPAchievement", "Achievement: " + message);
    }
    private void notifyError(int errorPhase, int statusCode) {
        MTFPEvent event = new MTFPEvent("MTFPAchievementEvent", 2);
        event.setParameter(0, event.new IntegerParameter(errorPhase));
        event.setParameter(1, event.new IntegerParameter(statusCode));
        MTFPJNI.notifyEvent(event);
    }

    public MTFPAchievement(Activity activity, GoogleApiClient apiClient) {
        logStatus("MTFPAchievement");
        this.activity = activity;
        this.apiClient = apiClient;
    }

    public void CleanUp (){
        cleanedUp = true;
    }

    /**
     * Loads with forceReload false, so Play Games may answer from its local data; the stored id
     * and the cleared reload flag make the callback report that id's unlocked state rather than a
     * reload stage.
     */
    public int getAchievement(String id) {
        achievementId = id;
        reloadRequested = false;
        PendingResult<Achievements.LoadAchievementsResult> res = Games.Achievements.load(apiClient, false);
        res.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
            @Override
            public void onResult(Achievements.LoadAchievementsResult result) {
                onAchievementsLoaded(result);
            }
        });
        return resultOk;
    }

    /**
     * Same load with forceReload true; the flag is set after registering the callback, and
     * onAchievementsLoaded reads it when the result arrives.
     */
    public int loadAchievement() {
        PendingResult<Achievements.LoadAchievementsResult> res = Games.Achievements.load(apiClient, true);
        res.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
            @Override
            public void onResult(Achievements.LoadAchievementsResult result) {
                onAchievementsLoaded(result);
            }
        });
        reloadRequested = true;
        return resultOk;
    }

    public void onAchievementUpdated(int statusCode) {
        if ( statusCode == GamesStatusCodes.STATUS_OK ) {
            DebugLog.logVerbose("onAchievementUpdated","statusCode :" + statusCode);
        }
        // A deferred unlock is reported through the updated path, the same as STATUS_OK, rather
        // than through the error path.
        if ( statusCode == GamesStatusCodes.STATUS_OK || statusCode == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED ) {
            notifyResultCode(resultUpdated, statusCode);
        } else {
            notifyError(resultError, statusCode);
        }
    }

    /**
     * Example: the cache holds A locked and B unlocked; a load returns B unlocked and a new C. B's
     * state is refreshed and C is dropped. With achievementId "B" the event is (4, true); an id
     * not found, or an empty first load, gives (4, false).
     */
    public void onAchievementsLoaded(Achievements.LoadAchievementsResult result) {
        AchievementBuffer achievementBuffer = result.getAchievements();
        int statusCode = result.getStatus().getStatusCode();
        if ( statusCode == GamesStatusCodes.STATUS_OK ) {
            int length = achievementBuffer.getCount();
            if (length > 0 ) {
                if ( ! achievementsCached ) {
                    achievementsCached = true;
                    achievements = new ArrayList<AchievementEntry>();
                    for ( int i = 0; i<length; i++){
                        achievements.add(new AchievementEntry());
                        achievements.get(i).state = achievementBuffer.get(i).getState();
                        String id =  achievementBuffer.get(i).getAchievementId();
                        achievements.get(i).achievementId = id;
                    }
                } else {
                    for ( int i = 0; i<length; i++){
                        String id =  achievementBuffer.get(i).getAchievementId();
                        for ( int j = 0; j<achievements.size(); j++) {
                            if ( id.equals(achievements.get(j).achievementId)) {
                                achievements.get(j).state = achievementBuffer.get(i).getState();
                                break;
                            }
                        }
                    }
                }
            }
            // The buffer is closed once its values are copied into entries and before any event is
            // posted.
            achievementBuffer.close();
            if ( reloadRequested ) {
                notifyStage(resultReload);
            } else {
                boolean completed = false;
                // The achievementsCached guard keeps the loop off the list while it is still null
                // because no non-empty load has arrived.
                for ( int i = 0; achievementsCached && i<achievements.size(); i++){
                    if ( achievements.get(i).achievementId.equals(achievementId) ) {
                        if ( achievements.get(i).state == Achievement.STATE_UNLOCKED ) {
                            completed = true;
                        }
                        break;
                    }
                }
                if ( statusCode == GamesStatusCodes.STATUS_OK ) {
                    notifyLoaded(resultLoaded, completed);
                } else {
                    notifyError(resultError, statusCode);
                }
            }
        } else {
            achievementBuffer.close();
            notifyError(resultError, statusCode);
        }

    }

    public void showAchievement() {
        // Opens the Play Games achievements screen; its outcome comes back to the activity's
        // onActivityResult under REQUEST_ACHIEVEMENTS.
        activity.startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), MTFPJNI.REQUEST_ACHIEVEMENTS);
    }

    public int unlockAchievement(String id) {
        // unlockImmediate sends the unlock right away, and the callback routes its status code to
        // onAchievementUpdated.
        PendingResult<Achievements.UpdateAchievementResult> res = Games.Achievements.unlockImmediate(apiClient, id);
        res.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
            @Override
            public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                statusAchievementResult(updateAchievementResult);
            }
        });
        return resultOk;
    }

    private void statusAchievementResult(Achievements.UpdateAchievementResult achievementResult) {
        int statusCode = achievementResult.getStatus().getStatusCode();
        // Keeps the most recent unlock status code in lastStatusCode before reporting it.
        lastStatusCode = statusCode;
        onAchievementUpdated(lastStatusCode);
    }

}
