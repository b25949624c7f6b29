/*
 * Hosts the Unity player view and forwards activity lifecycle, focus, configuration, memory and
 * input events to it. Public methods cover toasts, runtime permission checks and requests, and
 * opening the app's settings page, and they report outcomes to Unity through
 * NConnector.SendToUnity. Request codes 1001–1004 map to four Android permissions. A request
 * starts with a dialog from ReqPermission, the system result arrives in
 * onRequestPermissionsResult, and Unity receives either "code@0/1" or, for storage that cannot be
 * asked for again, a denial notice. Notification taps arrive in onNewIntent and are handed to
 * Firebase's MessageForwardingService.
 */
package com.alsavio.snackworld.aos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
	/**
	 * Created in onCreate; every later lifecycle and input callback dereferences it.
	 */
	protected UnityPlayer mUnityPlayer;
	/**
	 * Read later on the UI thread, so if ShowToast runs twice before the first Runnable executes,
	 * both toasts show the second message.
	 */
	private String toastMsg = "";

	// Setup activity layout
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		// requestWindowFeature has to be called before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Quits any previous player before a new one replaces it.
		if(mUnityPlayer != null)
		{
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Rewraps the tapped notification's extras and data as a c2dm RECEIVE intent so
		// MessageForwardingService can process it; super is not called, so getIntent still returns
		// the launch intent.
		Intent newIntent = new Intent(this, MessageForwardingService.class);
		newIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
		newIntent.putExtras(intent);
		newIntent.setData(intent.getData());
		startService(newIntent);
	}

	@Override protected void onDestroy ()
	{
		mUnityPlayer.quit();
		super.onDestroy();
	}

	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only the critical running level is forwarded; milder trim levels are ignored.
		if(level == TRIM_MEMORY_RUNNING_CRITICAL) {
			mUnityPlayer.lowMemory();
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	@Override public boolean dispatchKeyEvent(KeyEvent event) { if (event.getAction() == KeyEvent.ACTION_MULTIPLE) return mUnityPlayer.injectEvent(event); return super.dispatchKeyEvent(event); }
	/**
	 * Key and motion events all go to the player, and its return value decides whether the event
	 * counts as handled.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }

	public void ShowToast(String msg, boolean shortTime)
	{
		Log.d("Unity", "called ShowToast");
		toastMsg = msg;
		// shortTime true selects LENGTH_SHORT; false selects LENGTH_LONG.
		final int duration = shortTime ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
		try
		{
			// The catch only covers posting the Runnable; an exception thrown inside run happens
			// later on the UI thread and is not caught here.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				public void run ()
				{
					Context context = UnityPlayer.currentActivity.getApplicationContext();
					if (context != null)
					{
						Toast toast = Toast.makeText(context, toastMsg, duration);
						// Shows the toast at the top center, 3 pixels below the top edge.
						toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 3);
						toast.show();
						Log.d("Unity", "ShowToast msg: " + toastMsg);
					}
				}
			});
		}
		catch (Exception e)
		{
			Log.d("Unity", "ShowToast err: " + e.toString());
		}
	}

	// Permission request codes
	final int MY_WRITE_EXTERNAL_STORAGE = 1001;
	final int MY_GET_ACCOUNTS = 1002;
	final int MY_READ_PHONE_STATE = 1003;
	final int MY_RECORD_AUDIO = 1004;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// 마쉬멜로 미만 버전을 위한 처리
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

		// Only the first entry is checked, which matches the single-permission arrays this class
		// passes to requestPermissions.
		boolean hasPermission = (permissions != null && permissions.length != 0 && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		Log.d("Unity", "onRequestPermissionsResult() hasPermission = " + requestCode + " " + hasPermission);
		switch(requestCode) {
			case MY_WRITE_EXTERNAL_STORAGE :
			case MY_GET_ACCOUNTS:
			case MY_READ_PHONE_STATE:
			case MY_RECORD_AUDIO:
				// Only a denied storage permission gets the retry or denial handling; other codes
				// always report, so a denied RECORD_AUDIO sends "1004@0".
				if(!hasPermission && requestCode == MY_WRITE_EXTERNAL_STORAGE) {
					// True means the user can still be asked, so the same request is shown again
					// with the same code.
					if (shouldShowRequestPermissionRationale(permissions[0])) {
						// 거절 시 권한 요청을 다시 띄움
						requestPermissions(new String[]{permissions[0]}, requestCode);
					} else {
						// 다시 묻지 않도록 거절된 경우 Unity에 거부를 알림
						NotifyDeniedPermission(requestCode);
					}
				}
				else {
					toUnityPermissionResult(requestCode, hasPermission);
				}
				break;
			// Request codes outside 1001–1004 go to the default Activity handling.
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public boolean HasPermission(int requestCode) {
		String perName = ConvertPermission(requestCode);
		// An unmapped code returns false before the version check.
		if(perName == "") return false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Log.d("Unity", "os version mashmallow below no need permision");
			return true;
		}

		boolean result = false;
		int checkPer = checkSelfPermission(perName);
		// Any state other than DENIED counts as granted.
		if (checkPer != PackageManager.PERMISSION_DENIED) {
			result = true;
		}

		Log.d("Unity", "HasPermission() (" + perName + ") = (" + checkPer + ")");
		return result;
	}

	/**
	 * Returns true only when the explanation dialog was shown; it returns false for an unmapped
	 * code or a permission that is already held.
	 */
	public boolean ReqPermission(int requestCode, String title, String message, String ok) {
		Log.d("Unity", "ReqPermission() => per(" + requestCode + ") title(" + title + ") msg(" + message + ") yes(" + ok+ ")");

		String perName = ConvertPermission(requestCode);
		if(perName == "") return false;
		if(HasPermission(requestCode)) {
			return false;
		}

		NoFirstRequestPermission(requestCode, perName, title, message, ok);
		return true;
	}

	/**
	 * For an unmapped code, an empty permission name is passed to
	 * shouldShowRequestPermissionRationale.
	 */
	public boolean ReqGetShouldShowRequestPermissionRationale(int requestCode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return shouldShowRequestPermissionRationale(ConvertPermission(requestCode));
	}

	/**
	 * Maps this class's request codes to Android permission names and returns "" for anything
	 * else.
	 */
	private String ConvertPermission(int requestCode) {
		switch(requestCode) {
			case MY_WRITE_EXTERNAL_STORAGE: return  android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
			case MY_READ_PHONE_STATE: return android.Manifest.permission.READ_PHONE_STATE;
			case MY_GET_ACCOUNTS: return  android.Manifest.permission.GET_ACCOUNTS;
			case MY_RECORD_AUDIO: return android.Manifest.permission.RECORD_AUDIO;
		}
		return "";
	}

	/**
	 * The dialog cannot be cancelled, so it closes only through the button; that click issues the
	 * system request, whose result returns to onRequestPermissionsResult under code per.
	 */
	private void NoFirstRequestPermission(final int per, final String perName, String title, String message, String ok) {
		new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestPermissions(new String[]{perName}, per);
						}
					}
		}).create().show();
	}

	public void ShowDetailSettings(int requestCode, String title, String message, String ok) {
		new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							GoDetailSetting();
						}
					}
				}).create().show();
	}

	private void GoDetailSetting() {
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		if (context == null) {
			Log.d("Unity", "GoDetailSetting() Context is null");
			return;
		}
		Log.d("Unity", "GoDetailSetting() Show detail settins");
		Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// NEW_TASK is needed because the settings page is started from the application context
		// rather than from an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse("package:"+context.getPackageName()));
		context.startActivity(i);
		// After settings opens, this activity finishes and the process is killed, so the Unity
		// session does not survive the trip to settings.
		moveTaskToBack(true);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void NotifyDeniedPermission(final int permission) {
		NConnector.SendToUnity("NotifyDeniedPermission", Integer.toString(permission));
	}

	private void CancelPermissionAlert(final int permission) {
		NConnector.SendToUnity("CancelPermissionAlert", Integer.toString(permission));
	}

	private void toUnityPermissionResult(int requestCode, boolean result) {
		// Joins the code and a 1/0 flag with '@'; for example, code 1001 granted gives "1001@1".
		String s = String.format("%s@%s", Integer.toString(requestCode), Integer.toString((result ? 1 : 0)));
		NConnector.SendToUnity("ResultPermissionRequest", s);
	}

	/**
	 * Forces a crash through Crashlytics; msg is not used.
	 */
	public void CrashTest(String msg) {
		Crashlytics.getInstance().crash();
	}

}
