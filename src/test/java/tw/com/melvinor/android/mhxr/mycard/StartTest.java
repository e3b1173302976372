package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchReachesEngine() {
        Engine.clear();
        ActivityController<BootActivity> c = Robolectric.buildActivity(BootActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        System.out.println(Engine.calls());
        c.pause().stop().destroy();
        System.out.println(Engine.calls());
    }
}
