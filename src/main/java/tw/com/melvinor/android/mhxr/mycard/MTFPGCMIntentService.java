/*
 * Runs queued push-message work in the background and turns it into system notifications that open
 * BootActivity. Both receivers call enqueueMessage, and onHandleWork then splits on the from
 * extra. Messages from the fixed GCM sender id go through GoogleCloudMessaging's message-type
 * check, and only plain messages are shown. Messages from any other sender are shown whenever a
 * message extra exists. showNotification builds the notification for the running API level and
 * posts it under a random id.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

/**
 * @brief GCM IntentServiceクラス
 */
public class MTFPGCMIntentService extends JobIntentService
{
    static void enqueueMessage(Context context, Intent intent) {

        // JobIntentService expects one job id per service class, so every enqueue uses 1000.
        enqueueWork(context, MTFPGCMIntentService.class, 1000, intent);
    }

    // --- Variable .
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Fetched lazily on the first notification and reused afterwards.
     */
    private NotificationManager notificationManager = null;

    // --- Method .
    /**
     * @brief 通知を表示します。
     * @param title 表示するタイトル
     * @param message 表示するメッセージ
     */
    private void showNotification(String title, String message) {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        Intent intent = new Intent(this, BootActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // From API 26 the builder takes the channel id MHXR_CHANNEL_ID; older versions use the
        // channel-less constructor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android8以降の場合のみ必要

            notificationBuilder = new NotificationCompat.Builder(this, "MHXR_CHANNEL_ID")
                    .setSmallIcon(getNotificationIcon())
                    .setTicker(message)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                    .setContentText(message);
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getNotificationIcon())
                    .setTicker(message)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                    .setContentText(message);
        }
        // On API 21 and up a full-screen intent wrapping an empty Intent is added as well; below
        // that only the tap intent is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setContentIntent(pendingIntent);
            Intent activityIntent = new Intent();
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);
            notificationBuilder.setFullScreenIntent(fullScreenPendingIntent, true);
        } else {
            notificationBuilder.setContentIntent(pendingIntent);
        }
        // A random id keeps each notification separate instead of replacing the previous one,
        // unless two ids happen to collide.
        int id = (new Random()).nextInt();
        notificationManager.notify(
                id,
                notificationBuilder.build()
        );
    }

    private int getNotificationIcon() {
        // Example: on API 21 or later R.drawable.ic_notification is used; older versions fall back
        // to the launcher mipmap.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notification : R.mipmap.ic_launcher;
    }

    // --- Method(Of Base Class).
    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("GCMIntentService", "onHandleWork Start");

        Bundle extras = intent.getExtras();
        Log.d("GCMIntentService", "onHandleWork Recv extras=["+extras.toString()+"]");
        // Empty extras skip all handling; intents from either receiver carry at least a from
        // extra.
        if (!extras.isEmpty())
        {
            String from = intent.getStringExtra("from");
            Log.d("GCMIntentService", "onHandleWork Recv from=["+from+"]");
            if("YOUR_GCM_SENDER_ID".equals(from))
            {
                // GCM送信元チェック
                Log.d("GCMIntentService", "onHandleWork Recv GCM");
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                String messageType = gcm.getMessageType(intent);
                // Send-error and deleted types are only logged; only MESSAGE_TYPE_MESSAGE leads to
                // a notification.
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    Log.d("GCMIntentService", "messageType: " + messageType + ", body:" + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    Log.d("GCMIntentService", "messageType: " + messageType + ", body:" + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    Log.d("GCMIntentService", "messageType: " + messageType + ", body:" + extras.toString());
                    // 通知を表示する
                    showNotification("MHXR", intent.getStringExtra("message"));
                }
            }
            else
            {
                // FCM送信元チェック
                Log.d("GCMIntentService", "onHandleWork Recv FCM");
                // The FCM receiver always sets this extra, defaulting to a single space, so this
                // branch normally shows a notification.
                String message = intent.getStringExtra("message");
                Log.d("GCMIntentService", "message:" + message);

                // メッセージが来ていれば通知を表示する
                if (message != null) {
                    showNotification("MHXR", message);
                }
            }
        }
        Log.d("GCMIntentService", "onHandleWork End");
    }
}
