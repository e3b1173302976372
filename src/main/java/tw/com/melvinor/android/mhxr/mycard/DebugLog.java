/*
 * Forwards messages to android.util.Log: verbose and warning only when MtBuildMode.buildDevelop is
 * set, error and info whenever MtBuildMode.buildMaster is not set, and null messages are skipped.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.util.Log;

class DebugLog {
    public static void logVerbose(String tag, String msg) {
        if (MtBuildMode.buildDevelop) {
            if (msg != null) {
                Log.v(tag, msg);
            }
        }
    }

    public static void logWarning(String tag, String msg) {
        if (MtBuildMode.buildDevelop) {
            if (msg != null) {
                Log.w(tag, msg);
            }
        }
    }

    /**
     * Error and info use a wider gate than verbose and warning, so they still log when neither
     * flag is set.
     */
    public static void logError(String tag, String msg) {
        if (!MtBuildMode.buildMaster) {
            if (msg != null) {
                Log.e(tag, msg);
            }
        }
    }

    public static void logInfo(String tag, String msg) {
        if (!MtBuildMode.buildMaster) {
            if (msg != null) {
                Log.i(tag, msg);
            }
        }
    }
}
