/*
 * Broadcast receiver that drives controller service startup and reconnection, coordinating through
 * static flags that MyApplication also writes. Boot starts HummingBirdControllerService, and that
 * service's created broadcast starts AutoConnectService. Disconnects and connect timeouts set
 * needReconnect and request a scan. Scan results are then forwarded as candidates, matched against
 * the stored MAC for a reconnect, or, after a boot-reconnect broadcast, matched against the shared
 * MAC. A connected broadcast persists the MAC and clears the reconnect flags, and requests reach
 * AutoConnectService as extras on start intents.
 */
package com.quasavex.hummingbirdsvc;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class OnBootReceiver extends BroadcastReceiver 
{
    final static String TAG = "HbServiceReceiver";
    public final static String SERVICE_VERSION = "2.7.7.37";
	final static String ACTION_BLE_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";
	final static String ACTION_BLEPICO_DISCONNECTED = "com.quasavex.wing.ble.picobroadcast.disconnected";

    final static String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";	
    final static String ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED = "com.quasavex.hummingbird.service.picobroadcast.created";
    final static String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
    final static String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
    final static String ACTION_BLE_TIMEOUT = "com.quasavex.wing.bluetooth.ble.broadcast.timeout";
    final static String ACTION_BLEPICO_CONNECTED = "com.quasavex.wing.ble.picobroadcast.connected";
    final static String ACION_BLE_DEVICE_INFO = "com.quasavex.wing.ble.lark2.broadcast.device.info";
	final static String ACION_BLE_BOOT_RECONNECT = "com.quasavex.wing.ble.lark2.broadcast.boot.reconnect";
    
    public final static String ACTION_HMD_DISCONNECTED = "pvr.action.intent.hmd.disconnected";
    public final static String ACTION_UPVR_RESUMED = "pvr.com.upvr.resumed";
    public final static String ACTION_UPVR_PAUSED = "pvr.com.upvr.paused";
	
	/**
	 * Set false only when a disconnect or timeout arrives while the adapter is off; the next
	 * STATE_ON then starts a reconnect scan.
	 */
	static boolean bluetoothReady = true;
	/**
	 * Also set true in MyApplication.onCreate, not only on BOOT_COMPLETED.
	 */
	static boolean bootCompleted = false;
	/**
	 * True from a disconnect, timeout or Bluetooth re-enable until the next connected broadcast.
	 * While it is set, scan results are checked only against the stored MAC instead of being
	 * forwarded as candidates.
	 */
	static boolean needReconnect = false;
	/**
	 * Set by the boot-reconnect broadcast; while it is true and no reconnect is pending, scan
	 * results other than sharedMacAddress are ignored until a connection is reported.
	 */
	static boolean connectingToShared = false;
	static boolean hasSharedMac = false;
	public static boolean upvrResumed = false;
	public static String sharedMacAddress; 
	
	/**
	 * MAC of the last reconnect request, kept for 500 ms so duplicate scan reports of the same
	 * device don't send a second connect.
	 */
	static String lastReconnectMac = "";
	
	public String getHBSwitchStatus()
	{
		return null;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	Log.d(TAG,"onReceive = "+intent.getAction());
    	
    	if(intent.getAction().equals(ACTION_BOOT_COMPLETED))
    	{
    		Log.i(TAG, "BOOT_COMPLETED received, start HummingBirdControllerService....");
    		Log.i(TAG, "HB Service Version = " + SERVICE_VERSION);
    		bootCompleted = true;
    		Intent controllerServiceIntent = new Intent(context, HummingBirdControllerService.class);
            // A boot broadcast runs with the app in the background, where API 26 and later refuse
            // a plain startService, so the foreground variant is needed there.
            if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
                context.startForegroundService(controllerServiceIntent); //android 8 启动service的方式不一样
            }else {
                context.startService(controllerServiceIntent);
            }
    		//start HB controller service
    	}
    	else if(intent.getAction().equals(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED))
    	{
    		Log.i(TAG, "HB Service created, start AutoConnect Service.");
            Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
            autoConnectIntent.putExtra("AutoStart", true);
            if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
                context.startForegroundService(autoConnectIntent); //android 8 启动service的方式不一样
            }else{
                context.startService(autoConnectIntent);
            }
    	}
    	else if(intent.getAction().equals(ACION_BLE_DEVICE_INFO))
    	{
    		Log.i(TAG, "HB Controller scanned.needReconnect = "+needReconnect);
    		if(!needReconnect){
        		
        		String deviceMac = intent.getStringExtra("DeviceMac");
        		String deviceName = intent.getStringExtra("DeviceName");
        		int deviceRssi = intent.getIntExtra("DeviceRssi", 0);

        		if(connectingToShared){
            		Log.d(TAG,"connect  mShared device ");

        			// Any other device seen while connectingToShared is dropped rather than added,
        			// and only a connected broadcast resets the flag.
        			if(deviceMac.equals(sharedMacAddress)){
        				Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
        				autoConnectIntent.putExtra("StartScan", false);  //false = stop scan
        				autoConnectIntent.putExtra("Connect", true);
        				autoConnectIntent.putExtra("ConnectedMac", sharedMacAddress);
        				//connect to the shared controller
        				context.startService(autoConnectIntent);
        			}
        		}
        		else{
            		Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
    				autoConnectIntent.putExtra("AddDevice", true);
    				autoConnectIntent.putExtra("DeviceName", deviceName);
    				autoConnectIntent.putExtra("DeviceMac", deviceMac);
    				autoConnectIntent.putExtra("DeviceRssi", deviceRssi);
    				context.startService(autoConnectIntent);
        		}
        	}
    		else
    		{
    		    String deviceMac  = intent.getStringExtra("DeviceMac");
    		    SharedPreferences sharedPreferences = context.getSharedPreferences("HbServiceData",  Context.MODE_PRIVATE);
    			// Compares against the persisted MAC rather than sharedMacAddress; if nothing is
    			// stored, the default NA is compared instead.
    			String mac = sharedPreferences.getString("ConnectedMacAddress", "NA");
    			if(deviceMac.equals(mac)){
    				Log.d(TAG, "Last connected MAC address is " + mac);
    				// Example: the stored device is reported at 0 ms and again at 100 ms. The
    				// first report sends the connect request and records the MAC, the second is
    				// skipped, and the timer clears the record at 500 ms so a later scan can
    				// retry.
    				if(!lastReconnectMac.equals(deviceMac))
    				{
        				lastReconnectMac = deviceMac;
        				Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
        				autoConnectIntent.putExtra("StartScan", false);  //false = stop scan
        				autoConnectIntent.putExtra("Connect", true);
        				autoConnectIntent.putExtra("ConnectedMac", mac);
        				context.startService(autoConnectIntent);
        				//start connecting to the last connected controller
        				
        				Timer removeFlagTimer = new Timer();
        				TimerTask removeFlagTask = new TimerTask() {
    						@Override
    						public void run() {
    							Log.d(TAG, "Empty the MAC address for next scan");
    							lastReconnectMac = "";
    							// Each request creates its own Timer, so cancelling from inside
    							// the task ends that one-shot timer's thread.
    							removeFlagTimer.cancel();
    						}
    					};
    					removeFlagTimer.schedule(removeFlagTask, 500);
        				//prevent twice scan

    				}

    			}
    		}
    	}
    	else if(intent.getAction().equals(ACTION_BLE_STATE_CHANGED))
    	{    		    	
    		// A missing extra reads as STATE_OFF, so such an intent does nothing, as do all states
    		// other than STATE_ON.
    		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 
    				BluetoothAdapter.STATE_OFF);   

    		if(BluetoothAdapter.STATE_ON  == state){
    			
    			if (bootCompleted)
    			{
    				Log.i(TAG, "BluetoothAdapter enabled.");
    				// Re-enabling starts a reconnect scan only after a disconnect was seen with
    				// Bluetooth off; otherwise AutoConnectService is just told that Bluetooth is
    				// on.
    				if(!bluetoothReady){
    					//if the BT was turn-off before,start scan
    					bluetoothReady = true;
    					needReconnect = true;
    					Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
        				autoConnectIntent.putExtra("StartScan", true); 
        				context.startService(autoConnectIntent);
    				}
    				else{
        				Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
        				autoConnectIntent.putExtra("BluetoothEnabled", true);
        				context.startService(autoConnectIntent);
    				}
    			}
    		}
    	}
    	else if((intent.getAction().equals(ACTION_BLEPICO_DISCONNECTED) &&
    			!intent.getBooleanExtra("isDisconnectManually",false)) 
    			|| intent.getAction().equals(ACTION_BLE_TIMEOUT))
    	{

    		// Reached for timeouts and for disconnects not flagged as manual; manual disconnects
    		// match no branch and are ignored. With the adapter off, the scan is postponed until
    		// the STATE_ON branch sees bluetoothReady false.
    		if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
    	        bluetoothReady = false;
    	        Log.d(TAG, "BluetoothAdapter close");
    	        return;
			}
    	    
        	//start to scan
			if(intent.getAction().equals(ACTION_BLEPICO_DISCONNECTED))
        	  Log.d(TAG, "Controller disconnected, begin to scan...");
			else if(intent.getAction().equals(ACTION_BLE_TIMEOUT))
				  Log.d(TAG, "Controller connect timeout, begin to scan...");	
        	needReconnect = true;
        	//需要重连
    		Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
    		autoConnectIntent.putExtra("StartScan", true); //true = start scan
    		context.startService(autoConnectIntent);
    	}
    	else if(intent.getAction().equals(ACTION_BLEPICO_CONNECTED))
    	{
    		String connectedMac = intent.getStringExtra("connected_device_mac");
    		SharedPreferences sharedPreferences = context.getSharedPreferences("HbServiceData",  Context.MODE_PRIVATE);
    		SharedPreferences.Editor edit = sharedPreferences.edit();
    		edit.putString("ConnectedMacAddress", connectedMac);
    		// commit writes synchronously, so the MAC is on disk for MyApplication.onCreate to
    		// restore in a later process.
    		edit.commit();
    		sharedMacAddress = connectedMac;
    		Log.d(TAG, "Connected mac address stored, " + connectedMac);
    		//save sharedPreferences
    		needReconnect = false;
    		// Clearing these sends the next scan results back to candidate forwarding and disarms
    		// the boot reconnect until MyApplication restores a MAC in a new process.
    		connectingToShared = false;
    		hasSharedMac = false;
    		//reconnect finished
    	}
    	else if(intent.getAction().equals(ACION_BLE_BOOT_RECONNECT))
    	{
    		Log.d(TAG, " receiver  ACION_BLE_BOOT_RECONNECT");

    		if(hasSharedMac){
				//has shared mac address
				connectingToShared = true;
        		Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
				autoConnectIntent.putExtra("StartScan", true);  //true = start scan
				//start scan first
				
				context.startService(autoConnectIntent);	

    		}
    		else
    		{
    			Log.d(TAG, "has not shared mac address ");
    		}
    		
    	}
        else if(intent.getAction().equals(ACTION_HMD_DISCONNECTED)){
	      	   // getHandler returns null until MyApplication.onCreate assigns the handler; message
	      	   // 1 schedules the delayed stop of both services.
	      	   if(MyApplication.getHandler()!= null)
	      		   MyApplication.getHandler().sendEmptyMessage(1);
         }
    	else if(intent.getAction().equals(ACTION_UPVR_RESUMED)){
    		Log.d(TAG, "U+VR Resumed");
    		// Starts false and only tracks the latest resumed or paused broadcast.
    		upvrResumed = true;
    	}
    	else if(intent.getAction().equals(ACTION_UPVR_PAUSED)){
    		Log.d(TAG, "U+VR Paused");
    		upvrResumed = false;
    	}
    }
}
