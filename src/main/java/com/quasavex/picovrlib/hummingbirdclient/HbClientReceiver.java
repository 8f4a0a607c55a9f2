/*
 * Turns controller broadcasts into callbacks. One shared receiver instance is registered for a
 * fixed set of actions, and onReceive dispatches on the action string: it first notifies the Java
 * listeners in HbStatusCb or BleOTAInterface, then sends the matching message to Unity when a
 * Unity object name is set. Registration state lives in static fields, so start and stop calls
 * from any caller share one receiver and one target name. A second receiver, an OnBootReceiver, is
 * registered on the application context with its own flag through startOnBootReceiver and
 * stopOnBootReceiver.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.quasavex.hummingbirdsvc.OnBootReceiver;
import com.unity3d.player.UnityPlayer;

public class HbClientReceiver extends BroadcastReceiver {

    final static String TAG = "HbClientReceiver";

    public static final String ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT
            = "android.intent.pvrcon.disconnect";

    public static final String ACION_BLE_OTA_UPGRADE_PROGRES
            = "com.quasavex.wing.ble.broadcast.otaupgrade.progress";

    public static final String ACION_BLE_OTA_SUCCESS
            = "com.quasavex.wing.ble.broadcast.ota.success";

    public static final String ACION_BLE_OTA_FAILED
            = "com.quasavex.wing.ble.updatefailed";


    public static final String ACION_BLE_HBSERVICE_BINDED
            = "com.quasavex.wing.ble.broadcast.hbservice.binded";

    public static final String ACION_BLE_HBSERVICE_UNBINDED
            = "com.quasavex.wing.ble.broadcast.hbservice.unbinded";


    public static final String ACION_BLE_DEVICE_INFO
            = "com.quasavex.wing.ble.lark2.broadcast.device.info";


    public static final String ACTION_HB_NOTIFY_AUTO_CONNECT_STATE
            = "com.quasavex.hummingbird.notifyAutoConnectState";
    public static final String ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED
            = "com.quasavex.hummingbird.service.picobroadcast.created";
    public static final String ACTION_BLEPICO_CONNECTED
            = "com.quasavex.wing.ble.picobroadcast.connected";
    public static final String ACTION_BLEPICO_DISCONNECTED
            = "com.quasavex.wing.ble.picobroadcast.disconnected";

    public static final String ACTION_BLE_TIMEOUT
            = "com.quasavex.wing.bluetooth.ble.broadcast.timeout";

    /**
     * Set only by startReceiver when a non-null name is given. Registration itself always uses the
     * method's argument, not this field.
     */
    static Activity activity; // Required for Register broadcast receiver.
    /**
     * Shared by startReceiver and startReceiverForJava, so whichever runs first registers the
     * receiver. Later calls of either skip registration until a stop method clears the flag.
     */
    static boolean registeredReceiver = false; // Used for register the receiver.
    static HbClientReceiver receiver = new HbClientReceiver();

    /**
     * Every Unity send in onReceive is skipped while this is null or empty. It starts empty, and
     * stopReceiver sets it to null.
     */
    static String unityObjectName = ""; // The default unity game object name.

    /**
     * Tracks the boot receiver separately from registeredReceiver, so the two registrations are
     * started and stopped independently.
     */
    private static boolean hasOnBootReceiver = false;
    private static OnBootReceiver onBootReceiver = new OnBootReceiver();

    /**
     * Stores the Unity target name, even null, on every call, so a later call can change where
     * messages go without registering again. A null name leaves the stored activity unchanged but
     * still registers through the given activity.
     */
    public static void startReceiver(Activity activity, String unityObjectName) {
        if (unityObjectName == null) {
            Log.i("berton","startReceivernull");
        } else {
            HbClientReceiver.activity = activity; // Used for Register broadcast receiver.
        }
        HbClientReceiver.unityObjectName = unityObjectName;
        if (!registeredReceiver) {
            // Bind intentFilter
            IntentFilter filter = new IntentFilter();
            // Each action onReceive handles is listed here; an action left out of the filter never
            // reaches onReceive.
            filter.addAction(ACTION_BLE_TIMEOUT);
            filter.addAction(ACION_BLE_DEVICE_INFO);
            filter.addAction(ACTION_BLEPICO_CONNECTED);
            filter.addAction(ACTION_BLEPICO_DISCONNECTED);
            filter.addAction(ACION_BLE_HBSERVICE_BINDED);
            filter.addAction(ACION_BLE_HBSERVICE_UNBINDED);

            filter.addAction(ACION_BLE_OTA_UPGRADE_PROGRES);
            filter.addAction(ACION_BLE_OTA_FAILED);
            filter.addAction(ACION_BLE_OTA_SUCCESS);

            filter.addAction(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE);
            filter.addAction(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
            filter.addAction(ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT);

            // Register broadcast receiver
            activity.registerReceiver(receiver, filter);
            registeredReceiver = true;
        }
    }

    /**
     * Registers the same actions as startReceiver without touching unityObjectName. Unity sends
     * therefore still use whatever name an earlier startReceiver left, or none if it is empty.
     */
    public static void startReceiverForJava(Context context) {
        if (!registeredReceiver) {
            // Bind intentFilter
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_BLE_TIMEOUT);
            filter.addAction(ACION_BLE_DEVICE_INFO);
            filter.addAction(ACTION_BLEPICO_CONNECTED);
            filter.addAction(ACTION_BLEPICO_DISCONNECTED);
            filter.addAction(ACION_BLE_HBSERVICE_BINDED);
            filter.addAction(ACION_BLE_HBSERVICE_UNBINDED);

            filter.addAction(ACION_BLE_OTA_UPGRADE_PROGRES);
            filter.addAction(ACION_BLE_OTA_FAILED);
            filter.addAction(ACION_BLE_OTA_SUCCESS);

            filter.addAction(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE);
            filter.addAction(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
            filter.addAction(ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT);

            // Register broadcast receiver
            context.registerReceiver(receiver, filter);
            registeredReceiver = true;
        }
    }

    /**
     * Clears unityObjectName so no further Unity messages are sent, then unregisters. Android's
     * unregisterReceiver expects the context that did the registration, so this gets the activity
     * that registered the receiver.
     */
    public static void stopReceiver(Activity activity) {
        if (registeredReceiver) {
            unityObjectName = null;
            activity.unregisterReceiver(receiver);
            registeredReceiver = false;
        }
    }

    /**
     * Unregisters without clearing unityObjectName, so a later registration keeps sending to the
     * previous Unity object.
     */
    public static void stopReceiverForJava(Context context) {
        if (registeredReceiver) {
            context.unregisterReceiver(receiver);
            registeredReceiver = false;
        }
    }

    /**
     * Each branch compares the action against one constant. A branch calls the Java listener
     * before sending the Unity message, and sends to Unity only when a target name is set; actions
     * not matched have no effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_BLEPICO_CONNECTED)) {
            // Java listeners get STATE_CONNECTED, which is 1, while Unity gets the string "1"; a
            // disconnect maps to 0 and "0" the same way.
            HbStatusCb.BleStateCallback(HbStatusCb.STATE_CONNECTED);

            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbControllerConnectState",
                        "1");
            } else {
                Log.d(TAG, "connect unityObjectName == null");
            }
        } else if (intent.getAction().equals(ACTION_BLEPICO_DISCONNECTED)) {
            HbStatusCb.BleStateCallback(HbStatusCb.STATE_DISCONNECTED);

            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbControllerConnectState",
                        "0");
            } else {
                Log.d(TAG, "disconnect unityObjectName == null");
            }
        } else if (intent.getAction().equals(ACION_BLE_DEVICE_INFO)) {
            // Missing extras give a null MAC and RSSI 0. Unity receives both joined by a colon: an
            // RSSI of -60 arrives as the MAC text followed by ":-60", and a broadcast with neither
            // extra arrives as "null:0".
            String deviceMac = intent.getStringExtra("DeviceMac");
            int deviceRssi = intent.getIntExtra("DeviceRssi", 0);
            HbStatusCb.DeviceInfoCallback(deviceMac, deviceRssi);

            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbControllerMac", deviceMac + ":" + deviceRssi);
            } else {
                Log.d(TAG, "DeviceMac unityObjectName == null");
            }
        } else if (intent.getAction().equals(ACION_BLE_HBSERVICE_BINDED)) {

            // Bind state has no Java listener; only Unity is told, with "1" for bound and "0" for
            // unbound.
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbServiceBindState",
                        "1");
            } else {
                Log.d(TAG, "bindHB unityObjectName == null");
            }
        } else if (intent.getAction().equals(ACION_BLE_HBSERVICE_UNBINDED)) {

            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbServiceBindState",
                        "0");
            } else {
                Log.d(TAG, "unbindHB unityObjectName == null");
            }
        } else if (intent.getAction().equals(ACION_BLE_OTA_UPGRADE_PROGRES)) {
            // A missing progress extra reports 0. Unity gets the number as text, so 45 becomes
            // "45".
            int progress = intent.getIntExtra("progress", 0);
            BleOTAInterface.setOTAProgress(progress);

            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setupdateProgress", progress + "");
            }
        } else if (intent.getAction().equals(ACION_BLE_OTA_SUCCESS)) {
            // Success reaches the OTA listener as progress 100 rather than through a separate
            // success call.
            BleOTAInterface.setOTAProgress(100);

            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setupdateSuccess", "");
            }
        } else if (intent.getAction().equals(ACION_BLE_OTA_FAILED)) {
            // A missing erroCode extra gives 0, the same value as ERRO_OTA_DEFAULT. Unity is told
            // only that the update failed, not which code.
            int erroCode = intent.getIntExtra("erroCode", 0);
            BleOTAInterface.setOTAErroCode(erroCode);

            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setupdateFailed", "");
            }
        } else if (intent.getAction().equals(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE)) {
            // The target object name comes from the intent, not from unityObjectName, and a
            // missing state extra gives -1.
            String objName = intent.getStringExtra("UnityObjName");
            int autoConnectState = intent.getIntExtra("AutoConnectState", -1);
            Log.d(TAG, "Notify the autoConnectState to Unity : " + autoConnectState);
            notifyUnityConnectState(objName, autoConnectState);


        } else if (intent.getAction().equals(ACTION_BLE_TIMEOUT)) {
            // The timeout code differs by listener: Java gets STATE_CONNECTE_TIMEOUT, which is 3,
            // while Unity gets "2".
            HbStatusCb.BleStateCallback(HbStatusCb.STATE_CONNECTE_TIMEOUT);
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbControllerConnectState", "2");
            }

        } else if (intent.getAction().equals(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED)) {
            // The service-created event is passed on only when platformTypeMode equals
            // HbClientActivity.HB_NOTRUN_NOTPHONE; in any other mode it is ignored.
            if (HbClientActivity.platformTypeMode == HbClientActivity.HB_NOTRUN_NOTPHONE) {
                HbStatusCb.ServiceStateCallback(HbStatusCb.STATE_CONNECTED);
                if (unityObjectName != null && !unityObjectName.equals("")) {
                    UnityPlayer.UnitySendMessage(unityObjectName, "callbackControllerServiceState", "1");
                }
            }

        } else if (intent.getAction().equals(ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT)) {
            Log.d(TAG, "android.intent.pvrcon.disconnect");
            // This action only triggers the disconnect call; no listener or Unity message is sent
            // for it.
            HbClientActivity.disconnectHbController();

        }
    }

    /**
     * This method is used to send Unity the current auto-connection state.
     *
     * @param objName
     * @param autoConnectState
     */
    public void notifyUnityConnectState(String objName, int autoConnectState) {
        // A null or empty objName only logs a warning. The literal mPrivateUnityObjectName routes
        // the state to the Java auto-connect listener. Any other name is sent the state as text,
        // but only while the receiver's own unityObjectName is also set.
        if (objName != null && !objName.equals("")) {
            if (objName.equals("mPrivateUnityObjectName")) { // Private invoke: Inform the BLE AUTO
                // CONNECT RESULT.
                HbStatusCb.BleAutoConnectStateCallback(autoConnectState);
            } else { // Public invoke: Forward the auto state to Unity
                if (unityObjectName != null && !unityObjectName.equals("")) {
                    Log.w(TAG, "AutoConnectState = " + autoConnectState);
                    UnityPlayer.UnitySendMessage(objName, "setHbAutoConnectState",
                            Integer.toString(autoConnectState));
                }
            }
        } else {
            Log.w(TAG, "Invalid Unity object name.");
        }
    }

    /**
     * Registers OnBootReceiver on the application context, so the registration is not tied to one
     * activity, and does so at most once until stopOnBootReceiver runs. Besides the controller
     * connect, disconnect and device-info actions, it also receives Bluetooth adapter state
     * changes.
     */
    public static void startOnBootReceiver(Context context) {
        if (!hasOnBootReceiver) {
            Log.d(TAG, "startOnBootReceiver " + context.getApplicationContext());

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACION_BLE_DEVICE_INFO);
            filter.addAction(ACTION_BLEPICO_CONNECTED);
            filter.addAction(ACTION_BLEPICO_DISCONNECTED);

            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            filter.addAction(ACION_BLE_DEVICE_INFO);

            context.getApplicationContext().registerReceiver(onBootReceiver, filter);
            hasOnBootReceiver = true;
        }
    }

    public static void stopOnBootReceiver(Activity activity) {

        if (hasOnBootReceiver) {
            Log.d(TAG, "stopOnBootReceiver " + activity.getApplicationContext());
            // Device scanning is turned off before the boot receiver is removed. Unregistering
            // goes through the application context, matching the context used in
            // startOnBootReceiver.
            HbClientActivity.scanHbDevice(false);
            activity.getApplicationContext().unregisterReceiver(onBootReceiver);
            hasOnBootReceiver = false;
        }
    }
}
