/*
 * Receives Firebase Cloud Messaging messages and hands those whose sender differs from the fixed
 * GCM sender id to MTFPGCMIntentService. The hand-off is an intent holding only a from and a
 * message extra. The message text comes from a data entry named message or from the notification
 * body, which overrides it when present. Other data entries are dropped, and messages from that
 * sender id are only logged.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * @brief FireBaseプッシュ通知サービスクラス。
 */
public class MTFPFCMReceiverService extends FirebaseMessagingService {

    // --- Method .
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Log.d("FCMReceiverService", "onMessageReceived() 1 call start!!!");
        Log.d("FCMReceiverService", "onMessageReceived() 1 message=["+message+"]");

        String from = message.getFrom();
        Log.d("FCMReceiverService", "onMessageReceived() 1 from=["+from+"]");
        if(!"YOUR_GCM_SENDER_ID".equals(from))
        {
            // データをBundleに詰めてIntentServiceへ転送する
            Map<String, String> extras = message.getData();
            Bundle bundle = new Bundle();
            // Data keys are copied first so that the notification body below can overwrite a
            // message key.
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }

            if (message.getNotification() != null)
            {
                bundle.putString("message", message.getNotification().getBody());
            }

            forwardToIntentService(from, bundle);
            Log.d("FCMReceiverService", "onMessageReceived() 1 call end!!!");
        }
        else
        {
            // GCM送信元からのメッセージはここでは扱わない
            Log.d("FCMReceiverService", "onReceive() not FCM Message skip enqueueWork end");
        }
    }

    public void forwardToIntentService(String actualFrom, Bundle extras)
    {
        Intent intent = new Intent();
        intent.putExtra("from", actualFrom);
        // The single-space default keeps the message extra non-null, so the service's non-GCM path
        // always shows a notification.
        intent.putExtra("message", " ");

        // メッセージが来ていれば詰める
        if (extras.getString("message") != null)
        {
            intent.putExtra("message", extras.getString("message"));
        }

        // 既存のGCMシステムと同じ処理を行う
        MTFPGCMIntentService.enqueueMessage(this, intent);
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

}
