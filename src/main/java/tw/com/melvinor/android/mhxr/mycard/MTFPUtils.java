/*
 * Static helpers for the rest of the app: directory creation, input-device queries, memory and
 * storage checks, text measurement, emulator and su-binary checks, and a visibility switch run on
 * the UI thread. enumGamePadDevice is the one that reports through events, sending a
 * UtilEnumInputDevice event with the id and name of each matching device to native code.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.view.InputDevice;
import android.view.View;

import java.io.File;

class MTFPUtils {

	/**
	 * Returns false when the path already exists, even as a directory, so false does not always
	 * mean failure; the parent must already exist.
	 */
	public static boolean createDir(String path) {
		File f = new File(path);
		if (f.exists()) {
			return false;
		}
		return f.mkdir();
	}

	/**
	 * Same return rule as createDir, but missing parents are created too.
	 */
	public static boolean createDirRecursive(String path) {
		File f = new File(path);
		if (f.exists()) {
			return false;
		}
		return f.mkdirs();
	}

	public static void enumGamePadDevice() {
		// Scan InputDevice
		for (int deviceId : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(deviceId);
			if (device != null) {
				int sources = device.getSources();
				// A device counts only when its sources include both the button class bits and the
				// joystick class bits.
				if ((sources & InputDevice.SOURCE_CLASS_BUTTON) != InputDevice.SOURCE_UNKNOWN
						&& (sources & InputDevice.SOURCE_CLASS_JOYSTICK) != InputDevice.SOURCE_UNKNOWN) {
					// Notify Event
					MTFPEvent e = new MTFPEvent("UtilEnumInputDevice", 2);
					e.setParameter(0, e.new IntegerParameter(deviceId));
					e.setParameter(1, e.new StringParameter(device.getName()));
					MTFPJNI.notifyEvent(e);
				}
			}
		}
	}

	public static long getAvailMemory(Activity a) {
		ActivityManager actManager = (ActivityManager)a.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		// Bytes the system reports as available memory.
		return memInfo.availMem;
	}

	public static String getInputDeviceName(int deviceID) {
		InputDevice device = InputDevice.getDevice(deviceID);
		if (device == null) {
			return null;
		} else {
			return device.getName();
		}
	}

	/**
	 * Fills the caller's r with the tight bounds of text at this size, measured the same way as
	 * the subtitles in MTFPMovieView.
	 */
	public static void getTextBounds(Rect r, String text, String font, int size) {
		Paint paint = new Paint();
		paint.setTypeface(Typeface.create(font, Typeface.NORMAL));
		paint.setTextSize(size);
		paint.getTextBounds(text, 0, text.length(), r);
	}

	public static boolean isEmulation() {
		boolean ret = false;

		// Only these two model strings match; any other model returns false.
		if (Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk")) {
			ret = true;
		}

		return ret;
	}

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public static boolean isInputDeviceAvailable(int deviceID) {
		InputDevice device = InputDevice.getDevice(deviceID);
		if (device == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True when an su binary exists at either of two fixed system paths; any exception leaves the
	 * result false.
	 */
	public static boolean isRooted() {
		boolean bool = false;
		try {
			bool = new File("/system/bin/su").exists()
					|| new File("/system/xbin/su").exists();
		    DebugLog.logInfo("MTFPUtils", "bool = " + bool);
		} catch (Exception e) {
			DebugLog.logError("MTFPUtils", e.toString());
		}
		return bool;
	}

	/**
	 * Posts the change to the UI thread, so it can be called from other threads; false uses
	 * INVISIBLE, which keeps the view's layout space.
	 */
	public static void setViewVisibility(Activity a, final View view, final boolean visible) {
		a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				}
			}
		);
	}

}
