/*
 * Covers local and remote notifications, install referrer and token registration, playing
 * Android's part by hand where Robolectric does not. Local pushes are scheduled through the
 * activity, and the alarm is fired by sending its pending intent. runStartedService then builds
 * and starts whatever service that delivery queued, and waits for it to stop itself before the
 * notification is inspected. Remote pushes arrive as a broadcast or through the messaging receiver
 * service and are shown or dropped depending on their sender. Token tests wait for the engine to
 * receive the token and check the flag, true on the GCM path and false on the FCM one.
 */
package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.melvinor.android.mhxr.mycard.EngineCalls.*;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Does Android's part: starts the service it was handed, as Android would, and waits for its work. */
    private <T extends Service> boolean runStartedService(Class<T> type) {
        // Idling first delivers any start requests still queued on the main thread.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // Null means nothing asked for a service, which the sender tests use as their negative
        // result.
        if (started == null) {
            return false;
        }
        assertEquals(new ComponentName(app, type), started.getComponent());
        // Built from the very intent that was started, so the service sees the same extras; 0 and
        // 1 are the flags and the start id.
        T service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
        // Returning only after the service stops itself means any notification it posts is already
        // there.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return true;
    }

    private MTFPNotificationData data(boolean foregroundEnable) {
        MTFPNotificationData data = new MTFPNotificationData();
        // A delay of 60 becomes an alarm 60000 ms ahead, which fireAlarm checks.
        data.setDelay(60);
        data.setTitle("Hunt");
        data.setText("Your quest is ready");
        data.setTicker("Quest");
        data.setIcon(R.drawable.ic_notification);
        data.setSoundFile("file:///sdcard/horn.ogg");
        data.setForegroundEnable(foregroundEnable);
        return data;
    }

    /** As Android 5 and later list the app: its own task, shown or not, and its process's importance. */
    private void appIs(int importance) {
        // Both lists hold one entry: a task topped by BootActivity, and a process named after this
        // package with pid 1, whose importance decides whether the app counts as foreground.
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, BootActivity.class);
        shadowOf(manager).setTasks(Collections.singletonList(top));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = importance;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    private void fireAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The clock does not move between scheduling and this check, so now plus 60 s must equal
        // the trigger time exactly.
        assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarm.triggerAtTime);
        alarm.operation.send();
    }

    @Test
    public void localPushShowsTheNotificationWhenTheAlarmFires() throws Exception {
        BootActivity activity = launch().get();
        appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Two sends share id 7 and the shown title is Hunt, so the later send under an id replaces
        // the earlier one.
        MTFPNotificationData old = data(false);
        old.setTitle("Old title");
        activity.sendNotification(old, 7);
        activity.sendNotification(data(false), 7);
        fireAlarm();
        assertTrue(runStartedService(MTFPLocalPushIntentService.class));

        Notification n = shadowOf(notifications).getNotification(7);
        assertEquals("Hunt", shadowOf(n).getContentTitle());
        assertEquals("Your quest is ready", shadowOf(n).getContentText());
        assertEquals("Quest", n.tickerText);
        assertEquals(R.drawable.ic_notification, n.icon);
        assertEquals("file:///sdcard/horn.ogg", n.sound.toString());
    }

    @Test
    public void localPushIsSkippedInForegroundUnlessAllowed() throws Exception {
        BootActivity activity = launch().get();
        // At foreground importance, a notification sent with foregroundEnable false is dropped
        // when the service runs, while one sent with true is still posted.
        appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        activity.sendNotification(data(false), 3);
        fireAlarm();
        assertTrue(runStartedService(MTFPLocalPushIntentService.class));
        // The service still runs and stops; it just posts nothing.
        assertNull(shadowOf(notifications).getNotification(3));

        activity.sendNotification(data(true), 4);
        fireAlarm();
        assertTrue(runStartedService(MTFPLocalPushIntentService.class));
        assertNotNull(shadowOf(notifications).getNotification(4));
    }

    @Test
    public void deleteNotificationCancelsTheAlarm() {
        BootActivity activity = launch().get();
        activity.sendNotification(data(false), 9);
        // Deleting by the same id must leave no alarm pending.
        activity.deleteNotification(9);
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void gcmPushFromTheSenderShowsMhxrNotification() {
        // A broadcast from the accepted sender id starts the GCM service, which titles the
        // notification MHXR and uses the message extra as text.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("message", "Event quest open"));
        assertTrue(runStartedService(MTFPGCMIntentService.class));
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("MHXR", shadowOf(n).getContentTitle());
        assertEquals("Event quest open", shadowOf(n).getContentText());

        // Any other sender must not start the service at all.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "someone-else").putExtra("message", "spam"));
        assertFalse(runStartedService(MTFPGCMIntentService.class));
    }

    @Test
    public void fcmPushFromAnotherSenderShowsTheBody() {
        // The FCM path is the reverse: a sender other than that id is shown, and the content text
        // comes from the notification body rather than the message extra.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MTFPFCMReceiverService.class)
                .putExtra("from", "1234567890").putExtra("message", "data text")
                .putExtra("gcm.notification.body", "Notification body");
        Robolectric.buildService(MTFPFCMReceiverService.class, push).create().startCommand(0, 1);
        assertTrue(runStartedService(MTFPGCMIntentService.class));
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Notification body", shadowOf(n).getContentText());

        // The same intent carrying the GCM sender id must start nothing.
        push.putExtra("from", "YOUR_GCM_SENDER_ID");
        Robolectric.buildService(MTFPFCMReceiverService.class, push).create().startCommand(0, 1);
        assertFalse(runStartedService(MTFPGCMIntentService.class));
    }

    @Test
    public void gcmTokenIsSavedWithTheVersionAndSentToTheEngine() {
        BootActivity activity = launch().get();
        GCMUtils gcm = new GCMUtils(activity);
        gcm.registId();
        // Registration completes asynchronously, so the test waits for the engine to receive the
        // token before reading it.
        waitFor(() -> !named("onDeviceToken").isEmpty());
        String token = (String) named("onDeviceToken").get(0).args[0];
        // true marks the GCM path; the FCM test expects false.
        assertEquals(true, named("onDeviceToken").get(0).args[1]);
        assertEquals(token, gcm.getRegistrationId());

        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Bumping the stored version code makes the saved id read back empty, so a token saved
        // under an older version is not returned.
        info.versionCode = 2;
        assertEquals("", gcm.getRegistrationId());
    }

    @Test
    public void fcmTokenIsSentToTheEngine() {
        new FCMUtils(launch().get()).registId();
        waitFor(() -> !named("onDeviceToken").isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), named("onDeviceToken").get(0).args[0]);
        assertEquals(false, named("onDeviceToken").get(0).args[1]);
    }

    @Test
    public void installReferrerIsReadBack() {
        BootActivity activity = launch().get();
        // Before any referrer broadcast the default text is returned.
        assertEquals("no_referrer", activity.getInstallReferrer());
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        // The receiver runs on the main looper, which must be idled before the value is read back.
        ShadowLooper.idleMainLooper();
        assertEquals("utm_source=store", activity.getInstallReferrer());
    }
}
