/*
 * Checks the device services that BootActivity and MTFPUtils give the engine: headset plugging and
 * audio focus, the audio buffer size, vibration, the device id, the version and display size,
 * gamepad enumeration, directory creation, and DebugLog gating by build mode. Results come from
 * the calls recorded by Engine, from Robolectric shadows of the system services, or from return
 * values.
 */
package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.melvinor.android.mhxr.mycard.EngineCalls.*;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.InputDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio and the device services the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Kept so that a test can move the lifecycle past resume, as the audio focus test does.
     */
    private ActivityController<BootActivity> controller;
    private BootActivity activity;
    private AudioManager audio;

    @Before
    public void setUp() {
        controller = launch();
        activity = controller.get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void headsetPlugReachesTheEngine() {
        // The headset state is set before each broadcast and the looper is idled after it, so the
        // receiver reports true and then false.
        audio.setWiredHeadsetOn(true);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        ShadowLooper.idleMainLooper();
        audio.setWiredHeadsetOn(false);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(true, false), Arrays.asList(named("ActivityHeadPhoneStatus").get(0).args[0],
                named("ActivityHeadPhoneStatus").get(1).args[0]));
    }

    @Test
    public void audioFocusIsHeldWhileResumed() {
        // Launch leaves the activity resumed, so focus has been requested with AUDIOFOCUS_GAIN and
        // not yet abandoned; pausing abandons that same request.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        controller.pause();
        assertSame(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void audioTrackBufferSizeIsSentToTheEngine() {
        // The value sent to getAudioTrackBufferSize is the minimum buffer size for 48 kHz, stereo,
        // 16-bit PCM.
        activity.getAudioTrackBufferSize();
        assertEquals(AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT),
                named("getAudioTrackBufferSize").get(0).args[0]);
    }

    @Test
    public void vibrateHandsTheWaveformToTheVibratorAndCancelStopsIt() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Amplitude control makes vibration available. The timings reach the vibrator unchanged,
        // with -1 passed as the third argument.
        shadowOf(vibrator).setHasAmplitudeControl(true);
        assertTrue(activity.isVibrationAvailable());
        activity.vibrate(new long[]{0, 300, 200, 300}, new int[]{0, 255, 0, 128}, -1);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[]{0, 300, 200, 300}, shadowOf(vibrator).getPattern());
        activity.vibrateCancel();
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void deviceIdFallsBackToAndroidIdUpperCased() {
        // With ANDROID_ID set, getDeviceId_2 returns it in upper case: "9f3ab2c4d5e6" becomes
        // "9F3AB2C4D5E6".
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3ab2c4d5e6");
        assertEquals("9F3AB2C4D5E6", activity.getDeviceId_2());
    }

    @Test
    public void versionAndDisplaySizeComeFromThePlatform() {
        assertEquals("1.0", activity.getAppVersionName());
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setWidth(1080);
        display.setHeight(1920);
        display.setXdpi(400);
        display.setYdpi(480);
        double[] inches = new double[2];
        // Each size is pixels divided by dots per inch: 1080 / 400 = 2.7 inches wide and 1920 /
        // 480 = 4.0 inches high.
        activity.getDeviceDisplaySize(inches);
        assertEquals(2.7, inches[0], 1e-6);
        assertEquals(4.0, inches[1], 1e-6);
    }

    @Test
    public void gamepadInputDeviceIsEnumerated() {
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Hunter Pad");
        // The id and sources are set by reflection so the device reads as a gamepad and joystick
        // with id 11. Enumeration reports it, its name is found by that id, and id 12 is not
        // available.
        ReflectionHelpers.setField(pad, "mId", 11);
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
        MTFPUtils.enumGamePadDevice();
        assertEquals(Arrays.asList(11, "Hunter Pad"), Arrays.asList(named("UtilEnumInputDevice").get(0).args));
        assertEquals("Hunter Pad", MTFPUtils.getInputDeviceName(11));
        assertFalse(MTFPUtils.isInputDeviceAvailable(12));
    }

    @Test
    public void directoriesAreCreatedOnce() {
        java.io.File dir = new java.io.File(activity.getCacheDir(), "a/b");
        // createDir returns false for the nested path. createDirRecursive creates it, then returns
        // false once the directory already exists.
        assertFalse(MTFPUtils.createDir(dir.getPath()));
        assertTrue(MTFPUtils.createDirRecursive(dir.getPath()));
        assertFalse(MTFPUtils.createDirRecursive(dir.getPath()));
    }

    @Test
    public void logsAreGatedByBuildMode() {
        // While master is set, info is not logged. With master off, info is logged but verbose is
        // not until develop is also on. The finally block restores master on and develop off for
        // later tests.
        try {
            DebugLog.logInfo("Gate", "master info");
            MtBuildMode.setBuildMaster(false);
            DebugLog.logInfo("Gate", "info");
            DebugLog.logVerbose("Gate", "production verbose");
            MtBuildMode.setBuildDevelop(true);
            DebugLog.logVerbose("Gate", "develop verbose");
        } finally {
            MtBuildMode.setBuildMaster(true);
            MtBuildMode.setBuildDevelop(false);
        }
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Gate")) {
            logged.add(item.msg);
        }
        assertEquals(Arrays.asList("info", "develop verbose"), logged);
    }
}
