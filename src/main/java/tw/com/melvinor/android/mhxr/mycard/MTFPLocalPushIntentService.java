/*
 * Posts a local notification from work queued through JobIntentService. startLocalPush enqueues
 * the caller's intent, and onHandleWork builds the notification from its extras: icon, ticker,
 * title and text, an optional sound URI or the default sound, and the notification id. Tapping the
 * notification opens BootActivity, and it cancels itself. It is skipped while the app's process is
 * in the foreground unless the intent asks for foreground display.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class MTFPLocalPushIntentService extends JobIntentService {

    static void startLocalPush(Context context, Intent intent) {
        // Every call uses job id 2000; JobIntentService expects one id per service class.
        enqueueWork(context, MTFPLocalPushIntentService.class, 2000, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("LocalPushIntentService", "onHandleWork Start");
        // skip the notification while the app is in the foreground unless explicitly allowed
        if(intent.getBooleanExtra("foregroundEnable", false) || !isAppInForeground(this)) {
            Log.d("LocalPushIntentService", "Local Push Notify");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = null;
            // From Android O on, the builder is tied to the "MHXR_CHANNEL_ID" channel; older
            // versions use the constructor without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(this, "MHXR_CHANNEL_ID");
            } else {
                builder = new NotificationCompat.Builder(this);
            }
            Intent notificationIntent = new Intent(this, BootActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            // Both branches set the tap intent; only Lollipop and later also add a full-screen
            // intent, built from an empty Intent.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                builder.setContentIntent(contentIntent);
                Intent fullScreenIntent = new Intent();
                final PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0,
                        fullScreenIntent, 0);
                builder.setFullScreenIntent(fullScreenPendingIntent, true);
            }
            else {
                builder.setContentIntent(contentIntent);
            }
            builder.setSmallIcon(intent.getIntExtra("icon", 0));
            builder.setTicker(intent.getStringExtra("tickerText"));
            builder.setContentText(intent.getStringExtra("contentText"));
            builder.setContentTitle(intent.getStringExtra("contentTitle"));
            // An empty or missing "soundFile" leaves the sound unset.
            if(!TextUtils.isEmpty(intent.getStringExtra("soundFile")))
                builder.setSound(Uri.parse(intent.getStringExtra("soundFile")));
            // Applied after any custom sound when "soundDefault" is true.
            if(intent.getBooleanExtra("soundDefault", false))
                builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            // Notifications posted with the same "notificationid" replace each other; a missing id
            // gives 0.
            manager.notify(intent.getIntExtra("notificationid", 0), notification);
        }
        Log.d("LocalPushIntentService", "onHandleWork End");
    }



    /**
     * The app is in the foreground while its own process has foreground importance; its tasks do
     * not tell, as they are listed whether they are shown or not.
     */
    public boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processInfo = am.getRunningAppProcesses();
        // The first process whose name equals the package and whose importance is exactly
        // foreground gives true; a visible or service process counts as background.
        for (ActivityManager.RunningAppProcessInfo process : processInfo) {
            if (packageName.equals(process.processName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
