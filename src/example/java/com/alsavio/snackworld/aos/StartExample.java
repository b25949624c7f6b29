package com.alsavio.snackworld.aos;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would and then calls it as a Unity script would. Run it with
 * `mvn -Pexample test`; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // Android's part: the process starts its providers, then the launcher opens the app.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class, launcher).setup().get();
        System.out.println("Game screen: " + game.getClass().getSimpleName() + " shows "
                + game.mUnityPlayer.getClass().getName() + ", focused: " + game.mUnityPlayer.hasFocus());

        // The game's part: a Unity script calls the bridge and the activity.
        NConnector.SetUnityReceiveComponentPath("GameManager");
        NConnector.ConnectTestStatic("hello");
        System.out.println("ConnectTestRStringStatic returned " + NConnector.ConnectTestRStringStatic("hello"));
        System.out.println("getIPAddress(localhost) returned " + NConnector.getIPAddress("localhost"));
        game.ShowToast("Welcome to Snack World", true);
        System.out.println("Toast shown: " + ShadowToast.getTextOfLatestToast());

        System.out.println("HasPermission(1003) returned " + game.HasPermission(1003));
        game.ReqPermission(1003, "Phone", "The game reads the phone state to log in.", "OK");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog shown: " + shadowOf(dialog).getMessage() + " [the player taps OK]");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(game.getMainLooper()).idle();

        // Android's part again: the system asks the player, who allows it, and answers the activity.
        String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE);
        game.onRequestPermissionsResult(1003, asked, new int[]{PackageManager.PERMISSION_GRANTED});
    }
}
