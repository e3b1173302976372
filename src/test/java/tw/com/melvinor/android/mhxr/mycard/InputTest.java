/*
 * Drives BootActivity with synthetic touch, key, joystick and sensor events under Robolectric,
 * then checks the calls recorded under each engine entry name. Each test starts from a freshly
 * launched activity. Touch and key events go straight into the activity's dispatch methods. The
 * main looper or the system clock is advanced wherever a gesture or an orientation depends on
 * elapsed time. Sensor tests first register shadow sensors and cycle the activity through pause
 * and resume so it listens to them, then feed magnetometer and accelerometer readings in pairs.
 */
package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.melvinor.android.mhxr.mycard.EngineCalls.*;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import engine.Engine;

/** Touch, gamepad, back key and sensors, as the device hands them to the activity. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * Kept beside the activity so the sensor tests can pause and resume the same instance.
     */
    private ActivityController<BootActivity> controller;
    private BootActivity activity;

    @Before
    public void setUp() {
        controller = launch();
        activity = controller.get();
    }

    /**
     * Builds a single-pointer event stamped with the current uptime as both down time and event
     * time; the trailing 0 is the meta state.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Collects the first argument of every recorded ActivityGesture call, in order, giving the
     * gesture codes without their coordinates.
     */
    private static List<Integer> gestures() {
        List<Integer> codes = new ArrayList<>();
        for (Engine.Call call : named("ActivityGesture")) {
            codes.add((Integer) call.args[0]);
        }
        return codes;
    }

    @Test
    public void tapGivesDownSingleTapUpAndRelease() {
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 120, 340));
        activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 120, 340));
        // A down-up pair with no delay yields three gesture codes. The first call carries the
        // touch point as floats, then 1, 0, 0, which line up with one pointer at index 0 with id
        // 0.
        assertEquals(Arrays.asList(MTFPJNI.GestureOnDown, MTFPJNI.GestureOnSingleTapUp, MTFPJNI.GestureOnTouchRelease), gestures());
        assertEquals(Arrays.asList(MTFPJNI.GestureOnDown, 120f, 340f, 1, 0, 0), Arrays.asList(named("ActivityGesture").get(0).args));
    }

    @Test
    public void secondPointerGivesADownWithItsIndex() {
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 200;
        coords[1].y = 300;
        // The pointer index sits in the action's upper bits: ACTION_POINTER_DOWN is 5 and the
        // shift is 8, so 5 | (1 << 8) gives 261, the second pointer going down.
        int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        activity.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        List<Engine.Call> calls = named("ActivityGesture");
        // Only the newest call is checked. It carries the second pointer's 200 and 300, then 2, 1,
        // 1, matching two pointers, action index 1 and pointer id 1.
        assertEquals(Arrays.asList(MTFPJNI.GestureOnDown, 200f, 300f, 2, 1, 1), Arrays.asList(calls.get(calls.size() - 1).args));
    }

    @Test
    public void movesAfterALongPressAreScrolls() {
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 60));
        // Running the main looper a full second with the finger still down lets the long press
        // fire, so the later move counts as a scroll.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(gestures().contains(MTFPJNI.GestureOnLongPress));
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 90));
        List<Engine.Call> calls = named("ActivityGesture");
        assertEquals(Arrays.asList(MTFPJNI.GestureOnScroll, 80f, 90f, 1, 0, 0), Arrays.asList(calls.get(calls.size() - 1).args));
    }

    @Test
    public void gamepadButtonsAndStickReachTheEngineButNotKeyboardKeys() {
        // The seventh constructor argument is the device id, 5 here and 6 for the keyboard event;
        // the last argument is the input source that separates pad from keyboard.
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 6, 0, 0, InputDevice.SOURCE_KEYBOARD));
        List<Engine.Call> pad = named("ActivityGamePad");
        // Exactly two pad calls show that the keyboard-sourced KEYCODE_A was not forwarded.
        assertEquals(2, pad.size());
        assertEquals(Arrays.asList(5, MTFPJNI.GamePadDigitalKeyDown, KeyEvent.KEYCODE_BUTTON_A), Arrays.asList(pad.get(0).args));
        assertEquals(Arrays.asList(5, MTFPJNI.GamePadDigitalKeyUp, KeyEvent.KEYCODE_BUTTON_A), Arrays.asList(pad.get(1).args));

        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Four axes get distinct values so their positions in the forwarded argument list can be
        // told apart.
        coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords[0].setAxisValue(MotionEvent.AXIS_RY, -0.25f);
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_X, 1f);
        coords[0].setAxisValue(MotionEvent.AXIS_BRAKE, 0.75f);
        // The eleventh argument, 5, is the device id; the event is forwarded even though dispatch
        // returns false.
        assertFalse(activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords,
                0, 0, 1, 1, 5, 0, InputDevice.SOURCE_JOYSTICK, 0)));
        Object[] axes = named("ActivityGamePad").get(2).args;
        assertEquals(MTFPJNI.GamePadAxisParameterNum, axes.length);
        // The list is the device id, the stick code and twelve axis values: X lands first, RY
        // fifth, HAT_X seventh and BRAKE last, and every other slot reads 0.
        assertEquals(Arrays.asList(5, MTFPJNI.GamePadAnalogStick, 0.5f, 0f, 0f, 0f, -0.25f, 0f, 1f, 0f, 0f, 0f, 0f, 0.75f), Arrays.asList(axes));
    }

    @Test
    public void backKeyReachesTheEngineAndFinishes() {
        // A one-element array lets the anonymous callback set a flag the test can read, since
        // locals captured by an inner class must be effectively final.
        boolean[] told = new boolean[1];
        activity.setConsoleViewListener(new MTFPActivity.ConsoleViewCallback() {
            @Override public void onBackKey() { told[0] = true; }
            @Override public void onResumeEvent() { }
        });
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
        // One down-up pair must reach both the console listener and the engine, once each, and
        // must also finish the activity.
        assertTrue(told[0]);
        assertEquals(1, named("ActivityOnBackKey").size());
        assertTrue(activity.isFinishing());
    }

    // --- sensors ---

    private Sensor accelerometer, magnetometer;

    /**
     * Shadow sensors added after launch get no listener until the activity registers again, so the
     * pause-resume cycle is required and the two asserts confirm it. Recorded calls are then
     * cleared, so later counts start from the sensor readings.
     */
    private void addSensors() {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(manager).addSensor(accelerometer);
        shadowOf(manager).addSensor(magnetometer);
        controller.pause().resume();
        assertTrue(shadowOf(manager).hasListener(activity, accelerometer));
        assertTrue(shadowOf(manager).hasListener(activity, magnetometer));
        Engine.clear();
    }

    /**
     * Wraps three axis values into a sensor event and hands it straight to the activity, bypassing
     * the sensor manager.
     */
    private void sense(Sensor sensor, float x, float y, float z) {
        activity.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).build());
    }

    /** Gravity along the screen's y (upright), x, -y or -x, with a field pointing away from the screen. */
    private void hold(float gx, float gy) {
        sense(magnetometer, 0, 0, -40);
        sense(accelerometer, gx, gy, 1);
    }

    @Test
    public void shakeIsActionOneWithoutOrientation() {
        addSensors();
        sense(magnetometer, 0, 0, -40);
        // A y reading of 25 is far above gravity's 9.8; the only recorded call is the shake
        // action, with no orientation report.
        sense(accelerometer, 0, 25, 1);
        assertEquals(Arrays.asList("DeviceSensorAction"), names());
        assertEquals(MTFPJNI.DeviceActionShake, named("DeviceSensorAction").get(0).args[0]);

        // Pausing must drop every sensor listener the activity holds, not just these two.
        controller.pause();
        assertFalse(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).hasListener(activity));
    }

    @Test
    public void orientationHeldPast100msIsReportedOnce() {
        addSensors();
        // The first upright reading is not reported. Once the clock moves 150 ms, past the 100 ms
        // hold, a repeated reading gives one report, and a third reading adds none.
        hold(0, 9.8f);
        assertTrue(named("ActivityDeviceOrientation").isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        hold(0, 9.8f);
        hold(0, 9.8f);
        assertEquals(1, named("ActivityDeviceOrientation").size());
        assertEquals(MTFPJNI.DevicePortrait, named("ActivityDeviceOrientation").get(0).args[0]);
    }

    @Test
    public void fullTurnWithinTwoSecondsIsActionTwo() {
        addSensors();
        // The first step repeats the starting upright hold, then gravity swings through x, -y and
        // -x, with -x repeated. Five steps of 150 ms span 750 ms, well inside two seconds.
        float[][] turn = {{0, 9.8f}, {9.8f, 0}, {0, -9.8f}, {-9.8f, 0}, {-9.8f, 0}};
        hold(0, 9.8f);
        for (float[] g : turn) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(150));
            hold(g[0], g[1]);
        }
        // The turn gives four orientation reports and a single rotate action as its only argument.
        assertEquals(4, named("ActivityDeviceOrientation").size());
        assertEquals(Arrays.asList((Object) MTFPJNI.DeviceActionRotate), Arrays.asList(named("DeviceSensorAction").get(0).args));
    }
}
