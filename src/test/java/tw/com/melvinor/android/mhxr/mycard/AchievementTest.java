/*
 * Exercises MTFPAchievement over the games client that the launched BootActivity's GameHelper
 * built, and reads each result from the last MTFPAchievementEvent call recorded by Engine. The
 * first argument of that event gives the outcome in these tests: 2 with a status after an accepted
 * unlock, 1 with a status after a refused one, 4 with a flag after a lookup, and 3 after a load.
 * Screen results and lifecycle steps are driven through the activity, and each one checks whether
 * the client is left connected.
 */
package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.melvinor.android.mhxr.mycard.EngineCalls.*;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.GameAchievements;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AchievementTest {
    private ActivityController<BootActivity> controller;
    private BootActivity activity;
    private GoogleApiClient client;
    private MTFPAchievement achievement;

    @Before
    public void setUp() {
        // Only these two ids are known, so any other id, such as hunt_unknown, is refused.
        GameAchievements.define("hunt_first", "hunt_hundred");
        controller = launch();
        activity = controller.get();
        client = activity.getGameHelper().getApiClient();
        achievement = new MTFPAchievement(activity, client);
    }

    /**
     * Idles the main looper first so that results posted to it have arrived, then takes the
     * arguments of the newest achievement event; it throws an index error if no such event has
     * been recorded yet.
     */
    private List<Object> lastEvent() {
        ShadowLooper.idleMainLooper();
        List<engine.Engine.Call> events = named("MTFPAchievementEvent");
        return Arrays.asList(events.get(events.size() - 1).args);
    }

    @Test
    public void unlockGetLoadAndShowRunThroughTheConnectedClient() {
        assertTrue(client.isConnected());
        achievement.unlockAchievement("hunt_first");
        assertEquals(Arrays.asList(2, GamesStatusCodes.STATUS_OK), lastEvent());
        achievement.getAchievement("hunt_first");
        assertEquals(Arrays.asList(4, true), lastEvent());
        achievement.getAchievement("hunt_hundred");
        assertEquals(Arrays.asList(4, false), lastEvent());
        achievement.loadAchievement();
        assertEquals(Arrays.asList((Object) 3), lastEvent());
        // The game's list grows after the cache was built from the first load.
        GameAchievements.define("hunt_first", "hunt_hundred", "hunt_master");
        achievement.unlockAchievement("hunt_first");
        // Called only to let the unlock finish; its event is not checked.
        lastEvent();
        achievement.getAchievement("hunt_first");
        // The lookup still answers true after the list grew, because it is answered from the cache
        // the first load built.
        assertEquals(Arrays.asList(4, true), lastEvent());

        achievement.showAchievement();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MTFPJNI.REQUEST_ACHIEVEMENTS, screen.requestCode);
    }

    @Test
    public void unlockFailsThroughADisconnectedClientOrForAnUnknownId() {
        achievement.unlockAchievement("hunt_unknown");
        assertEquals(Arrays.asList(1, GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN), lastEvent());
        client.disconnect();
        achievement.unlockAchievement("hunt_first");
        assertEquals(Arrays.asList(1, GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED), lastEvent());
    }

    @Test
    public void achievementsScreenResults() {
        // 10001 equals GameHelper.RESULT_RECONNECT_REQUIRED, so the helper reports idle: the
        // client stays disconnected and no intent event is sent.
        activity.onActivityResult(MTFPJNI.REQUEST_ACHIEVEMENTS, 10001, null);
        assertFalse(client.isConnected());
        assertTrue(named("MTFPAchievementIntentEvent").isEmpty());

        // Any other result from the screen makes the helper ask for a connection check; that sends
        // one intent event with argument 1 and leaves the client connected.
        activity.onActivityResult(MTFPJNI.REQUEST_ACHIEVEMENTS, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList((Object) 1), Arrays.asList(named("MTFPAchievementIntentEvent").get(0).args));
        assertTrue(client.isConnected());
    }

    @Test
    public void clientDisconnectsOnStopAndConnectsOnStart() {
        // GameHelper disconnects in onStop. Because connect-on-start keeps its default of true, it
        // connects again in onStart.
        controller.pause().stop();
        assertFalse(client.isConnected());
        controller.restart().start().resume();
        assertTrue(client.isConnected());
    }
}
