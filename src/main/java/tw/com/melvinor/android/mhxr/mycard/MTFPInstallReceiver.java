/*
 * Saves the "referrer" extra of each received broadcast into the private preferences file "ref"
 * under the key "ref", replacing any earlier value.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.adjust.sdk.AdjustReferrerReceiver;

public class MTFPInstallReceiver extends BroadcastReceiver {

    private static final String TAG = "MTFPInstallReceiver";
    private static final String PREF_NAME = "ref";
    private static final String PREF_REF = "ref";
    private AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logInfo(TAG, "onReceive()");
        // Null when the broadcast carries no referrer extra.
        String referrer = intent.getStringExtra("referrer");
        DebugLog.logInfo(TAG, "referrer = " + referrer);
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(PREF_REF, referrer);
        // commit writes synchronously, so the value is stored before onReceive returns.
        prefsEditor.commit();        
    }
}
