/*
 * Forwards incoming broadcasts whose from extra equals the fixed GCM sender id, unchanged, to
 * MTFPGCMIntentService's work queue; all other broadcasts are logged and dropped.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * @brief GCM BroadcastReceiverクラス
 */
public class MTFPGCMBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        // メッセージ受信次第、実処理はGCMIntentServiceで行う
        Log.d("GCMBroadcastReceiver", "onReceive() call enqueueWork start!!!");

        String from = intent.getStringExtra("from");
        // The FCM receiver forwards only the other senders, so each sender id reaches the service
        // by one path.
        if("YOUR_GCM_SENDER_ID".equals(from))
        {
            // GCM送信元チェック
            // 正しくない場合は何もしない
            MTFPGCMIntentService.enqueueMessage(context,  intent);
            Log.d("GCMBroadcastReceiver", "onReceive() call enqueueWork end!!!");
        }
        else
        {
            Log.d("GCMBroadcastReceiver", "onReceive() not GCM Message skip enqueueWork end");
        }
    }

}
