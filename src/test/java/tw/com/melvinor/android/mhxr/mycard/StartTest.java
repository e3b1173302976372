/*
 * Launches BootActivity under Robolectric and checks the exact order of engine calls its lifecycle
 * makes, the view and notification channel it sets up, and the view links it passes on. Those
 * links reach the engine with percent escapes decoded, both at launch and on a new intent.
 * Engine.clear before each test makes the recorded call list start empty, which the exact-list
 * assertions rely on.
 */
package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.*;
import static tw.com.melvinor.android.mhxr.mycard.EngineCalls.*;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void clear() {
        Engine.clear();
    }

    @Test
    public void launchBuildsTheScreenAndReachesTheEngine() {
        // setup() takes the activity through create, start and resume, so all five launch calls
        // are recorded before the first assertion.
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        BootActivity activity = controller.get();

        // The headphone status is sent twice, once after create and again after start.
        assertEquals(Arrays.asList("notifyOnCreate", "ActivityHeadPhoneStatus", "notifyOnStart",
                "ActivityHeadPhoneStatus", "notifyOnResume"), names());
        assertEquals("libMHS.so", named("notifyOnCreate").get(0).args[0]);
        assertEquals(false, named("ActivityHeadPhoneStatus").get(0).args[0]);
        // The first child of the content frame is the layout root, whose first child must be the
        // texture view.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof MTFPGLTextureView);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(MTFPActivity.CHANNEL_ID));

        controller.pause().stop().destroy();
        // subList(5, 7) skips the five launch calls; destroy is not checked for an engine call.
        assertEquals(Arrays.asList("notifyOnPause", "notifyOnStop"), names().subList(5, 7));
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void objectParameterReadsAsAnObject() {
        MTFPEvent event = new MTFPEvent("Probe", 1);
        event.setParameter(0, event.new ObjectParameter());
        assertEquals(MTFPEvent.TYPE_OBJECT, event.getParameterType(0));
        assertNull(event.getObjectParameter(0));
    }

    @Test
    public void linkReachesTheEngineDecodedAtStartAndThroughNewIntent() {
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mhxr://open?name=a%20b"))).setup();
        assertEquals("mhxr://open?name=a b", named("URLScheme").get(0).args[0]);

        // Delivered to the running activity; %E7%8B%A9 is the UTF-8 form of U+72E9, so the engine
        // gets that one character.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mhxr://quest?id=%E7%8B%A9")));
        assertEquals(2, named("URLScheme").size());
        assertEquals("mhxr://quest?id=\u72e9", named("URLScheme").get(1).args[0]);
    }
}
