/*
 * Receives broadcasts and hands each intent, with its context, to
 * MTFPLocalPushIntentService.startLocalPush, logging before and after the hand-off.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MTFPPushService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent wakefulIntent) {
        Log.d("LocalPushBroadcastReceiver", "onReceive() call enqueueWork start!!!");
        MTFPLocalPushIntentService.startLocalPush(context, wakefulIntent);
        Log.d("LocalPushBroadcastReceiver", "onReceive() call enqueueWork end!!!");
    }
}
