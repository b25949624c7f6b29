/*
 * Launches UnityPlayerActivity from the manifest's launcher intent and checks what it passes to
 * the UnityPlayer, what it shows and what it sends back to Unity. Player calls are traced through
 * log lines tagged UnityPlayer. Toasts, dialogs and started activities or services are checked
 * through Robolectric shadows. Permission outcomes are checked through the captured Unity
 * messages. Permissions are named by codes 1001 to 1004 rather than by Android permission strings.
 */
package com.alsavio.snackworld.aos;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    @Rule public UnityMessages unity = new UnityMessages();

    private Application app;
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // Sets the target object so permission replies arrive at GameManager.
        NConnector.SetUnityReceiveComponentPath("GameManager");
        // Uses the manifest's launcher intent, so a missing launcher entry for the activity fails
        // every test here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume and makes the window visible.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class, launcher).setup();
        activity = controller.get();
    }

    /**
     * Keeps only the first word of each UnityPlayer log line, which names the player call, so the
     * rest of the line does not affect the comparison.
     */
    private List<String> playerCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            calls.add(item.msg.split(" ")[0]);
        }
        return calls;
    }

    @Test
    public void launcherShowsThePlayerAndHandsItLifecycleAndInput() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player view is the first child of the content view.
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertTrue(activity.mUnityPlayer.hasFocus());
        // The static UnityPlayer.currentActivity must point at this activity.
        assertSame(activity, UnityPlayer.currentActivity);

        // Drops the calls made during launch so the list below holds only this test's calls.
        ShadowLog.clear();
        controller.pause().resume();
        activity.onLowMemory();
        // A critical trim is passed on as a low-memory call, while UI_HIDDEN below passes nothing
        // on, so the expected list has lowMemory twice.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        activity.onWindowFocusChanged(true);
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // This constructor makes an ACTION_MULTIPLE event carrying characters, which is injected
        // like any other key event.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, "ab", 0, 0)));
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
        // Stop adds nothing to the list; pause and destroy give the closing pause and quit.
        controller.pause().stop().destroy();

        // The five injectEvent entries are key down, key up, the character event, the touch and
        // the hover.
        assertEquals(Arrays.asList("pause", "resume", "lowMemory", "lowMemory", "configurationChanged",
                "windowFocusChanged", "injectEvent", "injectEvent", "injectEvent", "injectEvent", "injectEvent",
                "pause", "quit"), playerCalls());
    }

    @Test
    public void showToastShowsTheTextAtTheTopCentre() {
        // Only the latest toast is inspected, so the checks below apply to the second call.
        activity.ShowToast("Welcome", true);
        activity.ShowToast("Saved", false);

        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        // The toast sits at the top centre, offset three pixels down.
        assertEquals(Gravity.TOP | Gravity.CENTER, toast.getGravity());
        assertEquals(3, toast.getYOffset());
    }

    @Test
    public void permissionRequestExplainsThenAsksAndAnswersUnity() {
        // Code 1003 stands for READ_PHONE_STATE, as the request below shows, and it is not granted
        // yet.
        assertFalse(activity.HasPermission(1003));
        // Returns true because a request is under way; the explanation dialog comes first, and the
        // system request waits for OK.
        assertTrue(activity.ReqPermission(1003, "Phone", "Needed for login", "OK"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Needed for login", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the OK click posted, which includes the actual permission request.
        shadowOf(activity.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        assertEquals(Arrays.asList(permission.READ_PHONE_STATE), Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(1003, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The reply to Unity has the form code@result, with 1 for granted.
        assertTrue(unity.received("GameManager", "ResultPermissionRequest", "1003@1"));
        assertTrue(activity.HasPermission(1003));
        // Once the permission is granted, ReqPermission shows no dialog and reports false.
        assertFalse("an allowed permission needs no request", activity.ReqPermission(1003, "Phone", "Needed", "OK"));
    }

    @Test
    public void permissionCodesOutsideTheFourAreRefused() {
        // All four permissions are granted, so a false for 1000 or 1005 comes from the code range,
        // not from a missing grant.
        shadowOf(app).grantPermissions(permission.WRITE_EXTERNAL_STORAGE, permission.GET_ACCOUNTS,
                permission.READ_PHONE_STATE, permission.RECORD_AUDIO);
        for (int code = 1001; code <= 1004; code++) {
            assertTrue(activity.HasPermission(code));
        }
        assertFalse(activity.HasPermission(1000));
        assertFalse(activity.HasPermission(1005));
        assertFalse(activity.ReqPermission(1005, "t", "m", "OK"));
        // A refused code opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedPermissionsAreReportedOrAskedAgain() {
        // Code 1001 pairs with storage and 1003 with the phone state, as the calls below use them.
        String[] phone = {permission.READ_PHONE_STATE};
        String[] storage = {permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // A denied phone permission is reported straight away as code@0.
        activity.onRequestPermissionsResult(1003, phone, denied);
        assertTrue(unity.received("GameManager", "ResultPermissionRequest", "1003@0"));

        activity.onRequestPermissionsResult(1001, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(unity.received("GameManager", "ResultPermissionRequest", "1001@1"));

        // With the rationale flag on, a storage denial is requested again under the same code, and
        // no code@0 reaches Unity.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(activity.ReqGetShouldShowRequestPermissionRationale(1001));
        activity.onRequestPermissionsResult(1001, storage, denied);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(unity.text().contains("1001@0"));

        // With the flag off, Unity gets NotifyDeniedPermission with the bare code, still not
        // code@0.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE, false);
        assertFalse(activity.ReqGetShouldShowRequestPermissionRationale(1001));
        activity.onRequestPermissionsResult(1001, storage, denied);
        assertTrue(unity.received("GameManager", "NotifyDeniedPermission", "1001"));
        assertFalse(unity.text().contains("1001@0"));
    }

    @Test
    public void detailSettingsOpenTheAppsDetailsAfterOk() {
        // Takes a code, title, message and button text, like ReqPermission.
        activity.ShowDetailSettings(1001, "Storage", "Allow it in settings", "Settings");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the click's posted work runs before the started activity is read.
        shadowOf(activity.getMainLooper()).idle();

        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package: URI points the settings screen at this app's own details page.
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        // The game finishes itself after opening settings.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappedNotificationIsForwardedAsReceive() {
        Intent tapped = new Intent(app, UnityPlayerActivity.class)
                .setData(Uri.parse("snack://chat/42"))
                .putExtra("title", "Hello");
        // A tapped notification reaching the running activity arrives through onNewIntent.
        controller.newIntent(tapped);

        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        // The forwarded intent gets the RECEIVE action and keeps the tapped intent's data and
        // extras.
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(Uri.parse("snack://chat/42"), forwarded.getData());
        assertEquals("Hello", forwarded.getStringExtra("title"));
        // Exactly one service in the manifest must answer the forwarded intent.
        assertEquals(1, app.getPackageManager().queryIntentServices(forwarded, 0).size());
    }

    @Test
    public void crashTestCrashes() {
        // CrashTest must let a RuntimeException escape the call.
        assertThrows(RuntimeException.class, () -> activity.CrashTest("test"));
    }
}
