package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.fail;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import engine.Engine;

/** What reached the engine stand-in, and waiting for work done on other threads. */
final class EngineCalls {

    /**
     * Calls with this name, in the order the engine got them.
     */
    static List<Engine.Call> named(String name) {
        List<Engine.Call> found = new ArrayList<>();
        for (Engine.Call call : Engine.calls()) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Engine.Call call : Engine.calls()) {
            names.add(call.name);
        }
        return names;
    }

    /** Polls for at most 10 s of real time (the Android clock here stands still unless a test moves it). */
    static void waitFor(BooleanSupplier condition) {
        // 1000 polls of 10 ms give about 10 s. A timeout lists every call the engine got.
        for (int polls = 0; !condition.getAsBoolean(); polls++) {
            if (polls == 1000) {
                fail("timed out; engine got " + Engine.calls());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** BootActivity launched as Android's launcher would, brought to resumed; the engine log cleared. */
    static ActivityController<BootActivity> launch() {
        // setup() brings the activity to resumed. The engine log is cleared after it, so tests see
        // only their own calls.
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Engine.clear();
        return controller;
    }
}
