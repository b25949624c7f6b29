/*
 * Drives SnackMessagingService with data-only Firebase messages and checks where each one ends up.
 * With no visible activity, a message with both title and body becomes a group summary plus a
 * grouped child that opens UnityPlayerActivity. While the game is visible, the data goes to Unity
 * instead. Messages missing either key produce nothing. Visibility comes from
 * ProcessLifecycleOwner, so the foreground test sets up its initializer and later waits out its
 * stop delay. The last test checks that creating and destroying the service leaves the process
 * lifecycle's observer count as it was.
 */
package com.alsavio.snackworld.aos;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnackMessagingServiceTest {
    @Rule public UnityMessages unity = new UnityMessages();

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Routes messages to GameManager, the object the foreground test expects.
        NConnector.SetUnityReceiveComponentPath("GameManager");
        // The shadow records every posted notification, which is how each test sees what the
        // service showed.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    /**
     * Checks that the manifest's MESSAGING_EVENT filter resolves first to this service, so a
     * missing manifest entry fails here, then builds one with onCreate already run.
     */
    private SnackMessagingService messagingService() {
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(SnackMessagingService.class.getName(), services.get(0).serviceInfo.name);
        return Robolectric.buildService(SnackMessagingService.class).create().get();
    }

    /**
     * Builds a data-only message from alternating keys and values; an odd count would throw at the
     * missing value.
     */
    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void inTheBackgroundTitleAndBodyBecomeAGroupedNotification() {
        // No activity was started and the process lifecycle was not set up, so the message counts
        // as arriving in the background.
        messagingService().onMessageReceived(message("title", "Chat", "body", "Momo sent you a snack"));

        List<Notification> posted = notifications.getAllNotifications();
        // Two notifications: the group summary and the message itself.
        assertEquals(2, posted.size());
        // The summary is posted under id 100.
        Notification summary = notifications.getNotification(100);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // The order of getAllNotifications is not relied on; whichever entry is not the summary is
        // the child.
        Notification child = posted.get(0) == summary ? posted.get(1) : posted.get(0);
        assertEquals(summary.getGroup(), child.getGroup());
        // The body is carried as big text, not only as the collapsed content text.
        assertEquals("Momo sent you a snack", child.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Chat", child.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(com.alsavio.snackworld.aos.resources.R.mipmap.noti, child.getSmallIcon().getResId());
        // Tapping the child must open the game activity.
        Intent opens = shadowOf(child.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("", unity.text());
    }

    @Test
    public void dataWithoutTitleOrBodyPostsNothing() {
        SnackMessagingService service = messagingService();
        // Title only, body only and no data each fall short of the two keys needed.
        service.onMessageReceived(message("title", "Chat"));
        service.onMessageReceived(message("body", "no title"));
        service.onMessageReceived(message());

        assertEquals(0, notifications.size());
        assertEquals("", unity.text());
    }

    @Test
    public void whileTheGameIsVisibleDataGoesToUnityInstead() {
        // Sets up ProcessLifecycleOwner, which follows activity starts and stops; the background
        // tests leave it out.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        SnackMessagingService service = messagingService();
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        service.onMessageReceived(message("title", "Chat", "body", "Hi"));
        // The data reaches Unity in a map's text form, whose key order is not fixed, so both
        // orders are accepted.
        assertTrue(unity.received("GameManager", "PrivateChatStart", "{title=Chat, body=Hi}")
                || unity.received("GameManager", "PrivateChatStart", "{body=Hi, title=Chat}"));
        assertEquals(0, notifications.size());

        game.pause().stop();
        // ProcessLifecycleOwner reports the process stop only after a short delay; idling one
        // second lets it pass so the service sees the game as hidden.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.onMessageReceived(message("title", "Chat", "body", "Bye"));
        assertNotEquals(0, notifications.size());
        // Once hidden, the message becomes a notification and is not also sent to Unity.
        assertFalse(unity.text().contains("Bye"));
        game.destroy();
    }

    @Test
    public void aDestroyedServiceStopsFollowingTheApp() {
        // The registry cast exposes the observer count, so the test can check that create followed
        // by destroy leaves the count where it was.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int before = process.getObserverCount();
        Robolectric.buildService(SnackMessagingService.class).create().destroy();
        assertEquals(before, process.getObserverCount());
    }
}
