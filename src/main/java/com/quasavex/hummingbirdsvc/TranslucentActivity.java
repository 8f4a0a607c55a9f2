/*
 * Briefly shows a fullscreen window with no title, hands off to an external launcher activity on
 * the built-in display, then closes itself. onCreate schedules two tasks on the Handler. After 500
 * ms it starts the launcher with options pinned to the display id from getMainDisplayId, and after
 * 3000 ms it finishes. getMainDisplayId picks the first display whose type, read through
 * getDisplayType, equals DISPLAY_TYPE_BUILT_IN.
 */
package com.quasavex.hummingbirdsvc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class TranslucentActivity extends Activity {

	public static final String TAG = "TranslucentActivity1";
	/**
	 * The value getDisplayType must return for a display to count as the main one.
	 */
	public static final int DISPLAY_TYPE_BUILT_IN = 1;

	/**
	 * Created during field initialisation on the main thread, so both posted tasks run on the UI
	 * thread.
	 */
	public Handler mHandler = new Handler();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		setContentView(R.layout.main);
		Log.d(TAG, "onCreate");

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent mirroringIntent = new Intent();
				mirroringIntent.setAction(Intent.ACTION_MAIN);
				mirroringIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				mirroringIntent.setClassName("com.lguplus.vr5gPicoHybrid",
						"com.lguplus.vr5gPicoHybrid.MainActivity");
				// NEW_TASK is needed to start the launcher in its own task; RESET_TASK_IF_NEEDED
				// returns an existing task to its starting state.
				mirroringIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				try {
					ActivityOptions options = ActivityOptions.makeBasic();
					// setLaunchDisplayId needs API 26; any failure here, including a missing
					// target activity, is caught and printed.
					options.setLaunchDisplayId(getMainDisplayId());
					Log.d(TAG, "start launcher for mirroring");

					startActivity(mirroringIntent, options.toBundle());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "finish self TranslucentActivity");

				finish();
			}
		}, 3000);
	}

	public int getMainDisplayId() {
		DisplayManager manager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
		Display[] displays = manager.getDisplays();

		// Stays 0 when no display reports the built-in type, including when reflection fails for
		// all of them.
		int mainDisplayId = 0;

		for (Display display : displays) {
			if (getDisplayType(display) == DISPLAY_TYPE_BUILT_IN) {
				mainDisplayId = display.getDisplayId();
				break;
			}
		}
		Log.d(TAG, "main display id is " + mainDisplayId);
		return mainDisplayId;
	}

	public static int getDisplayType(Display display) {
		// Get the display type (via hidden method)
		int result = 0;
		try {
			// getType is not public API, so it is looked up by reflection; any failure yields 0,
			// which never matches DISPLAY_TYPE_BUILT_IN.
			Class<?> cDisplay = Class.forName("android.view.Display");
			Method m = cDisplay.getMethod("getType");
			result = Integer.valueOf(String.valueOf(m.invoke(display)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
