/*
 * Receives Firebase Cloud Messaging pushes and routes each one by whether the app process is
 * visible. The service registers itself as a process-lifecycle observer when it is constructed and
 * unregisters in onDestroy. ON_START and ON_STOP events toggle isForeground. In the foreground,
 * the whole data map is forwarded to Unity's PrivateChatStart method through NConnector. In the
 * background, a data payload that carries both title and body becomes a grouped system
 * notification, and tapping it reopens UnityPlayerActivity.
 */
package com.alsavio.snackworld.aos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alsavio.snackworld.aos.resources.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class SnackMessagingService extends FirebaseMessagingService implements LifecycleObserver {
    private static final String TAG = "SnackMessagingService";
    /**
     * Starts false, so a message that arrives before an ON_START event has been observed takes the
     * background (notification) path.
     */
    private boolean isForeground = false;
    /**
     * Serves as the summary notification id, the PendingIntent request code and the group-key
     * suffix, giving "bundle_notification_100"; since it never changes, every message joins the
     * same group and replaces the same summary.
     */
    int bundleNotificationId = 100;
    /**
     * Overwritten for each notification, so the initial value is never used as an id.
     */
    int singleNotificationId = 100;

    public SnackMessagingService() {
        // Registering in the constructor means foreground state is tracked for as long as this
        // service instance lives; onDestroy removes the observer again.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onDestroy() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        super.onDestroy();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        isForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        isForeground = false;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "" + remoteMessage.getData().size());
        Log.d(TAG, "notification:" + (remoteMessage.getNotification() != null));

        Log.d(TAG, "isForeground:" + isForeground);
        if(isForeground)
        {
            // Only the data map's toString form is sent, for example "{title=Hi, body=Yo}"; no
            // notification is shown while the app is visible.
            NConnector.SendToUnity("PrivateChatStart", remoteMessage.getData().toString());
        }

        else
        {
            // A background message with an empty data map is only logged and never reaches
            // super.onMessageReceived.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());

                Map<String, String> data = remoteMessage.getData();

                // Both keys are required; a payload that has a title but no body produces no
                // notification.
                if (data.get("title") != null && data.get("body") != null) {
                    sendNotification(data.get("title"), data.get("body"));
                }

                super.onMessageReceived(remoteMessage);
            }
        }
    }

    private void sendNotification(String title, String body) {
        String bundleId = "bundle_notification_" + bundleNotificationId;
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, UnityPlayerActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a running UnityPlayerActivity, so a tap is delivered to
        // its onNewIntent instead of creating a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification uses request code 100 with FLAG_UPDATE_CURRENT, so they all share one
        // PendingIntent, and its extras are replaced each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, bundleNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O onward; both are created only while fewer than
            // two channels exist, which skips re-creation on later messages.
            if (notificationManager.getNotificationChannels().size() < 2) {
                notificationManager.createNotificationChannel(new NotificationChannel("bundle_channel_id", "bundle_channel_name", NotificationManager.IMPORTANCE_LOW));
                notificationManager.createNotificationChannel(new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        // Group summary posted on the low-importance channel; it collapses the individual
        // notifications under one entry.
        NotificationCompat.Builder bundleBuilder = new NotificationCompat.Builder(this, "bundle_channel_id")
                .setGroup(bundleId)
                .setGroupSummary(true)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.noti)
                .setContentIntent(pendingIntent);

        // Between N and N_MR1 the summary is posted before the child; on O and later it is posted
        // after the child instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            notificationManager.notify(bundleNotificationId, bundleBuilder.build());

        // Uptime in milliseconds, cast to int, gives each child a new id so children stack rather
        // than replace each other; for example, 5000123 ms gives id 5000123. The cast wraps once
        // uptime passes about 24.8 days.
        singleNotificationId = (int)SystemClock.uptimeMillis();

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "channel_id")
                        .setGroup(bundleId)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSmallIcon(R.mipmap.noti)
                        .setGroupSummary(false)
                        .setContentIntent(pendingIntent);

        // BigTextStyle lets the expanded notification show the full body text instead of a single
        // truncated line.
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle(builder);

        Notification noti = bigText.bigText(body).build();

        notificationManager.notify(singleNotificationId, noti);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.notify(bundleNotificationId, bundleBuilder.build());
    }
}
