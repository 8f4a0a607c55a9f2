/*
 * Asks the user for location and storage runtime permissions, then restarts the controller service
 * with a rescan request. On first launch, onCreate shows a dialog that cannot be cancelled. Its
 * confirm button calls requestPermissions and records in shared preferences that the dialog was
 * seen, so later launches go straight to requestPermissions. Every request goes through
 * requestPermissionList, which first sends a message to an agent service when an HDMI presentation
 * display is present. onRequestPermissionsResult withdraws that message before starting the
 * service and finishing. The context field set in onCreate must be in place before
 * requestPermissions runs.
 */
package com.quasavex.hummingbirdsvc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get permissions activity in order to get the permissions from user
 */
@SuppressLint("NewApi")
public class PermissionActivity extends Activity {
	public static final String TAG = "PermissionActivity";
	public static final String ACTION_PERMISSION = "pvr.com.hummingbirdsvc.permission";
	/**
	 * The permissions are checked by index elsewhere, so the order here matters: 0 and 1 are
	 * coarse and fine location, 2 is background location, 3 and 4 are storage.
	 */
	public static final String[] permissions = new String[] {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_BACKGROUND_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };

	/**
	 * Requested on its own when the required location permissions are already held but background
	 * location is not.
	 */
	public static final String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_BACKGROUND_LOCATION };
	/**
	 * Set to this activity in onCreate; requestPermissions reads it, so that method must not run
	 * before onCreate.
	 */
	public Context context = null;
	/**
	 * Opened lazily in onCreate from the private permissiondialog file, whose isshow flag records
	 * whether the intro dialog still needs showing.
	 */
	SharedPreferences pref = null;
	/**
	 * Kept as a field because the confirm button's listener is created before the dialog exists
	 * and must dismiss it later.
	 */
	private AlertDialog dialog;

	public static final String agentPackageName = "com.prilevik.agent";
	public static final String agentClassName = "com.lg.uplus.agent.service.AgentService";
	/**
	 * Action of the intent that showHybridToast and finishHybridToast send; the target service is
	 * resolved from this action at run time.
	 */
	public static final String agentAction = "com.lg.uplus.agent.service_action";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set fullscreen
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);// hide the navigation bar
		context = this;
		Log.i(TAG, "oncreate");
		try {
			// Copies the system brightness setting into this window's own brightness; any failure
			// is logged and the activity carries on.
			int nowBrightnessValue = getScreenBrightness(context);// get the present brightness
			setScreenBrightness((Activity) context, nowBrightnessValue);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		if (pref == null)
			pref = getSharedPreferences("permissiondialog",
					Context.MODE_PRIVATE);
		// Defaults to true, so the dialog path is taken until the confirm button has stored false.
		boolean showDialog = pref.getBoolean("isshow", true);
		if (showDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
			View view = View.inflate(this, R.layout.common_dailog, null);
			View okBtn = view.findViewById(R.id.confirmbtn);
			okBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					requestPermissions();
					// Storing false here makes later launches skip the dialog and call
					// requestPermissions directly.
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("isshow", false);
					editor.commit();
				}
			});

			dialog = builder.setView(view).create();
			// With back presses and outside taps both ignored, the confirm button is the only way
			// to close the dialog.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			// From API 26, apps must use TYPE_APPLICATION_OVERLAY in place of TYPE_SYSTEM_ALERT
			// for overlay windows.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			else
				getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			// The dialog appears only if a required location permission is missing; which indices
			// count depends on the API level in checkPermissionsGranted.
			if (!checkPermissionsGranted(context, PermissionActivity.permissions)) {
				dialog.show();
			} else {
				// Reached when the required ones are held but background location is not, as can
				// happen on API 29 and later where the check skips index 2. Only that permission
				// is requested, and the dialog is not shown.
				if (ContextCompat.checkSelfPermission(context, PermissionActivity.permissions[2]) != PackageManager.PERMISSION_GRANTED)
					requestPermissionList(locationPermissions);
			}
		} else {
			requestPermissions();
			Log.e(TAG, "dialog !!!!!!!!!!!!!!!!! show");
		}
	}
	/**
	 * Returns false at the first required permission not granted, and true otherwise; the storage
	 * entries at indices 3 and 4 never affect the result.
	 */
	private boolean checkPermissionsGranted(Context context, String[] permissions) {

        for (int i = 0; i < permissions.length; i++) {
			int iStatus = ContextCompat.checkSelfPermission(context, permissions[i]);

			if (android.os.Build.VERSION.SDK_INT >= 29){
				// Android 10 and later: only the coarse and fine location permissions are required here
				if ((iStatus != PackageManager.PERMISSION_GRANTED) && (i == 0 || i == 1)) {
					Log.d(TAG, "need to get permission: " + permissions[i]);
					return false;
				}
			} else {
				// before Android 10: the first three permissions are required
				if ((iStatus != PackageManager.PERMISSION_GRANTED) && (i == 0 || i == 1 || i == 2)) {
					Log.d(TAG, "need to get permission: " + permissions[i]);
					return false;
				}
            }
		}

		return true;
	}
	/**
	 * set brightness
	 */
	public static void setScreenBrightness(Activity context, int b) {
		WindowManager.LayoutParams lp = context.getWindow().getAttributes();
		// Maps the 0 to 255 system setting onto the window's 0.0 to 1.0 scale; for example, 128
		// gives 128/255, about 0.50.
		lp.screenBrightness = b * (1f / 255f);
		Log.d(TAG, "set  lp.screenBrightness == " + lp.screenBrightness);
		context.getWindow().setAttributes(lp);

	}

	/**
	 * get brightness
	 */
	public static int getScreenBrightness(Context context) {
		int screenBrightnessValue = 0;
		try {
			// Falls back to 0 when the setting is missing, which setScreenBrightness then turns
			// into a window brightness of 0.0.
			screenBrightnessValue = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return screenBrightnessValue;
	}

	/**
	 * check the whole permission list
	 * 
	 * @param context
	 * @return if all permissions has get ,return true. otherwize return false.
	 */
	public static boolean checkAllPermissions(Context context) {
		// Unlike checkPermissionsGranted, this requires all five entries, storage included, to be
		// granted before it returns true.
		for (int i = 0; i < permissions.length; i++) {
			int iStatus = ContextCompat.checkSelfPermission(context,
					permissions[i]);
			if (iStatus != PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "check permission false");
				return false;
			}
		}
		Log.d(TAG, "check permission true");
		return true;
	}

	List<String> pendingPermissions = new ArrayList<String>();

	public void requestPermissions() {
		// Cleared first because the list is a field and would otherwise keep entries from an
		// earlier call.
		pendingPermissions.clear();// CLEAR THE PERMISSION LIST DATA
		// Runtime permissions exist from API 23; below that nothing is requested and the activity
		// is not finished here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (int i = 0; i < permissions.length; i++) {
				int iStatus = ContextCompat.checkSelfPermission(context,
						permissions[i]);
				if (iStatus != PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "need to get permission: " + permissions[i]);
					pendingPermissions.add(permissions[i]);
				}

			}
			Log.d(TAG, "need to get permissions.length = "
					+ pendingPermissions.size());

			// For example, if only the two storage permissions are missing, a two-element array is
			// requested; with nothing missing the activity simply closes.
			if (pendingPermissions.size() > 0) {
				String[] permissions = new String[pendingPermissions.size()];
				pendingPermissions.toArray(permissions);
				requestPermissionList(permissions);
			} else {
				finish();
			}
		}

	}

	/**
	 * Returns the component of the first service that answers the intent, or null when none does.
	 */
	public static ComponentName resolveServiceComponent(Context context, Intent service) {
		ComponentName componentName = null;
		List<ResolveInfo> receivers = context.getPackageManager().queryIntentServices(service, 0);

		if (receivers != null && receivers.size() != 0) {
			ResolveInfo receiver = receivers.get(0);

			String packageName = receiver.serviceInfo.packageName;
			String className = receiver.serviceInfo.name;

			Log.d(TAG, packageName + "/" + className);
			componentName = new ComponentName(packageName, className);
		}

		return componentName;
	}

	/**
	 * Acts only when the first presentation display's description mentions HDMI; otherwise it just
	 * logs. The optional args replace the defaults by position (text, text colour, text size,
	 * background colour), so passing one string changes only the text.
	 */
	public static void showHybridToast(Activity activity, String... args) {
		DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
		Display[] displays = manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

		if (displays.length != 0 && (displays[0].toString().contains("type HDMI") || displays[0].toString().contains("HDMI"))) {
			Log.d(TAG, "start hybird launcher");
			// Each call builds a new array, so copying args into it below leaves no state behind
			// between calls.
			String[] defaultParams = { "휴대폰에서 접근 권한을 허용해야\n U+VR을 정상적으로 이용할 수 있습니다.", "ffffff", "13", "111111" };
			String[] resultParams = defaultParams;
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					resultParams[i] = args[i];
				}
			}

			// JSON string
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("text", resultParams[0]);
				jsonObj.put("textColor", resultParams[1]);
				jsonObj.put("textSize", resultParams[2]);
				jsonObj.put("backgroundColor", resultParams[3]);
				jsonObj.put("screen", "portrait");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(agentAction);
			try {

				// If no service resolves, the component is null and the intent stays implicit; any
				// exception from starting the service is only logged.
				intent.setComponent(resolveServiceComponent(activity, intent));
				intent.putExtra("toast_flag", jsonObj.toString());
				Log.d(TAG, "start the toast fore");
				// From API 26, starting a service from the background must go through
				// startForegroundService.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					activity.startForegroundService(intent);
				else{
					activity.startService(intent);
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e.toString());
			}
		} else {
			Log.d(TAG, "start pico-u launcher");
		}
	}

	/**
	 * Uses the same display check and target service as showHybridToast, but sends only a finish
	 * entry under the same toast_flag extra, pairing with an earlier showHybridToast.
	 */
	public static void finishHybridToast(Activity activity) {
		DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
		Display[] displays = manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

		if (displays.length != 0 && (displays[0].toString().contains("type HDMI") || displays[0].toString().contains("HDMI"))) {
			Log.d(TAG, "start hybird launcher");

			// JSON string
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("finish", "finish");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(agentAction);
			try {

				intent.setComponent(resolveServiceComponent(activity, intent));
				intent.putExtra("toast_flag", jsonObj.toString());
				Log.d(TAG, "finish the toast fore");

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					activity.startForegroundService(intent);
				else{
					activity.startService(intent);
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e.toString());
			}
		} else {
			Log.d(TAG, "start pico-u launcher");
		}
	}

	@Override
	public void finish() {
		Log.d(TAG, "finish");
		super.finish();
	}

	private void requestPermissionList(String[] permissionList) {
		// The same code 321 is matched in onRequestPermissionsResult, so changing one means
		// changing both.
		int requestId = 321;// request code
		Log.d(TAG, "permission.length = " + permissionList.length);
		// Shows the agent message with its default text before the system permission prompt
		// appears.
		showHybridToast(this);
		requestPermissions(permissionList, requestId);
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		Log.d(TAG, "permissions.length = " + permissions.length + "results.length = " + grantResults.length);
		// An empty result arrives when the request was interrupted; the message is still withdrawn
		// so that it does not stay on screen.
		if (permissions == null || permissions.length == 0)
		{
			finishHybridToast(this);
			Log.d(TAG, "invalid callback return");
			return;
		}

		finishHybridToast(this);
		super.onRequestPermissionsResult(requestCode, permissions,
										 grantResults);
		int requestId = 321;// request code
		// Grant results are not inspected: whatever the user chose, the controller service
		// receives the rescan extra and the activity closes.
		if (requestCode == requestId) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// start the controller service with a rescan request
				Intent intentService = new Intent(PermissionActivity.this,
						HummingBirdControllerService.class);
				intentService.putExtra("rescan", true);
				startService(intentService);
				// exit the Permission activity
				finish();
			}
		}
	}

}
