/*
 * Application subclass that, at process start, marks boot as completed and restores the last
 * connected controller MAC from the "HbServiceData" preferences into OnBootReceiver's static
 * fields. It then creates a main-thread Handler; OnBootReceiver sends it message 1 on a headset
 * disconnect, and two seconds later it stops AutoConnectService and HummingBirdControllerService.
 */
package com.quasavex.hummingbirdsvc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

public class MyApplication extends MultiDexApplication {
	public static Handler mHandler;
	/**
	 * Holds the pending stop task so a later disconnect message can cancel it before posting a new
	 * one.
	 */
	public	HmdDisconnectedRunnable runnable = null;
	private static final String TAG="MyApplication";
	
	public static class HmdDisconnectedRunnable implements Runnable{
		private Context context = null;
		public HmdDisconnectedRunnable(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			try{
				Log.d(TAG,"stop all hb service");
				Intent intentAutoConnectService = new Intent(context, AutoConnectService.class);
				Intent intentHummingBirdController = new Intent(context, HummingBirdControllerService.class);
				context.stopService(intentAutoConnectService);
				context.stopService(intentHummingBirdController);
			 }catch(Exception e){
				  e.printStackTrace();
			}
			
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();	
		Log.i(TAG, "start HummingBirdControllerService....");
		OnBootReceiver.bootCompleted  = true;	
		
	    SharedPreferences sharedPreferences = getSharedPreferences("HbServiceData",
	    		MODE_PRIVATE);
	    // "NA" marks that no MAC is stored; only a real stored value arms the boot-reconnect path
	    // in OnBootReceiver.
	    String mac = sharedPreferences.getString("ConnectedMacAddress", "NA");
	    if(!mac.equals("NA")){
	    	Log.d(TAG, "SharedPreferences  mac = "+mac);
	    	OnBootReceiver.sharedMacAddress = 	mac ;
	    	OnBootReceiver.hasSharedMac = true;
	    }
		
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// stop the services shortly after the HMD disconnects
				if(msg.what == 1){
					removeCallbacks(runnable);
					runnable=new HmdDisconnectedRunnable(MyApplication.this);
					// Repeated messages restart the delay rather than stacking stops: messages at
					// 0 s and 1.5 s stop the services once, at 3.5 s.
					postDelayed(runnable, 2000);
				}
			}
			
		};
	}
	
	public static Handler getHandler(){
		return mHandler;
	}
}
