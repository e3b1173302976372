package tw.com.melvinor.android.mhxr.mycard;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start (README): launches BootActivity as Android's launcher would, or with a VIEW intent
 * for the link given as -Dlink=..., runs it a few seconds, then closes it. The engine stand-in
 * prints what reaches the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // With no link the launcher intent is used. Any other value becomes the data of a VIEW
        // intent.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class, intent).setup();
        // Three seconds of main-looper time let posted and delayed work run before teardown.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Teardown follows the lifecycle order of pause, stop, then destroy.
        controller.pause().stop().destroy();
    }
}
