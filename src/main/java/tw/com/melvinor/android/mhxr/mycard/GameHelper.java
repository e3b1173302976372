package tw.com.melvinor.android.mhxr.mycard;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Keeps the Google Play games client of an activity: builds it for the requested clients,
 * connects it on start when asked, disconnects it on stop, and tells the listener when the
 * connection needs a check or when nothing is left to do.
 */
public class GameHelper {

    /**
     * The listener hears onIdle when there is nothing left to wait for: no connect on start, or
     * the player signed out on a games screen. It hears onConnectionCheck after any other games
     * screen result.
     */
    public interface Listener {
        void onIdle();
        void onConnectionCheck();
    }

    // Result code of the games screens when the client has to connect again (signed out there).
    static final int RESULT_RECONNECT_REQUIRED = 10001;

    private Activity mActivity;
    private final int mRequestedClients;
    private GoogleApiClient mGoogleApiClient = null;
    private Listener mListener = null;
    private boolean mDebugLog = false;
    private boolean mShowErrorDialogs = true;
    private boolean mConnectOnStart = true;
    private int mMaxAutoSignInAttempts = 3;

    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        mRequestedClients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setShowErrorDialogs(boolean show) {
        mShowErrorDialogs = show;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    public void setMaxAutoSignInAttempts(int max) {
        mMaxAutoSignInAttempts = max;
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d("GameHelper", message);
        }
    }

    /**
     * Must run before onStart, onStop or reconnectClient, because the client stays null until it
     * is built here. The listener is also used by onStart and onActivityResult.
     */
    public void setup(Listener listener) {
        mListener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity);
        // Games.API is added only when the CLIENT_GAMES bit is set. Otherwise the client is built
        // with no API.
        if ((mRequestedClients & MTFPActivity.CLIENT_GAMES) != 0) {
            builder.addApi(Games.API);
        }
        mGoogleApiClient = builder.build();
        debugLog("setup: clients " + mRequestedClients);
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Disconnecting first makes the client connect anew even when it is already connected.
     */
    public void reconnectClient() {
        debugLog("reconnectClient");
        mGoogleApiClient.disconnect();
        mGoogleApiClient.connect();
    }

    public void onStart(Activity activity) {
        // The client keeps the activity given at setup. Only the field is replaced here.
        mActivity = activity;
        if (mConnectOnStart) {
            debugLog("onStart: connecting");
            mGoogleApiClient.connect();
        } else {
            // Without a connect, the listener is told at once, so start always ends in a callback.
            mListener.onIdle();
        }
    }

    public void onStop() {
        debugLog("onStop: disconnecting");
        mGoogleApiClient.disconnect();
    }

    /**
     * Only the games screens' results concern the helper: after one the connection is checked,
     * unless the player signed out there, which leaves nothing to do.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Results for other request codes are left to their owners.
        if (requestCode != MTFPJNI.REQUEST_ACHIEVEMENTS) {
            return;
        }
        if (responseCode == RESULT_RECONNECT_REQUIRED) {
            mListener.onIdle();
        } else {
            mListener.onConnectionCheck();
        }
    }
}
