/*
 * Runs a native game engine inside an Android activity. It builds a RelativeLayout whose first
 * child is an MTFPGLTextureView, then forwards lifecycle callbacks, touch gestures, gamepad keys
 * and axes, sensor-derived orientation, shake and rotate actions, headset changes and URL-scheme
 * launches to native code as named MTFPEvent objects through MTFPJNI.notifyEvent. In the other
 * direction, its public methods give native code device and memory figures, vibration,
 * AlarmManager-scheduled notifications, an embedded web panel and TextView labels rendered into
 * RGBA pixel buffers. View changes are mostly posted with runOnUiThread, so the layout is only
 * touched on the UI thread. onCreate must run first, because it creates the root layout, gesture
 * detectors, audio manager, sensor manager and GameHelper that the other callbacks use.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered as the SensorEventListener for magnetometer, accelerometer and orientation sensors in
 * onResume, so onSensorChanged can turn their readings into orientation, shake and full-rotation
 * events.
 */
public class MTFPActivity extends Activity implements SensorEventListener {

    // Callback interface of console dialog view controller.
    public interface ConsoleViewCallback {
        /**
         * Called from onKeyDown on each back key press, before the fullscreen check, so the
         * listener sees the key even when it is then consumed.
         */
        public void onBackKey();
        /**
         * Called at the end of onResume, after native code has been told of the resume and before
         * permissions are checked.
         */
        public void onResumeEvent();
    }

    /**
     * Created lazily by getGameHelper; onStart, onStop and onActivityResult use the field
     * directly, so setupGameHelper must have run in onCreate before any of them.
     */
    private GameHelper mGameHelper;
    /**
     * Builds the GameHelper with the clientFlags and connectOnStart values current at that moment,
     * so a subclass must call setClientFlags and setConnectOnStart before onCreate reaches this;
     * later changes do not reach an existing helper.
     */
    protected void setupGameHelper() {
        GameHelper helper = getGameHelper();
        GameHelper.Listener listener = new GameHelper.Listener() {
            @Override
            public void onIdle() {
            }
            @Override
            public void onConnectionCheck() {
                // On a connection check, reconnects only when the API client reports it is not
                // connected; the idle callback does nothing.
                if (!getGameHelper().getApiClient().isConnected()) {
                    getGameHelper().reconnectClient();
                }
            }
        };
        helper.setup(listener);
        helper.setMaxAutoSignInAttempts(0);
    }
    /**
     * Bit set built from the CLIENT_* constants, CLIENT_NONE (0) by default; read only when
     * getGameHelper first creates the helper.
     */
    protected int clientFlags = CLIENT_NONE;
    protected boolean connectOnStart = false;
    protected void setClientFlags(int flag) {
        clientFlags = flag;
    }
    protected void setConnectOnStart(boolean mode) {
        connectOnStart = mode;
    }

    /**
     * Identifier of the notification channel that onCreate registers on API 26 and above;
     * notifications meant for that channel must use the same string.
     */
    public static final String CHANNEL_ID = "MHXR_CHANNEL_ID";

    private RelativeLayout rootLayout;
    /**
     * Added to rootLayout first in onCreate, so it stays child 0; removeAllLabels keeps it by
     * removing children from index 1 up.
     */
    private MTFPGLTextureView glView;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private Context appContext;
    private WebViewPanel webContainer;
    private AudioAttributes audioAttributes;
    private AudioFocusRequest audioFocusRequest;
 
    /**
     * Assigned in onCreate and handed to native code through notifyOnCreate; getFileName reads it,
     * so it needs onCreate to have run.
     */
    private static AssetManager assetManager;

    private SensorManager sensorManager;
    /**
     * True while the matching sensor is registered; onPause unregisters only if one of them is
     * set, then clears all three together.
     */
    private boolean accelerometerRegistered, magnetometerRegistered, orientationRegistered;
    /**
     * Last orientation reported to native code, one of the MTFPJNI.Device* values; onCreate starts
     * it as DeviceOrientationUnknown, so the first upright reading is always reported as a change.
     */
    private int deviceOrientation;
    /**
     * 4x4 matrices in the 16-element form that SensorManager.getRotationMatrix and
     * remapCoordinateSystem accept; reused on every sensor event to avoid allocating.
     */
    private float[] rotationMatrix = new float[16];
    private float[] remappedMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    /**
     * Azimuth, pitch and roll in radians from getOrientation; only roll at index 2 is used to pick
     * the orientation.
     */
    private float[] orientationAngles = new float[3];
    /**
     * Latest raw readings, replaced by a copy of each event's values rather than a reference to
     * the event's own array.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magneticValues = new float[3];

    /**
     * Visible display frame of the window; its left and top are subtracted from every touch
     * coordinate sent to native code. It stays all zero until onWindowFocusChanged or an
     * orientation sensor event fills it.
     */
    private Rect windowOffset;
    /**
     * Set by onLongPress and cleared on ACTION_UP or ACTION_CANCEL; while set, onTouchEvent
     * reports every ACTION_MOVE as a scroll.
     */
    private boolean longPressActive = false;
    /**
     * Start time of the current orientation-change window in wall-clock milliseconds; 0 means no
     * window is open.
     */
    private long orientationStartMillis;
    /**
     * One flag per orientation, indexed by the MTFPJNI.Device* values, set when that orientation
     * is reported; when all four are set a rotate action is sent. Indexing needs those four values
     * to lie in 0..3.
     */
    private boolean[] orientationLatched = new boolean[4] ;

    /**
     * Passed to MTFPJNI.notifyOnCreate in onCreate, so it must be set through the String
     * constructor or setLibraryName before then.
     */
    private String libraryName;
    private AudioManager audioManager;

 /**
  * Runtime permissions checked by checkPermissions; each entry's index is used as its request
  * code, which lets onRequestPermissionsResult index mCheckPermissionArray by requestCode.
  */
 public String [] mPermissionArray = new String[]{
		 Manifest.permission.WRITE_EXTERNAL_STORAGE,
	 };
	 /**
	  * Parallel to mPermissionArray: whether each permission was granted at the last check or
	  * result.
	  */
	 public boolean [] mCheckPermissionArray = new boolean[]{
			 false,
	 };
	 /**
	  * Keeps a second check from starting while one is waiting for results; cleared when all
	  * results are in, or when the denial dialog's OK is pressed.
	  */
	 public boolean mCheckPermissionFlg = false;
	 /**
	  * Number of permissions requested in the current check; onRequestPermissionsResult compares
	  * it with mCheckRunPermissionCnt to know when all results have arrived.
	  */
	 public int mCheckPermissionCnt = 0;
	 public int mCheckRunPermissionCnt = 0;

    /**
     * Bit flags for setClientFlags; they can be ORed, and CLIENT_ALL combines all four into 0x0F.
     */
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_PLUS = 0x02;
    public static final int CLIENT_APPSTATE = 0x04;
    public static final int CLIENT_SNAPSHOT = 0x08;
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS
            | CLIENT_APPSTATE | CLIENT_SNAPSHOT;
    public static final int CLIENT_NONE = 0x00;

    /**
     * Rendered labels in the order addViewInVisible stored them; native code reads them by list
     * position through the getSystemFont* methods and empties the list with
     * removeSystemFontDataAll.
     */
    private ArrayList<SystemFontTexture> systemFontTextures;
    /**
     * cutWidth and cutHeight hold the label's measured size, while the bitmap and pixel buffer
     * have the power-of-two layout size, so the reader crops the texture to the cut size.
     */
    private class SystemFontTexture {
        public int cutWidth;
        public int cutHeight;
        public Bitmap bitmap;
        public ByteBuffer pixelBuffer;
        public int dataId;
    }


    /**
     * Set by removeView and taken out of the layout by the next checkRemoveView call, so removal
     * waits until native code polls for it.
     */
    private View pendingRemoveView = null;
    private int removeCounter = 0;
    /**
     * Custom view shown by FullscreenChromeClient; while it is non-null, the back key is consumed
     * and a second show request is refused.
     */
    private View fullscreenView = null;
    private WebChromeClient.CustomViewCallback fullscreenCallback = null;
    private ConsoleViewCallback consoleListener = null;
    /**
     * Non-null from showDelaySplash until its removal 3000 ms later; isDelaySplashEnd reports true
     * only while it is null.
     */
    private View splashView = null;

    private String appVersionName;

    // Default constructor.
    protected MTFPActivity(){
        // do nothing for now.
    }

    // Explicit constructor.
    public MTFPActivity(String libraryName){
        this.setLibraryName(libraryName);
    }

    protected void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    /**
     * Listens for ACTION_HEADSET_PLUG; called only from onCreate, after audioManager is set
     * because the receiver reads it, and onDestroy unregisters the same receiver.
     */
    private void registerHeadsetReceiver() {
        IntentFilter filter = new IntentFilter();
        // Headset
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        this.registerReceiver(mReceiver, filter);
    }

    /**
     * Ignores the intent's extras and re-reads the wired headset state from AudioManager, so any
     * broadcast of this action reports the current state.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateHeadsetStatus();
        }
    };

    /**
     * Also called at create and on each resume, so native code has a value without waiting for a
     * plug broadcast.
     */
    private void updateHeadsetStatus() {
        boolean connected = this.audioManager.isWiredHeadsetOn();
        notifyHeadPhoneConnectStatus(connected);
    }

    /**
     * On API 26 and above, builds and keeps audioFocusRequest so abandonAudioFocus can release
     * that same request; older versions use the stream-based call with no listener.
     */
    private void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(this.audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(this.mAudioFocusListener)
                        .build();
            this.audioManager.requestAudioFocus(this.audioFocusRequest);
        } else {
            this.audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Called from onPause and onDestroy; on API 26 and above it releases the audioFocusRequest
     * built by the last requestAudioFocus, which onResume makes.
     */
    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.audioManager.abandonAudioFocusRequest(this.audioFocusRequest);
        } else {
            this.audioManager.abandonAudioFocus(null);
        }
    }

	/**
	 * Focus changes are received but not acted on.
	 */
	public AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
    	@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

    /**
     * Builds a fresh WebViewPanel without attaching it. Its close button goes through the deferred
     * removeView path, so the panel leaves the layout only when checkRemoveView next runs, and
     * webContainer keeps the panel for reuse. Every caller runs this on the UI thread.
     */
    private void createWebView() {
        this.webContainer = new WebViewPanel(this);
        if (this.webContainer == null) {
            DebugLog.logError("MTFPWebView", "mWebView is null");
        }

        if (this.webContainer.closeButton != null) {
            this.webContainer.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MTFPActivity.this.webContainer != null) {
                        MTFPActivity.this.webContainer.showProgress = false;
                    }
                    MTFPActivity.this.removeView(MTFPActivity.this.webContainer);
                }
            });
        }
        DebugLog.logInfo("MTFPWebView", this.webContainer.toString());
    }

    private void handleUriIntent() {
        // スキーマ起動時のパラメータを取得.
        Intent intent = this.getIntent();
        // Nothing is sent when the current intent carries no data URI; onNewIntent calls setIntent
        // first so this reads the newest launch.
        Uri uri = intent.getData();
        if (uri != null) {
            String queryUrl = uri.toString();
            String decodedUrl = Uri.decode(queryUrl);

            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();
            String fragment = uri.getFragment();
            String query = uri.getQuery();

            if(queryUrl != null) {
                DebugLog.logInfo("MTFPActivity", "received url:         " + queryUrl);
            }
            if(decodedUrl != null) {
                DebugLog.logInfo("MTFPActivity", "received decoded url: " + decodedUrl);
            }
            if(scheme != null) {
                DebugLog.logInfo("MTFPActivity", "received scheme:      " + scheme);
            }
            if(host != null) {
                DebugLog.logInfo("MTFPActivity", "received host:        " + host);
            }
            if(path != null) {
                DebugLog.logInfo("MTFPActivity", "received path:        " + path);
            }
            if(query != null) {
                DebugLog.logInfo("MTFPActivity", "received query:       " + query);
            }
            if(fragment != null) {
                DebugLog.logInfo("MTFPActivity", "received fragment:    " + fragment);
            }

            // The URLScheme event has one string parameter, the decoded full URI.
            MTFPEvent event = new MTFPEvent("URLScheme", 1);
            event.setParameter(0, event.new StringParameter(decodedUrl));
            MTFPJNI.notifyEvent(event);
        }
    }

    // 権限チェック
	private void checkPermissions() {
		// Returns at once while an earlier check is still waiting for its results.
		if( mCheckPermissionFlg ){
			return;
		}
		mCheckPermissionFlg = true;
		// 許可処理が終わっているため処理スキップ
		if(isCheckCompletePermission()) {
			return;
		}
		// Both counters restart for this check, so results from an earlier check cannot complete
		// it.
		mCheckPermissionCnt = 0;
		mCheckRunPermissionCnt = 0;
		// First pass records each permission's state and counts the missing ones, which is how
		// many results onRequestPermissionsResult must wait for.
		for(int idx=0; idx<mPermissionArray.length; idx++) {
			if (ContextCompat.checkSelfPermission(this, mPermissionArray[idx]) == PackageManager.PERMISSION_GRANTED) {
				mCheckPermissionArray[idx] = true;
			} else {
				mCheckPermissionCnt++;
				mCheckPermissionArray[idx] = false;
			}
		}
		// Requests each missing permission on its own with its array index as request code, so
		// each result arrives as a separate callback.
		for(int idx=0; idx<mPermissionArray.length; idx++) {
			if( !mCheckPermissionArray[idx] ){
				// 権限チェックの結果、許可されていなければ許可ダイアログ表示
				ActivityCompat.requestPermissions(this, new String[]{mPermissionArray[idx]}, idx);
			}
		}
	}

    /* MTFPJNI JNI Callback START   */
    public static void notifyGesture(
            int    gesture,
            float  coordinateX,
            float  coordinateY,
            int    pointerCount,
            int    fingerIndex,
            int    pointerId
            ){
        // Packs one pointer into a six-slot ActivityGesture event: gesture code, x, y, pointer
        // count, the pointer's index in the event, and its pointer id. Multi-pointer gestures call
        // this once per pointer with the same count; for GestureOnFling the x and y slots carry
        // velocities in pixels per second.
        MTFPEvent event = new MTFPEvent("ActivityGesture", 6);
        event.setParameter(0, event.new IntegerParameter(gesture));
        event.setParameter(1, event.new FloatParameter(coordinateX));
        event.setParameter(2, event.new FloatParameter(coordinateY));
        event.setParameter(3, event.new IntegerParameter(pointerCount));
        event.setParameter(4, event.new IntegerParameter(fingerIndex));
        event.setParameter(5, event.new IntegerParameter(pointerId));
        MTFPJNI.notifyEvent(event);
    }

    /**
     * Sends one boolean ActivityHeadPhoneStatus event; true means a wired headset is plugged in.
     */
    public static void notifyHeadPhoneConnectStatus(boolean connect){
        MTFPEvent event = new MTFPEvent("ActivityHeadPhoneStatus", 1);
        event.setParameter(0, event.new BooleanParameter(connect));
        MTFPJNI.notifyEvent(event);
    }
    /* MTFPJNI JNI Callback END     */

    protected void setupGestureDetectors() {
        // Each detector is created once; later calls keep the existing listeners.
        if(this.gestureDetector == null){
            GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    // Coordinates are shifted into the visible frame, e.g. a tap at raw y=100 with
                    // windowOffset.top=24 reaches native code as y=76.
                    MTFPActivity.notifyGesture(
                            MTFPJNI.GestureOnDoubleTap,
                            event.getX()-MTFPActivity.this.windowOffset.left,
                            event.getY()-MTFPActivity.this.windowOffset.top,
                            1, 0, event.getPointerId(0));
                    return true;
                }
                @Override
                public boolean onDoubleTapEvent(MotionEvent event) {
                    MTFPActivity.notifyGesture(
                            MTFPJNI.GestureOnDoubleTapEvent,
                            event.getX()-MTFPActivity.this.windowOffset.left,
                            event.getY()-MTFPActivity.this.windowOffset.top,
                            1, 0, event.getPointerId(0));
                    return true;
                }
                @Override
                public boolean onDown(MotionEvent event) {
                    // One event per pointer, each carrying the shared pointer count, so native
                    // code can rebuild the whole set of contacts.
                    int pointerCount = event.getPointerCount();
                    for (int index = 0; index < pointerCount; index++) {
                        MTFPActivity.notifyGesture(
                                MTFPJNI.GestureOnDown,
                                event.getX(index)-MTFPActivity.this.windowOffset.left,
                                event.getY(index)-MTFPActivity.this.windowOffset.top,
                                pointerCount, index, event.getPointerId(index));
                    }
                    return true;
                }
                @Override
                public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                                       float velocityY) {
                    // Velocities go in the coordinate slots without the window offset, and the
                    // pointer id comes from the ending event.
                    MTFPActivity.notifyGesture(
                            MTFPJNI.GestureOnFling,
                            velocityX, velocityY, 1, 0, event2.getPointerId(0));
                    return true;
                }
                @Override
                public void onLongPress(MotionEvent event) {
                    // Sets the flag that makes onTouchEvent report later moves as scrolls, because
                    // GestureDetector stops calling onScroll once a long press has fired.
                    MTFPActivity.this.longPressActive = true;
                    MTFPActivity.notifyGesture(
                            MTFPJNI.GestureOnLongPress,
                            event.getX()-MTFPActivity.this.windowOffset.left,
                            event.getY()-MTFPActivity.this.windowOffset.top,
                            1, 0, event.getPointerId(0));
                }
                @Override
                public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
                                        float distanceY) {
                    // Reports the current position of every pointer in the latest event; distanceX
                    // and distanceY are not sent.
                    int pointerCount = event2.getPointerCount();
                    for (int index = 0; index < pointerCount; index++) {
                        MTFPActivity.notifyGesture(
                                MTFPJNI.GestureOnScroll,
                                event2.getX(index)-MTFPActivity.this.windowOffset.left,
                                event2.getY(index)-MTFPActivity.this.windowOffset.top,
                                pointerCount, index, event2.getPointerId(index));
                    }
                    return true;
                }
                @Override
                public void onShowPress(MotionEvent event) {
                    MTFPActivity.notifyGesture(
                            MTFPJNI.GestureOnShowPress,
                            event.getX()-MTFPActivity.this.windowOffset.left,
                            event.getY()-MTFPActivity.this.windowOffset.top,
                            1, 0, event.getPointerId(0));
                }
                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    MTFPActivity.notifyGesture(
                            MTFPJNI.GestureOnSingleTapConfirmed,
                            event.getX()-MTFPActivity.this.windowOffset.left,
                            event.getY()-MTFPActivity.this.windowOffset.top,
                            1, 0, event.getPointerId(0));
                    return true;
                }
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    int pointerCount = event.getPointerCount();
                    for (int index = 0; index < pointerCount; index++) {
                        MTFPActivity.notifyGesture(
                                MTFPJNI.GestureOnSingleTapUp,
                                event.getX(index)-MTFPActivity.this.windowOffset.left,
                                event.getY(index)-MTFPActivity.this.windowOffset.top,
                                pointerCount, index, event.getPointerId(index));
                    }
                    return true;
                }
            };
            // Built with the application context set earlier in onCreate, so this method must run
            // after it.
            this.gestureDetector = new GestureDetector(this.appContext, gestureListener);
        }
        // onScale and onScaleBegin return true so the detector keeps tracking the pinch, but no
        // scale event reaches native code.
        if(this.scaleDetector == null){
            ScaleGestureDetector.SimpleOnScaleGestureListener gestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener(){
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    return true;
                }
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    return true;
                }
                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    return;
                }
            };
            this.scaleDetector = new ScaleGestureDetector(this.appContext, gestureListener);
        }
    }

    /**
     * Queued onto the UI thread; if rootLayout is null by the time it runs, after onDestroy, the
     * view is dropped.
     */
    public void addView(final View view) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MTFPActivity.this.rootLayout != null) {
                    MTFPActivity.this.rootLayout.addView(view);
                }
            }
        });
    }

    /**
     * The size goes into RelativeLayout.LayoutParams, so besides pixel sizes the negative
     * constants MATCH_PARENT (-1) and WRAP_CONTENT (-2) also work.
     */
    public void addView(final View view, final int width, final int height) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MTFPActivity.this.rootLayout != null) {
                    MTFPActivity.this.rootLayout.addView(view, new RelativeLayout.LayoutParams(width, height));
                }
            }
        });
    }

    /**
     * Java picks this overload at compile time when the argument's static type is TextView; it
     * behaves the same as the View overload.
     */
    public void addView(final TextView label, final int width, final int height) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MTFPActivity.this.rootLayout != null) {
                    MTFPActivity.this.rootLayout.addView(label, new RelativeLayout.LayoutParams(width, height));
                }
            }
        });
    }

    // Renders the label into a texture buffer and removes it from the layout again.
    public void addViewInVisible(final TextView label, final int width, final int height, final int dataId) {
        // Runs on the UI thread because the label has to be attached, measured, laid out and drawn
        // there; native code sees the result only once getSystemFontDataNum has grown.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MTFPActivity.this.rootLayout == null) {
                    return;
                }
                // The label is attached only long enough to be drawn, and the removeView at the
                // end detaches it again.
                MTFPActivity.this.rootLayout.addView(label, new RelativeLayout.LayoutParams(width, height));
                // A positive size is imposed exactly; zero or negative lets the label choose its
                // own size in that dimension.
                label.measure(
                        View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(height, height > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED));
                int measuredWidth = label.getMeasuredWidth();
                int measuredHeight = label.getMeasuredHeight();
                // Round the layout size up to powers of two.
                int textureWidth = 1;
                // Smallest power of two not below the measured size, e.g. measured 100 gives 128,
                // 128 stays 128, and 0 gives 1.
                while (textureWidth < measuredWidth) {
                    textureWidth *= 2;
                }
                int textureHeight = 1;
                while (textureHeight < measuredHeight) {
                    textureHeight *= 2;
                }
                // Lays the label out at the power-of-two size, so the drawing cache bitmap has
                // that size and the text sits in its top-left part.
                label.layout(0, 0, textureWidth, textureHeight);
                label.buildDrawingCache();
                SystemFontTexture systemFontTexture = new SystemFontTexture();
                systemFontTexture.bitmap = label.getDrawingCache();
                // A null drawing cache returns early, before anything is stored and before the
                // label is removed.
                if (systemFontTexture.bitmap == null) {
                    return;
                }
                // Four bytes per pixel, e.g. a 128x32 bitmap needs 16384 bytes; copyPixelsToBuffer
                // fails if the buffer is smaller than the bitmap's pixel data.
                systemFontTexture.pixelBuffer = ByteBuffer.allocate(
                        systemFontTexture.bitmap.getHeight() * systemFontTexture.bitmap.getWidth() * 4);
                systemFontTexture.bitmap.copyPixelsToBuffer(systemFontTexture.pixelBuffer);
                systemFontTexture.cutWidth = measuredWidth;
                systemFontTexture.cutHeight = measuredHeight;
                systemFontTexture.dataId = dataId;
                // The pixels are already copied into pixelBuffer, which is what getByteArray
                // returns.
                systemFontTexture.bitmap.recycle();
                MTFPActivity.this.systemFontTextures.add(systemFontTexture);
                MTFPActivity.this.rootLayout.removeView(label);
            }
        });
    }

    /**
     * Polled by native code: does nothing unless removeView stored a view, then removes that view
     * on the UI thread. The field is cleared only inside the runnable, once the removal has
     * happened.
     */
    public void checkRemoveView() {
        if (this.pendingRemoveView != null) {
            this.removeCounter = 0;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MTFPActivity.this.rootLayout != null) {
                        MTFPActivity.this.rootLayout.removeView(MTFPActivity.this.pendingRemoveView);
                        MTFPActivity.this.pendingRemoveView = null;
                    }
                }
            });
        }
    }

    /**
     * Unlike the close button, removes the panel at once and drops the reference, so the next
     * openWebView or loadWebViewURL builds a new WebViewPanel; loading about:blank first replaces
     * the old page's content.
     */
    public void closeWebView() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MTFPActivity.this.webContainer != null) {
                    MTFPActivity.this.webContainer.webView.loadUrl("about:blank");
                    MTFPActivity.this.webContainer.showProgress = false;
                }
                if (MTFPActivity.this.rootLayout != null) {
                    MTFPActivity.this.rootLayout.removeView(MTFPActivity.this.webContainer);
                }
                MTFPActivity.this.webContainer = null;
            }
        });
    }

    /**
     * Rebuilds a PendingIntent with the same component and request code as sendNotification, which
     * is what AlarmManager matches on, extras aside, so the scheduled alarm is cancelled. A
     * notification already on screen is not removed here.
     */
    public void deleteNotification(int notificationId) {
        PendingIntent pending = PendingIntent.getBroadcast(this, notificationId,
                new Intent(this, MTFPPushService.class), 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
    }

    /**
     * Comparing the masked source with the whole constant requires all its bits, e.g. a keyboard
     * source 0x101 masked with SOURCE_DPAD 0x201 leaves 0x001 and does not match. Down and up keys
     * become ActivityGamePad events with device id, type and key code, and the event stops here
     * only when native code returns true.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // D-pad/gamepad button controls.
        if (((event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) ||
                ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                MTFPEvent event1 = new MTFPEvent("ActivityGamePad",
                        MTFPJNI.GamePadButtonParameterNum);
                event1.setParameter(MTFPJNI.GamePadEventDeviceId, event1.new IntegerParameter(
                        event.getDeviceId()));
                event1.setParameter(MTFPJNI.GamePadEventType, event1.new IntegerParameter(
                        MTFPJNI.GamePadDigitalKeyDown));
                event1.setParameter(MTFPJNI.GamePadButtonCode, event1.new IntegerParameter(
                        event.getKeyCode()));
                if (MTFPJNI.notifyEvent(event1)) {
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                MTFPEvent event1 = new MTFPEvent("ActivityGamePad",
                        MTFPJNI.GamePadButtonParameterNum);
                event1.setParameter(MTFPJNI.GamePadEventDeviceId, event1.new IntegerParameter(
                        event.getDeviceId()));
                event1.setParameter(MTFPJNI.GamePadEventType, event1.new IntegerParameter(
                        MTFPJNI.GamePadDigitalKeyUp));
                event1.setParameter(MTFPJNI.GamePadButtonCode, event1.new IntegerParameter(
                        event.getKeyCode()));
                if (MTFPJNI.notifyEvent(event1)) {
                    return true;
                }
            }
        }
        // Other sources, other actions such as ACTION_MULTIPLE, and keys native code did not take
        // go through normal dispatch.
        return super.dispatchKeyEvent(event);
    }


    /**
     * Only joystick-class ACTION_MOVE events are forwarded, as one event with twelve axis values
     * in the MTFPJNI.GamePadAxis* slots; an axis the device lacks reads as 0, and batched
     * historical samples are not sent.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Joystick analog controls.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                MTFPEvent event1 = new MTFPEvent("ActivityGamePad",
                        MTFPJNI.GamePadAxisParameterNum);
                event1.setParameter(MTFPJNI.GamePadEventDeviceId, event1.new IntegerParameter(
                        event.getDeviceId()));
                event1.setParameter(MTFPJNI.GamePadEventType, event1.new IntegerParameter(
                        MTFPJNI.GamePadAnalogStick));
                event1.setParameter(MTFPJNI.GamePadAxisX, event1.new FloatParameter(
                        event.getAxisValue(MotionEvent.AXIS_X)));
                event1.setParameter(MTFPJNI.GamePadAxisY, event1.new FloatParameter(
                        event.getAxisValue(MotionEvent.AXIS_Y)));
                event1.setParameter(MTFPJNI.GamePadAxisZ, event1.new FloatParameter(
                        event.getAxisValue(MotionEvent.AXIS_Z)));
                event1.setParameter(MTFPJNI.GamePadAxisRX, event1.new FloatParameter(
                        event.getAxisValue(MotionEvent.AXIS_RX)));
                event1.setParameter(MTFPJNI.GamePadAxisRY, event1.new FloatParameter(
                        event.getAxisValue(MotionEvent.AXIS_RY)));
                event1.setParameter(MTFPJNI.GamePadAxisRZ, event1.new FloatParameter(
                        event.getAxisValue(MotionEvent.AXIS_RZ)));
                event1.setParameter(MTFPJNI.GamePadAxisHatX, event1.new FloatParameter(
                        event.getAxisValue(MotionEvent.AXIS_HAT_X)));
                event1.setParameter(MTFPJNI.GamePadAxisHatY, event1.new FloatParameter(
                        event.getAxisValue(MotionEvent.AXIS_HAT_Y)));
                event1.setParameter(MTFPJNI.GamePadAxisLT, event1.new FloatParameter(
                        event.getAxisValue(MotionEvent.AXIS_LTRIGGER)));
                event1.setParameter(MTFPJNI.GamePadAxisRT, event1.new FloatParameter(
                        event.getAxisValue(MotionEvent.AXIS_RTRIGGER)));
                event1.setParameter(MTFPJNI.GamePadAxisGas, event1.new FloatParameter(
                        event.getAxisValue(MotionEvent.AXIS_GAS)));
                event1.setParameter(MTFPJNI.GamePadAxisBrake, event1.new FloatParameter(
                        event.getAxisValue(MotionEvent.AXIS_BRAKE)));
                if (MTFPJNI.notifyEvent(event1)) {
                    return true;
                }
            }
        }
        // Non-joystick events, other actions and events native code did not take continue through
        // normal dispatch.
        return super.dispatchGenericMotionEvent(event);
    }
    

    @Override
    public void finish() {
        // Sets the static flag shared by all MTFPGLTextureView instances before the activity
        // starts finishing.
        MTFPGLTextureView.destroying = true;
        super.finish();
    }

    public String getAppVersionName() {
        DebugLog.logInfo("MTFPActivity", "getAppVersionName()");
        return this.appVersionName;
    }

    /**
     * Returns nothing directly: the minimum AudioTrack buffer size in bytes for 48 kHz, 16-bit
     * stereo PCM is sent back as a getAudioTrackBufferSize event. A negative error code from
     * getMinBufferSize is sent unchanged.
     */
    public void getAudioTrackBufferSize() {
        MTFPEvent event = new MTFPEvent("getAudioTrackBufferSize", 1);
        int bufferSize = AudioTrack.getMinBufferSize(
            48000,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT);
        event.setParameter(0, event.new IntegerParameter(bufferSize));
        MTFPJNI.notifyEvent(event);
    }

    /**
     * Fills the caller's array, which needs at least two slots: [0] gets available system memory
     * and [1] the low-memory threshold, both in bytes.
     */
    public void getAvailMemory(long[] memory) {
        ActivityManager activityManager = (ActivityManager)this.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        memory[0] = memoryInfo.availMem;
        memory[1] = memoryInfo.threshold;
    }

    /**
     * Returns the buffer's backing array itself, width*height*4 bytes; an index outside the list
     * throws IndexOutOfBoundsException.
     */
    public byte[] getByteArray(int index) {
        return this.systemFontTextures.get(index).pixelBuffer.array();
    }

    /**
     * Physical size in inches as pixels divided by dots per inch, e.g. 1080 px at 480 xdpi gives
     * 2.25; the array needs two slots.
     */
    public void getDeviceDisplaySize(double[] size) {
        Display display  = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        size[0]  = metrics.widthPixels  / metrics.xdpi;
        size[1]  = metrics.heightPixels / metrics.ydpi;
        DebugLog.logInfo("MTFPActivity", "native inch_x=" + size[0] + " inch_y=" + size[1]);
    }

    /**
     * Below API 23 reads the telephony device id directly; from 23 on only when READ_PHONE_STATE
     * is granted. A null or empty result falls back to Settings.Secure.ANDROID_ID in upper case,
     * and the return value can still be null.
     */
    public String getDeviceId_2() {
        String deviceId = null;
		DebugLog.logInfo("MTFPActivity", "getDeviceId()");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { 
            DebugLog.logInfo("MTFPActivity", "Android old deviceId get TELEPHONY_SERVICE!!");
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        } else { 
            if( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ) {
                DebugLog.logInfo("MTFPActivity", "Android M READ_PHONE_STATE GRANTED deviceId get TELEPHONY_SERVICE!!");
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = telephonyManager.getDeviceId();
            }
        }
        if (deviceId == null || deviceId.isEmpty()) {
            DebugLog.logInfo("MTFPActivity", "deviceId is null get ANDROID_ID.");
            deviceId = Settings.Secure.getString(this.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId != null ){
                deviceId = deviceId.toUpperCase();

            }
        }
        DebugLog.logInfo("MTFPActivity", "return deviceId: " + deviceId);
        return deviceId;
    }

    /**
     * Lists the asset directory on every call and returns the name at fileindex, or null past the
     * end, so a caller can step indexes from 0 until it gets null. An IOException is printed and
     * leaves the count at 0, giving null; a negative index throws when the directory has entries.
     */
    public String getFileName(String path, int fileindex) {
        String files[] = null;
        int countFiles = 0;
        try {
            files = assetManager.list(path);
            countFiles = files.length;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fileindex < countFiles){
            return files[fileindex];
        }
        return null;
    }
    
    /**
     * Creates the helper once, with the flags and connect-on-start mode current at that moment;
     * later calls return the same instance.
     */
    public GameHelper getGameHelper() {
        if (mGameHelper == null) {
            mGameHelper = new GameHelper(this, clientFlags);
            mGameHelper.enableDebugLog(false);
            mGameHelper.setShowErrorDialogs(true);
            mGameHelper.setConnectOnStart(connectOnStart);
        }
        return mGameHelper;
    }

    /**
     * Reads the value under key ref in the private preferences file ref, or no_referrer when
     * nothing is stored; this class only reads it.
     */
    public String getInstallReferrer(){
        DebugLog.logInfo("MTFPActivity", "getInstallReferrer()");
        String defaultReferrer = "no_referrer";
		SharedPreferences pref = this.appContext.getSharedPreferences("ref", Context.MODE_PRIVATE);
		String referrer = pref.getString("ref", defaultReferrer);
		DebugLog.logInfo("MTFPActivity", "referrer = " + referrer);
		return referrer;
    }  

    /**
     * Queries this process alone and fills the caller's four-slot array with its Dalvik, native
     * and other proportional set sizes and their total, in kilobytes.
     */
    public void getMemoryUsage(int[] mem) {
        Debug.MemoryInfo memoryInfoArray[];
        Debug.MemoryInfo memoryInfo;
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        int myPid = android.os.Process.myPid();
        int[] pids = new int[1];
        pids[0] = myPid;
        memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
        memoryInfo = memoryInfoArray[0];
        mem[0] = memoryInfo.dalvikPss;
        mem[1] = memoryInfo.nativePss;
        mem[2] = memoryInfo.otherPss;
        mem[3] = memoryInfo.getTotalPss();
    }

    /**
     * Looks a drawable up by resource name at run time; returns 0 when no drawable of that name
     * exists.
     */
    public int getNotificationIcon(String name) {
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    public String getOSVersion() {
        String osVersion = Build.VERSION.RELEASE;
        DebugLog.logInfo("MTFPActivity", "getOSVersion()");
        return osVersion;
    }

    public String getSafetyNetResult() {
        return "";
    }
    
    public long getSafetyNetStatusCode() {
        return 0;
    }

    /**
     * The index is a position in systemFontTextures; the returned id is the dataId given to
     * addViewInVisible for that label.
     */
    public int getSystemFontDataID(int index)
    {
        return this.systemFontTextures.get(index).dataId;
    }

    /**
     * Returns 0 after onDestroy, when the list is null; the other getters need the list to exist
     * and the index to be in range.
     */
    public int getSystemFontDataNum() {
        if (this.systemFontTextures == null) {
            return 0;
        }
        return this.systemFontTextures.size();
    }

    public int getSystemFontTextureCutHeight(int index)
    {
        return this.systemFontTextures.get(index).cutHeight;
    }

    public int getSystemFontTextureCutWidth(int index)
    {
        return this.systemFontTextures.get(index).cutWidth;
    }

    /**
     * Power-of-two size of the stored bitmap, never below the cut size of the same entry.
     */
    public int getSystemFontTextureHeight(int index) {
        return this.systemFontTextures.get(index).bitmap.getHeight();
    }

    public int getSystemFontTextureWidth(int index) {
        return this.systemFontTextures.get(index).bitmap.getWidth();
    }

    public boolean getWebViewCanGoback() {
        return true;
    }

    /**
     * Matches by tag, not identity: true when any view under rootLayout carries a tag equal to the
     * given view's tag, so views need distinct tags. A view with a null tag gives false, since
     * findViewWithTag(null) finds nothing.
     */
    public boolean hasView(View view) {
        boolean result = false;
        if ((this.rootLayout != null) && (this.rootLayout.findViewWithTag(view.getTag()) != null)) {
            result = true;
        }
        return result;
    }

    /**
     * True when the global ADB_ENABLED setting is non-zero; a missing setting reads as 0.
     */
    public boolean isADBEnabled() {
        boolean result = false;
        if (0 != Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0)) {
            result = true;
        }
        return result;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * is printed and turns into false.
     */
    public boolean isAppExist(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isCheckCompletePermission(){
        return true;
    }

    /**
     * Also true before showDelaySplash has ever run, since splashView starts null.
     */
    public boolean isDelaySplashEnd(){
        boolean isEnd = false;
        if (this.splashView == null) {
            isEnd = true;
        }
        return isEnd;
    }
    
    /**
     * Reads /proc/cpuinfo line by line, stops at the first line starting with Hardware, and
     * returns true only if that line contains MSM, optional whitespace, then 8974, e.g. Hardware :
     * MSM8974. The match is case-sensitive, and any error or missing Hardware line gives false.
     */
    public boolean isLowSound() {

        boolean result = false;

        // /proc/cpuinfoの内容を取得.
        String cpuinfo_name = "Hardware";

        try {
            BufferedReader reader = new BufferedReader(
                    new FileReader("/proc/cpuinfo"));
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(cpuinfo_name)) {
                    DebugLog.logInfo("MTFPActivity",
                            "[CHECK CORE] " + line);
                    Pattern p = Pattern.compile("MSM\\s*8974");
                    Matcher m = p.matcher(line);
                    if (m.find()) {
                        result = true;
                    }
                    break;
                }

            }
            reader.close();
        } catch (Throwable th) {
        }

        return result;
    }

    /**
     * Means amplitude control, not just a vibrator: true only on API 26 and above when the
     * vibrator reports hasAmplitudeControl, matching vibrate's use of per-step amplitudes.
     */
    public boolean isVibrationAvailable() {
        boolean isavailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DebugLog.logInfo("MTFPActivity", "isVibrationAvailable(): SDK Check OK!");
            Vibrator vibrator = (Vibrator)this.appContext.getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null ) {
                isavailable = vibrator.hasAmplitudeControl();
            }
        } else {
            DebugLog.logInfo("MTFPActivity", "isVibrationAvailable(): SDK Check NG...");
        }
        DebugLog.logInfo("MTFPActivity", "isVibrationAvailable result=["+ isavailable + "]");
        return isavailable;
    }

    /**
     * Creates the panel if needed but does not attach it; openWebView does that, so a page can
     * load before the panel is shown.
     */
    public void loadWebViewURL(final String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MTFPActivity.this.webContainer == null) {
                    createWebView();
                }
                MTFPActivity.this.webContainer.webView.loadUrl(url);
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    /**
     * A Bluetooth enable result becomes MTFPBluetoothEvent kind 1 with 1 for RESULT_OK, else 0. A
     * discoverability result uses kind 2 and sends 0 only for RESULT_CANCELED, because that dialog
     * returns the duration as its result code on success.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MTFPEvent event = null;
        if (requestCode == MTFPJNI.REQUEST_ENABLE_BT) {
            int enabled = (resultCode == RESULT_OK) ? 1 : 0;
            event = new MTFPEvent("MTFPBluetoothEvent", 2);
            event.setParameter(0, event.new IntegerParameter(1));
            event.setParameter(1, event.new IntegerParameter(enabled));
            MTFPJNI.notifyEvent(event);
        } else if (requestCode == MTFPJNI.REQUEST_ENABLE_DISCOVERABLE) {
            int duration = (resultCode == RESULT_CANCELED) ? 0 : 1;
            event = new MTFPEvent("MTFPBluetoothEvent", 2);
            event.setParameter(0, event.new IntegerParameter(2));
            event.setParameter(1, event.new IntegerParameter(duration));
            MTFPJNI.notifyEvent(event);
        } else if (requestCode == MTFPJNI.REQUEST_ACHIEVEMENTS) {
            // When the achievements screen asks for a reconnect the API client is disconnected;
            // any other result sends the achievement event with 1.
            if (resultCode == GameHelper.RESULT_RECONNECT_REQUIRED) {
                mGameHelper.getApiClient().disconnect();
            } else {
                event = new MTFPEvent("MTFPAchievementIntentEvent", 1);
                event.setParameter(0, event.new IntegerParameter(1));
                MTFPJNI.notifyEvent(event);
            }
        }
        // Every result, handled above or not, is also passed on to GameHelper.
        mGameHelper.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Output log message of the android api level of this device.
        DebugLog.logInfo("MTFPActivity", "Device API Level-" + Build.VERSION.SDK_INT);

        // Remove the title bar from an activity.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Fullscreen on API level 15 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { 
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Set to initial
        this.deviceOrientation = MTFPJNI.DeviceOrientationUnknown;

        // The gesture detectors, memory queries and vibrator use this context, so it is set before
        // setupGestureDetectors below.
        appContext = getApplicationContext();

        // Create a root layout to hold the 3D content view and other objects.
        this.rootLayout = new RelativeLayout(this);
        // The root layout is the content view; glView is added next as child 0, so views added
        // later are drawn above it.
        this.setContentView(this.rootLayout);

        // Create an object of 3D content view.
        this.glView = new MTFPGLTextureView(this);

        // Instantiate the window offset.
        this.windowOffset = new Rect();

        // Add the 3D content view to the root layout.
        this.rootLayout.addView(this.glView);
        // Must exist before any addViewInVisible runnable runs, because that runnable adds to it
        // without a null check.
        this.systemFontTextures = new ArrayList<SystemFontTexture>();

        // setup the gesture detector.
        this.setupGestureDetectors();

        // Initialize the sensor manager.
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);

        // Set registered.
        magnetometerRegistered = false;
        accelerometerRegistered = false;
        orientationRegistered = false;

        // Initialize the Audio Manager.
        this.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // Register the headphone connection receiver.
        this.registerHeadsetReceiver();

        // Initialize game helper.
        setupGameHelper();

        // Reset the orientation timer.
        orientationStartMillis = 0;

        // Stored statically so getFileName can list assets after onCreate.
        assetManager = getResources().getAssets();

        // Native code gets the activity, library name and asset manager only after the sensor
        // manager, audio manager, headset receiver and GameHelper are set up.
        MTFPJNI.notifyOnCreate(this, this.libraryName, assetManager);
        
        // Set the Headphone status to native.
        updateHeadsetStatus();
        
        // A panel is created up front without being attached; openWebView attaches it.
        createWebView();
        
        // Runs after notifyOnCreate, so a URL-scheme launch reaches native code after it has been
        // told of creation.
        handleUriIntent();

        // バージョン名の取得
        this.appVersionName = "";
        // appVersionName stays an empty string if the package lookup fails.
        PackageManager pm = getPackageManager();
        try {
        	PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        	this.appVersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }

        // Android8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; creating a channel whose id already exists does not
            // reset settings the user changed, so this can run on every create.
            DebugLog.logInfo("MTFPActivity", "NotificationChannel Regist Start");
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.notification_config_title);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.WHITE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(mChannel);
            DebugLog.logInfo("MTFPActivity", "NotificationChannel Regist End");

        }
    }
    
    @Override
    public void onDestroy() {
        // rootLayout is nulled before super.onDestroy, so runnables still queued by runOnUiThread
        // that check it return without touching views.
        this.appContext = null;
        this.rootLayout = null;
        this.glView = null;
        this.windowOffset = null;
        if (this.systemFontTextures != null) {
            this.systemFontTextures.clear();
            this.systemFontTextures = null;
        }

        // Releases audio focus here too, besides onPause.
        abandonAudioFocus();

        // Remove the Receiver.
        this.unregisterReceiver(this.mReceiver);

        super.onDestroy();
    }
   
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Order matters: the console listener is told first, then a fullscreen web view swallows
        // the key, and only otherwise does native code decide through ActivityOnBackKey whether
        // the system handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Notify Console menu opening request.
            if (this.consoleListener != null) {
                this.consoleListener.onBackKey();
            }

            // Consume the back key while a fullscreen web view is shown.
            if (this.fullscreenView != null) {
                return true;
            }

            // Generate and dispatch onBackKey event.
            MTFPEvent event1 = new MTFPEvent("ActivityOnBackKey", 1);
            // The one parameter slot is left null; the event name carries all the information.
            event1.setParameter(0, null);

            if (MTFPJNI.notifyEvent(event1)) {
                // Consume event.
                return true;
            } else {
                // Pass event to the OS.
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, which handleUriIntent reads; otherwise the
        // original launch URI would be sent again.
        setIntent(intent);
        handleUriIntent();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop listening to the sensor.
        if (this.accelerometerRegistered || this.magnetometerRegistered || this.orientationRegistered) {
            // unregisterListener(this) removes this listener from every sensor at once, so all
            // three flags are cleared together.
            sensorManager.unregisterListener(this);
            this.accelerometerRegistered = false;
            this.magnetometerRegistered = false;
            this.orientationRegistered = false;
        }

        MTFPJNI.notifyOnPause();

        // Audio focus is requested on each resume and abandoned on each pause, so it is held only
        // while the activity is in the foreground.
        abandonAudioFocus();
    }

    /**
     * requestCode is an index into the permission arrays, because checkPermissions used each
     * permission's index as its request code. An empty grantResults, which the system sends when a
     * request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
    		mCheckPermissionArray[requestCode] = true;
    	} else {
    		mCheckPermissionArray[requestCode] = false;
    	}
    	mCheckRunPermissionCnt++;
    	// Acts only once the last outstanding result has come in; if isCheckCompletePermission
    	// then reports false, a dialog explains the denial and its OK button resets the check.
    	if( mCheckPermissionCnt == mCheckRunPermissionCnt ) {
    		if( !isCheckCompletePermission() ) {
    			new AlertDialog.Builder(this)
    			.setTitle(getString(R.string.runtime_check_title))
	  			.setMessage(getString(R.string.runtime_check_body))
	  			.setPositiveButton("OK",
	  					new DialogInterface.OnClickListener() {
	  						@Override
	  						public void onClick(DialogInterface dialog,
	  								int which) {
			  					mCheckPermissionFlg = false;
			  					mCheckPermissionCnt = 0;
			  					mCheckRunPermissionCnt = 0;
			  					// moveTaskToBack(true) sends the task behind other apps without
			  					// finishing the activity; because the flag was cleared, the next
			  					// onResume checks again.
			  					MTFPActivity.this.moveTaskToBack(true);
	  						}
	  					}).show();
	  			return;
    		}
    		// Every permission settled, so the counters reset and the next onResume can start a
    		// fresh check.
    		mCheckPermissionFlg = false;
    		mCheckPermissionCnt = 0;
    		mCheckRunPermissionCnt = 0;
    	}
    }

    @Override
    public void onRestart() {
        super.onRestart();
        MTFPJNI.notifyOnRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register the magnetometer, accelerometer and orientation sensors.
        List<Sensor> supportedSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        // Registers every magnetometer, accelerometer and orientation sensor the device lists, not
        // just the default of each type; magnetometer and accelerometer use the UI rate.
        for (Sensor sensor : supportedSensors) {
            String message="";
            int sensorType = sensor.getType();
            if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                magnetometerRegistered = true;
                message = "Sensor MAGNETIC_FIELD registered";
            } else if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                accelerometerRegistered = true;
                message = "Sensor ACCELEROMETER registered";
            } else if (sensorType == Sensor.TYPE_ORIENTATION) {
                // The orientation sensor only refreshes windowOffset in onSensorChanged, so it is
                // registered only above API 23, at the slower normal rate.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    orientationRegistered = true;
                    message = "Sensor ORIENTATION registered";
                }
            }
            if (!message.isEmpty()) {
                DebugLog.logInfo("MTFPActivity", message);
            }
        }

        this.requestAudioFocus();

        // set headphone connection status to native.
        updateHeadsetStatus();

        // Native code hears of the resume after sensors, audio focus and headset state are set,
        // and before the console listener and permission check.
        MTFPJNI.notifyOnResume();

        if (consoleListener != null) {
            consoleListener.onResumeEvent();
        }
        
        // 権限チェック
        checkPermissions();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int currentOrientation;

        // Magnetometer events update the cached values and fall through to the orientation math;
        // accelerometer events do the same unless they trigger the shake check; orientation sensor
        // events only refresh windowOffset.
        currentOrientation = MTFPJNI.DeviceOrientationUnknown;

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values.clone();
            float xg = accelerometerValues[0];
            float yg = accelerometerValues[1];
            float zg = accelerometerValues[2];
            // Any axis beyond 19 m/s² in either direction counts as a shake, e.g. (2, 21, 5)
            // fires; the method returns so that reading is not used for orientation.
            if ((Math.abs(xg) > 19) || (Math.abs(yg) > 19) || (Math.abs(zg) > 19)) {
                // Detected
                MTFPEvent event1 = new MTFPEvent("DeviceSensorAction", 1);
                event1.setParameter(0, event1.new IntegerParameter(MTFPJNI.DeviceActionShake));
                MTFPJNI.notifyEvent(event1);
                return;
            }
        } else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                getWindow().getDecorView().getWindowVisibleDisplayFrame(this.windowOffset);
            }
            return;
        }

        // Skip when the device is laid flat.
        if (accelerometerValues != null && magneticValues != null && Math.abs(accelerometerValues[2]) < 4.9) {
            // Reached only with |z| below 4.9 m/s², e.g. z=9.8 lying face up is skipped while
            // z=2.0 held upright goes on; the remap swaps the device's Y and Z axes, the usual
            // choice for an upright device, so index 2 is roll in the screen plane.
            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magneticValues);
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X,
                    SensorManager.AXIS_Z, remappedMatrix);
            SensorManager.getOrientation(remappedMatrix, orientationAngles);

            /** Convert to integer measured in degrees. */
            int degrees = (int) Math.floor(Math.toDegrees(orientationAngles[2]));

            // The degrees are the floor of roll, e.g. 0.8 rad is 45.8 then 45 and gives portrait,
            // 1.0 rad is 57.3 then 57 and gives landscape right, -1.0 rad is -57.3 then -58 and
            // gives landscape left, 3.0 rad is 171.9 and gives upside down.
            if ((-45 < degrees) && (degrees <= 45)) {
                currentOrientation = MTFPJNI.DevicePortrait;
            } else if ((45 < degrees) && (degrees <= 135)) {
                currentOrientation = MTFPJNI.DeviceLandscapeRight;
            } else if ((-135 < degrees) && (degrees <= -45)) {
                currentOrientation = MTFPJNI.DeviceLandscapeLeft;
            } else {
                currentOrientation = MTFPJNI.DevicePortraitUpsideDown;
            }

            // The first differing reading opens a window, and a change is reported only by a
            // differing reading more than 100 ms after the window start; the start is not reset on
            // reporting, so later changes inside an open window are reported on their first
            // reading.
            if (this.deviceOrientation != currentOrientation) {
                if (this.orientationStartMillis == 0) {
                    this.orientationStartMillis = System.currentTimeMillis();
                }

                if ((System.currentTimeMillis() - this.orientationStartMillis) > 100) {
                    // The orientation changed more than 100ms ago.
                    this.deviceOrientation = currentOrientation;
                    // Marks this orientation as visited in the current window, for the
                    // full-rotation check below.
                    orientationLatched[currentOrientation] = true;

                    MTFPEvent event1 = new MTFPEvent("ActivityDeviceOrientation", 1);
                    event1.setParameter(0, event1.new IntegerParameter(currentOrientation));
                    MTFPJNI.notifyEvent(event1);
                }
            } else {
                // On a reading that matches the reported orientation: 2000 ms after the window
                // start the window closes and all marks clear. Before that, having all four marked
                // sends a rotate action and resets, e.g. turning from portrait through right,
                // upside down, left and back to portrait within 2000 ms fires on the next steady
                // reading.
                if ((System.currentTimeMillis() - this.orientationStartMillis) > 2000) {
                    // Reset when no full rotation happened within 2000ms.
                    this.orientationStartMillis = 0;
                    orientationLatched[MTFPJNI.DevicePortrait] = false;
                    orientationLatched[MTFPJNI.DevicePortraitUpsideDown] = false;
                    orientationLatched[MTFPJNI.DeviceLandscapeLeft] = false;
                    orientationLatched[MTFPJNI.DeviceLandscapeRight] = false;
                } else if (orientationLatched[MTFPJNI.DevicePortrait]
                        && orientationLatched[MTFPJNI.DevicePortraitUpsideDown]
                        && orientationLatched[MTFPJNI.DeviceLandscapeLeft]
                        && orientationLatched[MTFPJNI.DeviceLandscapeRight]) {
                    // Notify that the device had been rotated 360 degrees.
                    MTFPEvent event1 = new MTFPEvent("DeviceSensorAction", 1);
                    event1.setParameter(0, event1.new IntegerParameter(MTFPJNI.DeviceActionRotate));
                    MTFPJNI.notifyEvent(event1);

                    // Reset
                    this.orientationStartMillis = 0;
                    orientationLatched[MTFPJNI.DevicePortrait] = false;
                    orientationLatched[MTFPJNI.DevicePortraitUpsideDown] = false;
                    orientationLatched[MTFPJNI.DeviceLandscapeLeft] = false;
                    orientationLatched[MTFPJNI.DeviceLandscapeRight] = false;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // mGameHelper must already exist; setupGameHelper creates it in onCreate.
        MTFPJNI.notifyOnStart();
        // Gamehelper for game.
        mGameHelper.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MTFPJNI.notifyOnStop();
        // Gamehelper for game.
        mGameHelper.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event first; the switch then adds release, extra-finger down
        // and post-long-press move events that GestureDetector does not report. Returning true
        // marks every event handled.
        this.gestureDetector.onTouchEvent(event);
        this.scaleDetector.onTouchEvent(event);
        int pointerCount = 0;
        int index = 0;
        switch (event.getActionMasked()) {
        // A final up or a cancel releases every pointer still in the event and ends the long-press
        // scroll mode.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            pointerCount = event.getPointerCount();
            for (index = 0; index < pointerCount; index++) {
                MTFPActivity.notifyGesture(
                        MTFPJNI.GestureOnTouchRelease,
                        event.getX(index)-this.windowOffset.left,
                        event.getY(index)-this.windowOffset.top,
                        pointerCount, index, event.getPointerId(index));
            }
            this.longPressActive = false; // Reset the long press flag.
            break;
        // Only the pointer at getActionIndex is released, and pointerCount still includes it, e.g.
        // lifting the second of three fingers sends index 1 with count 3.
        case MotionEvent.ACTION_POINTER_UP:
            pointerCount = event.getPointerCount();
            index = event.getActionIndex();
            notifyGesture(
                    MTFPJNI.GestureOnTouchRelease,
                    event.getX(index)-this.windowOffset.left,
                    event.getY(index)-this.windowOffset.top,
                    pointerCount, index, event.getPointerId(index));
            break;
        // An extra finger going down is reported as GestureOnDown for that pointer alone, since
        // GestureDetector's onDown fires only for the first finger.
        case MotionEvent.ACTION_POINTER_DOWN:
            pointerCount = event.getPointerCount();
            index = event.getActionIndex();
            MTFPActivity.notifyGesture(
                    MTFPJNI.GestureOnDown,
                    event.getX(index)-this.windowOffset.left,
                    event.getY(index)-this.windowOffset.top,
                    pointerCount, index, event.getPointerId(index));
            break;
        case MotionEvent.ACTION_MOVE:
            // GestureDetector stops reporting scrolls once a long press fired, so moves are
            // reported here instead while the flag is set.
            if (this.longPressActive) {
                // Notify Scroll event only after Long Press.
                pointerCount = event.getPointerCount();
                for (index = 0; index < pointerCount; index++) {
                    MTFPActivity.notifyGesture(
                            MTFPJNI.GestureOnScroll,
                            event.getX(index)-this.windowOffset.left,
                            event.getY(index)-this.windowOffset.top,
                            pointerCount, index, event.getPointerId(index));
                }
            }
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Above API 15 and only while the window is not fullscreen, windowOffset is refreshed from
        // the visible frame, e.g. a frame top of 63 turns raw y=100 into 37. On API 15 and below
        // onCreate sets FLAG_FULLSCREEN, so the offset stays zero.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            && ((this.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)) {
            this.getWindow().getDecorView().getWindowVisibleDisplayFrame(this.windowOffset);
            DebugLog.logInfo("MTFPActivity",
                             "WindowOffset = ("
                             + this.windowOffset.left
                             + ", "
                             + this.windowOffset.top
                             + ")");
        }
    }

    /**
     * Hands the URL to any app handling ACTION_VIEW; with no such app startActivity throws
     * ActivityNotFoundException, which is not caught here.
     */
    public void openBrowser(String url) {
        DebugLog.logInfo("MTFPActivity", "opening url: " + url);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void openLINE(String richUrl, String eveninlUrl) {
        DebugLog.logInfo("MTFPActivity", "opening line: " + richUrl + eveninlUrl);
        // Returns without action unless the package named here is installed.
        if (!isAppExist("jp.naver.line.android")) {
            return;
        }

        try {
            // Only the second argument is URL-encoded before being appended to the first, e.g. a
            // b&c becomes a+b%26c, so the first must already end where the encoded text belongs.
            eveninlUrl = URLEncoder.encode(eveninlUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(richUrl + eveninlUrl));
        // NEW_TASK with MULTIPLE_TASK and CLEAR_TASK starts the target in a fresh task on each
        // call.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Turns the progress flag on and attaches the panel. The panel must not already have a parent,
     * since adding an attached view throws IllegalStateException, so it must have left the layout
     * through closeWebView or checkRemoveView first.
     */
    public void openWebView () {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MTFPActivity.this.rootLayout == null) {
                    return;
                }
                if (MTFPActivity.this.webContainer == null) {
                    createWebView();
                }
                if (MTFPActivity.this.webContainer != null) {
                    MTFPActivity.this.webContainer.showProgress = true;
                }
                MTFPActivity.this.rootLayout.addView(MTFPActivity.this.webContainer);
            }
        });
    }

    /**
     * Removes every child from index 1 up, keeping child 0, the GL view added first in onCreate;
     * web panel, splash and fullscreen views are removed as well.
     */
    public void removeAllLabels() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MTFPActivity.this.rootLayout == null) {
                    return;
                }
                while (MTFPActivity.this.rootLayout.getChildCount() > 1) {
                    MTFPActivity.this.rootLayout.removeView(MTFPActivity.this.rootLayout.getChildAt(1));
                }
            }
        });
    }

    /**
     * Clears the stored textures without touching any view; indexes used with the getters are no
     * longer valid afterwards.
     */
    public void removeSystemFontDataAll()
    {
        this.systemFontTextures.clear();
    }

    /**
     * Only records the view; it leaves the layout on the next checkRemoveView, and a second call
     * before then replaces the first view, which then stays attached.
     */
    public void removeView(View view) {
        this.pendingRemoveView = view;
    }

    public void requestWebViewGoback() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MTFPActivity.this.webContainer != null) {
                    MTFPActivity.this.webContainer.webView.goBack();
                }
            }
        });
    }

    public void sendAdjustDAU(String callbackParam) {
    }

    /**
     * Matches the product id by suffix against twelve configured ids, in order, taking the first
     * match's price and token resource; an unmatched id returns, and a non-numeric price string
     * throws NumberFormatException. The result is only logged.
     */
    public void sendAdjustPaymentInfo(String productId, String callbackParam) {
        Integer price = 0;
        int id_token = 0;

        if (productId.endsWith(this.getString(R.string.product_id_1))) {
            price = Integer.valueOf(this.getString(R.string.adjust_buy_price_1));
            id_token = R.string.adjust_buy_token_1;
        } else if (productId.endsWith(this.getString(R.string.product_id_2))) {
            price = Integer.valueOf(this.getString(R.string.adjust_buy_price_2));
            id_token = R.string.adjust_buy_token_2;
        } else if (productId.endsWith(this.getString(R.string.product_id_3))) {
            price = Integer.valueOf(this.getString(R.string.adjust_buy_price_3));
            id_token = R.string.adjust_buy_token_3;
        } else if (productId.endsWith(this.getString(R.string.product_id_4))) {
            price = Integer.valueOf(this.getString(R.string.adjust_buy_price_4));
            id_token = R.string.adjust_buy_token_4;
        } else if (productId.endsWith(this.getString(R.string.product_id_5))) {
            price = Integer.valueOf(this.getString(R.string.adjust_buy_price_5));
            id_token = R.string.adjust_buy_token_5;
        } else if (productId.endsWith(this.getString(R.string.product_id_6))) {
            price = Integer.valueOf(this.getString(R.string.adjust_buy_price_6));
            id_token = R.string.adjust_buy_token_6;
        } else if (productId.endsWith(this.getString(R.string.product_id_7))) {
            price = Integer.valueOf(this.getString(R.string.adjust_buy_price_7));
            id_token = R.string.adjust_buy_token_7;
        } else if (productId.endsWith(this.getString(R.string.product_id_8))) {
            price = Integer.valueOf(this.getString(R.string.adjust_buy_price_8));
            id_token = R.string.adjust_buy_token_8;
        } else if (productId.endsWith(this.getString(R.string.product_id_9))) {
            price = Integer.valueOf(this.getString(R.string.adjust_buy_price_9));
            id_token = R.string.adjust_buy_token_9;
        } else if (productId.endsWith(this.getString(R.string.product_id_10))) {
            price = Integer.valueOf(this.getString(R.string.adjust_buy_price_10));
            id_token = R.string.adjust_buy_token_10;
        } else if (productId.endsWith(this.getString(R.string.product_id_11))) {
            price = Integer.valueOf(this.getString(R.string.adjust_buy_price_11));
            id_token = R.string.adjust_buy_token_11;
        } else if (productId.endsWith(this.getString(R.string.product_id_12))) {
            price = Integer.valueOf(this.getString(R.string.adjust_buy_price_12));
            id_token = R.string.adjust_buy_token_12;
        } else {
            return;
        }
        String buyToken = this.getString(id_token);
        DebugLog.logInfo("MTFPActivity", "BUY token = " + buyToken);
        DebugLog.logInfo("MTFPActivity", "BUY price = " + price);
        DebugLog.logInfo("MTFPActivity", "BUY game_id = " + callbackParam);
    }

    public void sendArtLtvConversionForOther(Integer revenue, String currency,
        String productId, String transactionChannel, String params) {
    }

    /**
     * notificationData must be an MTFPNotificationData, or the cast throws ClassCastException; the
     * alarm later broadcasts this intent with its extras to MTFPPushService.
     */
    public void sendNotification(Object notificationData, int notificationId) {
        MTFPNotificationData data = (MTFPNotificationData) notificationData;
        Intent intent = new Intent(this, MTFPPushService.class);
        intent.putExtra("notificationid", notificationId);
        // The delay is passed as a string, e.g. 60 becomes "60".
        intent.putExtra("delayTime", "" + data.getDelay());
        intent.putExtra("tickerText", data.getTicker());
        intent.putExtra("contentTitle", data.getTitle());
        intent.putExtra("contentText", data.getText());
        intent.putExtra("icon", data.getIcon());
        intent.putExtra("soundFile", data.getSoundFile());
        intent.putExtra("soundDefault", data.getSoundDefault());
        intent.putExtra("foregroundEnable", data.getForegroundEnable());
        intent.putExtra("ServiceTpye", true);
        // The notification ID is the request code, so a later call with the same ID replaces the
        // pending alarm and its extras, and deleteNotification cancels it using the same code.
        PendingIntent pending = PendingIntent.getBroadcast(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The delay is in seconds on the wall clock, e.g. 60 schedules at now + 60000 ms and wakes
        // the device; since API 19 set may deliver the alarm later than requested.
        alarmManager.set(AlarmManager.RTC_WAKEUP
                , System.currentTimeMillis() + data.getDelay() * 1000L, pending);
    }

    public int sendSafetyNetRequest() {
        return 0;
    }

    public void setConsoleViewListener(ConsoleViewCallback cb) {
        this.consoleListener = cb;
    }

    public void setWebViewLayout(final int x, final int y, final int width, final int height) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MTFPActivity.this.webContainer == null) {
                    MTFPActivity.this.createWebView();
                }
                MTFPActivity.this.webContainer.setBounds(y, x, height, width);
            }
        });
    }

    /**
     * FLAG_KEEP_SCREEN_ON applies only while this window is visible, so nothing has to be released
     * when the app leaves the screen.
     */
    public void setkeepScreenOn(final boolean active) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    DebugLog.logInfo("MTFPActivity", "setting keep screen on");
                    MTFPActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    DebugLog.logInfo("MTFPActivity", "clear setting keep screen on");
                    MTFPActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
    
    /**
     * Adds the splash view on top of all children, fades it in over 500 ms at once, starts a 500
     * ms fade-out at 2500 ms and removes it at 3000 ms, when the fade-out ends.
     */
    public void showDelaySplash() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater layoutInflater = MTFPActivity.this.getLayoutInflater();
                MTFPActivity.this.splashView = layoutInflater.inflate(R.layout.activitydelaysplash, null);
                // Starts fully transparent so it does not appear at full opacity before the
                // fade-in runs.
                MTFPActivity.this.splashView.setAlpha(0);
                MTFPActivity.this.rootLayout.addView(MTFPActivity.this.splashView);
                // Handlers made inside the UI runnable use the UI thread's looper, so all three
                // delayed steps also run on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int aniTime = 500;
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(aniTime);
                        if (MTFPActivity.this.splashView != null) {
                            MTFPActivity.this.splashView.setAlpha(1);
                            MTFPActivity.this.splashView.startAnimation(anim);
                        }
                    }
                }, 0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int aniTime = 500;
                        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                        anim.setDuration(aniTime);
                        if (MTFPActivity.this.splashView != null) {
                            MTFPActivity.this.splashView.startAnimation(anim);
                        }
                    }
                }, 2500);
                // Removal also clears splashView, which is what isDelaySplashEnd checks.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MTFPActivity.this.rootLayout != null) {
                            MTFPActivity.this.rootLayout.removeView(MTFPActivity.this.splashView);
                            MTFPActivity.this.splashView = null;
                        }
                    }
                }, 3000);
            }
        });
    }
    
    /**
     * pattern holds durations in ms and amplitude one value from 0 to 255 per entry, with the same
     * length; index is the entry to repeat from, or -1 for no repeat. Below API 26 it only logs.
     */
    public void vibrate(long[] pattern, int[] amplitude, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Vibrator vibrator = (Vibrator)this.appContext.getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                VibrationEffect effect = VibrationEffect.createWaveform(pattern, amplitude, index);
                vibrator.vibrate(effect);
            }
        } else {
            DebugLog.logInfo("MTFPActivity", "vibrate(): SDK Check NG...");
        }
    }
    
    /**
     * Works on every API level, unlike vibrate, and stops a repeating waveform.
     */
    public void vibrateCancel() {
        Vibrator vibrator = (Vibrator)this.appContext.getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    public void vibrateTest() {
        DebugLog.logInfo("MTFPActivity", "vibrateTest()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DebugLog.logInfo("MTFPActivity", "vibrateTest(): SDK Check OK!");
            // Alternating 0 and 255 turns the timings into off/on pairs: vibrate 400 ms, rest 800,
            // vibrate 600, rest 800, vibrate 800, rest 800, vibrate 1000, 5200 ms in all with no
            // repeat.
            long[] pattern = new long[]{0, 400, 800, 600, 800, 800, 800, 1000};                 
            int[] amplitudes = new int[]{0, 255, 0, 255, 0, 255, 0, 255};
            VibrationEffect effect = VibrationEffect.createWaveform(pattern, amplitudes, -1);
            Vibrator vibrator = (Vibrator)this.appContext.getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null ) {
                vibrator.vibrate(effect);
            }
        } else {
            DebugLog.logInfo("MTFPActivity", "vibrateTest(): SDK Check NG...");
        }
    }

    /**
     * Chrome client that shows a page's fullscreen element over the whole root layout and hides
     * the web panel meanwhile, keeping the element and its callback in fullscreenView and
     * fullscreenCallback.
     */
    public class FullscreenChromeClient extends WebChromeClient
    {
        /**
         * Reverses onShowCustomView on the UI thread: removes the custom view, shows the panel
         * again, and tells the web view through the saved callback that the view is gone.
         */
        @Override
        public void onHideCustomView() {
            DebugLog.logInfo("MTFPWebView", "onHideCustomView");
            super.onHideCustomView();
            MTFPActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MTFPActivity.this.fullscreenView != null) {
                        MTFPActivity.this.fullscreenView.setVisibility(View.GONE);
                    }
                    if (MTFPActivity.this.webContainer != null) {
                        MTFPActivity.this.webContainer.setVisibility(View.VISIBLE);
                    }
                    if (MTFPActivity.this.rootLayout != null) {
                        MTFPActivity.this.rootLayout.removeView(MTFPActivity.this.fullscreenView);
                    }
                    MTFPActivity.this.fullscreenView = null;
                    MTFPActivity.this.fullscreenCallback.onCustomViewHidden();
                    MTFPActivity.this.fullscreenCallback = null;
                    DebugLog.logInfo("MTFPWebView", "onHideCustomView::RemoveDone");
                }
            });
        }

        @Override
        public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
            DebugLog.logInfo("MTFPWebView", "onShowCustomView");
            // Only one custom view at a time: a second request is refused by telling its own
            // callback the view is hidden.
            if (MTFPActivity.this.fullscreenView != null) {
                callback.onCustomViewHidden();
                return;
            }
            view.setLayoutParams(new FrameLayout.LayoutParams(
                                                     ViewGroup.LayoutParams.MATCH_PARENT, 
                                                     ViewGroup.LayoutParams.MATCH_PARENT, 
                                                     Gravity.CENTER));
            MTFPActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MTFPActivity.this.rootLayout == null) {
                        return;
                    }
                    // Stored only once the view is attached; if rootLayout is already gone the
                    // request is dropped without calling the callback.
                    MTFPActivity.this.fullscreenView = view;
                    MTFPActivity.this.fullscreenCallback = callback;
                    // A black background fills the screen around content that does not cover it.
                    view.setBackgroundColor(Color.BLACK);
                    MTFPActivity.this.rootLayout.addView(view);
                    if (MTFPActivity.this.webContainer != null) {
                        MTFPActivity.this.webContainer.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
