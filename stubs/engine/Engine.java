// Stand-in for the game engine's receiving side (libMHS.so, not in the repo and not rebuilt).
// Robolectric shadows, listed in robolectric.properties, implement the native methods of the Java
// shell: each call that reaches the engine is printed and kept in order for a caller to read.
// notifyEvent answers false: the engine consumes nothing.
package engine;

import android.app.Activity;
import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.melvinor.android.mhxr.mycard.FCMUtils;
import tw.com.melvinor.android.mhxr.mycard.GCMUtils;
import tw.com.melvinor.android.mhxr.mycard.MTFPEvent;
import tw.com.melvinor.android.mhxr.mycard.MTFPInAppBilling;
import tw.com.melvinor.android.mhxr.mycard.MTFPJNI;

public final class Engine {

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (calls) {
            calls.add(call);
        }
        System.out.println("engine <- " + call);
    }

    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /**
     * A parameter whose type matches none of the five checked types is recorded as null.
     */
    private static Object value(MTFPEvent event, int index) {
        int type = event.getParameterType(index);
        if (type == MTFPEvent.TYPE_BOOLEAN) return event.getBooleanParameter(index);
        if (type == MTFPEvent.TYPE_INTEGER) return event.getIntegerParameter(index);
        if (type == MTFPEvent.TYPE_FLOAT) return event.getFloatParameter(index);
        if (type == MTFPEvent.TYPE_STRING) return event.getStringParameter(index);
        if (type == MTFPEvent.TYPE_LONG) return event.getLongParameter(index);
        return null;
    }

    @Implements(MTFPJNI.class)
    public static class JNI {
        /**
         * Unlike the other notifications, renderFrame draws nothing and is never recorded, so
         * frames never appear in calls().
         */
        @Implementation protected static void renderFrame() { }
        @Implementation protected static void notifyOnSurfaceDestroyStart() { record("notifyOnSurfaceDestroyStart"); }
        @Implementation protected static void notifyOnGLContextLost() { record("notifyOnGLContextLost"); }
        /**
         * Only the path is recorded, while the activity and asset manager are dropped.
         */
        @Implementation protected static void notifyOnCreate(Activity activity, String path, AssetManager assetManager) { record("notifyOnCreate", path); }
        @Implementation protected static void notifyOnResume() { record("notifyOnResume"); }
        @Implementation protected static void notifyOnPause() { record("notifyOnPause"); }
        @Implementation protected static void notifyOnDestroy() { record("notifyOnDestroy"); }
        @Implementation protected static void notifyOnStart() { record("notifyOnStart"); }
        @Implementation protected static void notifyOnRestart() { record("notifyOnRestart"); }
        @Implementation protected static void notifyOnStop() { record("notifyOnStop"); }
        @Implementation protected static void notifyOnSurfaceChanged(int width, int height) { record("notifyOnSurfaceChanged", width, height); }
        @Implementation protected static void notifyOnSurfaceDestroyed() { record("notifyOnSurfaceDestroyed"); }

        @Implementation
        protected static boolean notifyEvent(MTFPEvent event) {
            Object[] values = new Object[event.getParameterNum()];
            for (int i = 0; i < values.length; i++) {
                values[i] = value(event, i);
            }
            record(event.getEventName(), values);
            return false;
        }
    }

    @Implements(FCMUtils.class)
    public static class FCM {
        /**
         * Tokens from FCMUtils and GCMUtils are recorded under the same name, told apart only by
         * the gcm flag passed in.
         */
        @Implementation protected void onDeviceToken(String token, boolean gcm) { record("onDeviceToken", token, gcm); }
    }

    @Implements(GCMUtils.class)
    public static class GCM {
        @Implementation protected void onDeviceToken(String token, boolean gcm) { record("onDeviceToken", token, gcm); }
    }

    @Implements(className = "tw.com.melvinor.android.mhxr.mycard.MTFPSocket")
    public static class Socket {
        @Implementation protected void onConnect(boolean flag) { record("onConnect", flag); }
        @Implementation protected void onDisconnect(boolean flag) { record("onDisconnect", flag); }
        @Implementation protected void onReceive(int event, byte[] data, int length) { record("onReceive", event, data, length); }
    }

    @Implements(MTFPInAppBilling.class)
    public static class Billing {
        @Implementation protected void onProductList(String[] data) { record("onProductList", (Object) data); }
        @Implementation protected void onPurchased(String data, String param1, String param2, String param3) { record("onPurchased", data, param1, param2, param3); }
    }
}
