/*
 * Wraps a remote controller service behind static methods, so all callers share one binding state.
 * bindHbService or startPico2Service stores a context and binds through the single
 * hbServiceConnection. On connect, that connection stores the proxy, sends a broadcast, notifies
 * the registered callback and may ask a separate auto-connect service to scan. Most query methods
 * check both msHbService and msIsBinded, make one Binder call, and return a fixed default when
 * unbound or when the call throws RemoteException. getHBKeyEventUnityExt turns raw key snapshots
 * into press, release and long-press flags plus a swipe code, keeping state between calls, so it
 * gives meaningful edges only when polled repeatedly.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.hummingbirdsvc.Utils;
import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Activity part only records the application context in onCreate; every other lifecycle
 * override just calls super, and all controller access goes through the static members below.
 */
public class HbClientActivity extends Activity {
    public static final String TAG = "HbClientActivity";
    public static final String ACION_BLE_HBSERVICE_BINDED = "com.quasavex.wing.ble.broadcast.hbservice.binded";
    public static final String ACION_BLE_HBSERVICE_UNBINDED = "com.quasavex.wing.ble.broadcast.hbservice.unbinded";
    /**
     * Set only in onCreate from getApplicationContext, so it is null until an instance of this
     * activity has been created.
     */
    public static Context msAppContext;
    /**
     * Set by startPico2Service and bindHbService; used for the bind broadcasts, for starting the
     * auto-connect service and by startLauncher, so it stays null until one of those bind calls
     * has run.
     */
    public static Context mContext;
    /**
     * Binder proxy created in onServiceConnected and cleared in onServiceDisconnected;
     * unbindHbService clears only msIsBinded, which is why the guarded methods test both fields.
     */
    public static HummingBirdAIDLService msHbService;
    public static final String AUTO_CONNECT_SERVICE_CLASS_NAME = "com.quasavex.hummingbirdsvc.AutoConnectService";
    public static final String HB_SERVICE_PACKAGE_NAME = "com.quasavex.hummingbirdsvc";
    public static final String HB_SERVICE_CLASS_NAME = "com.quasavex.picovrlib.hummingbird.HummingBirdControllerService";
    public static final String EXTRA_FROM_HOME_KEY = "android.intent.extra.FROM_HOME_KEY";
    /**
     * True from onServiceConnected until onServiceDisconnected or unbindHbService; bindHbService
     * reads it to avoid binding twice.
     */
    private static boolean msIsBinded;
    /**
     * bindHbService sets this to false so that its connect skips setPlatformAbility, and
     * onServiceConnected then puts it back to true; startPico2Service leaves it unchanged, so its
     * connect pushes the UnityClient settings.
     */
    private static boolean isBindByUnityClient = true;
    // Service state
    public static final int HB_NOTRUN_NOTPHONE = 0;
    // Hummingbird service main activity was not started, need try to start it
    public static final int HB_NOTRUN_TRY_START_ON_PHONE = 1;
    // Hummingbird service has not been installed on Pico phone
    public static final int HB_NOT_INSTALLED_ON_PHONE = 2;
    /**
     * Stays -1 until setPlatformType runs; only the value HB_NOTRUN_NOTPHONE (0) enables the
     * bind-time auto-connect and the activity-launch path in isHbServiceExisted.
     */
    public static int platformTypeMode = -1;
    private static AudioManager msAudioManager;
    /**
     * Holds a single listener: registerBindCallback replaces it, and null removes it. Besides
     * being notified, a non-null value also lets auto-connect run when no Unity object name is
     * set.
     */
    private static BindCallback bindCallback;
    /**
     * One connection instance serves both bind paths, and unbindHbService must pass this same
     * object to unbindService.
     */
    private static ServiceConnection hbServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "ServiceConnection Disconnected ");
            // Clearing both fields makes every guarded method fall back to its default value until
            // the next connect.
            msHbService = null;
            msIsBinded = false;
            // Other components learn of the loss via this broadcast with bindState "0"; it is
            // skipped while mContext is null.
            Intent bind = new Intent(ACION_BLE_HBSERVICE_UNBINDED);
            bind.putExtra("bindState", "0");
            if (mContext != null) {
                mContext.sendBroadcast(bind);
            }

            if (bindCallback != null) {
                bindCallback.unbindSuccess();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Jar Version 2.7.7.37");
            Log.i(TAG, "ServiceConnection Connected ");
            // Wraps the raw binder in the generated proxy; every later call through msHbService is
            // a cross-process call that can throw RemoteException.
            msHbService = HummingBirdAIDLService.Stub.asInterface(service);
            msIsBinded = true;

            if(isBindByUnityClient)
            {
                try {
                    // A failure here is only logged, so the broadcast, callback and auto-connect
                    // steps below still run.
                    msHbService.setPlatformAbility(UnityClient.myconfigfile, UnityClient.mysysproc);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }else
            {
                // Consumes the one-time skip requested by bindHbService, so a later connect pushes
                // the platform settings again.
                isBindByUnityClient = true;
            }

            Intent bind = new Intent(ACION_BLE_HBSERVICE_BINDED);
            bind.putExtra("bindState", "1");
            if (mContext != null) {
                mContext.sendBroadcast(bind);
            }

            if (bindCallback != null) {
                bindCallback.bindSuccess();
            }

            // Auto-connect uses the Unity object name when one is set, otherwise the fixed private
            // name, and only when a callback is registered. In both cases it runs only in mode 0
            // while the service reports STATE_DISCONNECTED, with a 5000 ms scan time.
            if (HbClientReceiver.unityObjectName != null && (!HbClientReceiver.unityObjectName.equals(""))) {
                try {
                    if (platformTypeMode == HB_NOTRUN_NOTPHONE) {
                        if (msHbService.getConnectionState() == HummingBirdControllerService.STATE_DISCONNECTED) {// not connected
                            autoConnectHbController(
                                    5000,
                                    HbClientReceiver.unityObjectName);
                        }
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException:" + e.getMessage());
                }
            } else if (bindCallback != null) {
                try {
                    if (platformTypeMode == HB_NOTRUN_NOTPHONE) {
                        if (msHbService.getConnectionState() == HummingBirdControllerService.STATE_DISCONNECTED) {// not connected
                            autoConnectHbController(
                                    5000,
                                    "mPrivateUnityObjectName");
                        }
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException:" + e.getMessage());
                }
            }
        }
    };
    public static final String ACTION_HB_SERVICE = "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService";
    public static final String ACTION_AUTO_CONNECT_SERVICE = "com.quasavex.hummingbirdsvc.AutoConnectService";

    /**
     * Set Boot Reconnect Enbale
    */
    public static void setBootReconnect() {
        // Same guard as the other pass-through methods: without a live binding the call is
        // silently skipped.
        if (msHbService != null && msIsBinded) {
            try {
                msHbService.setBootReconnect();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 设置校准标志
     */
    public static void setcalibrationIsEnable(boolean calibrationIsEnable) {
        if (msHbService != null && msIsBinded) {
            try {
                msHbService.setcalibrationIsEnable(calibrationIsEnable);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 手柄服务 Ver
     */
    public static String getHBServiceVersion() {
        // Null comes back when unbound or when the remote call throws.
        String str = null;
        if (msHbService != null && msIsBinded) {
            try {
                str = msHbService.getHBServiceVersion();
                return str;
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
        return str;
    }

    /**
     * 手柄服务 VerCode
     */
    public static int getHBServiceVersionCode() {
        // Zero comes back when unbound or when the remote call throws.
        int versionCode = 0;
        if (msHbService != null && msIsBinded) {
            try {
                versionCode = msHbService.getHBServiceVersionCode();
                return versionCode;
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
        return versionCode;
    }

    /**
     * Get sensor state as a JSON array
     *
     */
    public static String getHBSensorState() {
        // Each float from the service becomes one element of a JSON array string. Null comes back
        // when unbound, on a RemoteException, or on a JSONException, which JSONArray raises for
        // NaN or infinite values.
        float[] list = null;
        if (msHbService != null && msIsBinded) {
            try {
                String str = null;
                list = msHbService.getHBSensorState();
                JSONArray jsons = new JSONArray();
                for (float anItem : list) {
                    jsons.put(anItem);
                }
                str = jsons.toString();
                return str;
            } catch (RemoteException e1) {
                e1.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 读取手柄Pose
     * 四元数 xyzw
     */
    public static float[] getHBSensorPose() {
        // Starts as the identity quaternion (x=0, y=0, z=0, w=1), which is what callers receive
        // when unbound or on a RemoteException.
        float[] pose = new float[]{0, 0, 0, 1};

        float[] list = null;
        if (msHbService != null && msIsBinded) {
            try {
                list = msHbService.getHBSensorState();
                // The service array holds w first and x, y, z at indices 1 to 3, so it is
                // reordered to x, y, z, w; for example, {0.7, 0.1, 0.2, 0.3, …} becomes {0.1, 0.2,
                // 0.3, 0.7}. At least four elements are needed.
                pose[0] = list[1];
                pose[1] = list[2];
                pose[2] = list[3];
                pose[3] = list[0];
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return pose;
    }

    public static int[] getHBKeyEvent() {
        // Eight zeros are returned when unbound or when the remote call throws; otherwise the
        // service's array is returned as is.
        int[] list = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        if (msHbService != null && msIsBinded) {
            try {
                list = msHbService.getHBKeyEvent();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Keeps swipe-tracking state (start and end positions and times, direction flags) between
     * calls, so each poll continues the gesture begun by earlier polls.
     */
    private static Utils.SwipeDataHelper swipeDataHelper = new Utils.SwipeDataHelper(0);
    /**
     * Each poll passes the current touch position. A non-zero position marks a touch: the first
     * one records the start time and position, and every one updates the end position. The first
     * zero position closes the gesture, classifies it and resets the helper.
     */
    private static int getHBSwipeEvent(int x, int y) {
        int swipeType = 0;
        Utils.Position currentPosition = new Utils.Position(x, y, 0);
        swipeDataHelper.currentPosition = currentPosition;
        if (!swipeDataHelper.currentPosition.isZeroValue()) {
            if (!swipeDataHelper.started) {
                swipeDataHelper.startTime = System.currentTimeMillis();
                swipeDataHelper.startPosition = swipeDataHelper.currentPosition;
                swipeDataHelper.started = true;
            }
            swipeDataHelper.endPosition = swipeDataHelper.currentPosition;
        } else {
            swipeDataHelper.endTime = System.currentTimeMillis();
            // Only releases within 270 ms of the first touch are classified; slower gestures
            // return 0.
            if (swipeDataHelper.endTime - swipeDataHelper.startTime <= 270L) {
                //judge direction
                swipeDataHelper.delta = swipeDataHelper.endPosition.sub(swipeDataHelper.startPosition);
                // Direction flags are updated only when both axes moved more than 10. A steepness
                // |dy/dx| of at least 1.732 (about 60 degrees from the x axis) counts as vertical.
                // For example, dx=60, dy=20 gives 0.33, which is horizontal, while dx=15, dy=40
                // gives 2.67, which is vertical. Neither division can be by zero, because |dx|
                // exceeds 10.
                if (Math.abs(swipeDataHelper.delta.x) > 10 && Math.abs(swipeDataHelper.delta.y) > 10) {
                    if (Math.abs((float) swipeDataHelper.delta.y / swipeDataHelper.delta.x) >= 1.732) {
                        swipeDataHelper.isHorizontal = false;
                        swipeDataHelper.isVertical = true;
                    } else {
                        swipeDataHelper.isHorizontal = true;
                        swipeDataHelper.isVertical = false;
                    }
                }

                // Result codes: positive x gives 1, negative x gives 2, positive y gives 4 and
                // negative y gives 3. Continuing the example, dx=60 horizontal yields 1.
                if (swipeDataHelper.delta.x > 0.0F && swipeDataHelper.isHorizontal) {
                    swipeType = 1;
                } else if (swipeDataHelper.delta.x < 0.0F && swipeDataHelper.isHorizontal) {
                    swipeType = 2;
                } else if (swipeDataHelper.delta.y > 0.0F && swipeDataHelper.isVertical) {
                    swipeType = 4;
                } else if (swipeDataHelper.delta.y < 0.0F && swipeDataHelper.isVertical) {
                    swipeType = 3;
                }
            }
            // Reset runs after every release, classified or not, so the next touch starts a fresh
            // gesture.
            swipeDataHelper.reset();
        }
        return swipeType;
    }

    /**
     * Nine slots: raw indices 0 to 6, the trigger value in slot 7 and the last raw entry (touch
     * state) in slot 8. Holds the previous call's values for edge detection.
     */
    static int[] lastKeyState = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Per-slot time of the last key-down edge; 0 means no press is pending, either because none
     * happened or because it was already consumed.
     */
    static long[] keyDownTime = new long[lastKeyState.length];

    /**
     * For each of the nine slots it emits four ints: current value, down edge (0 to 1), up edge (1
     * to 0) and long press. These are flattened into 36 values plus a final swipe code, 37 in all.
     * Slots 0, 1 and 8 report only the raw value. Edges compare against exactly 0 and 1, so other
     * values produce no edges.
     */
    public static int[] getHBKeyEventUnityExt() {
        int[] keyEvents = getHBKeyEvent();
        int[] extendArray = new int[lastKeyState.length];

        for (int i = 0; i < keyEvents.length; ++i) {
            extendArray[i] = keyEvents[i];
        }
        //add the last data of array to indicate touch event state
        extendArray[lastKeyState.length - 1] = keyEvents[keyEvents.length - 1];
        //add the TriggerKeyEvent result to the last-1 of array
        extendArray[lastKeyState.length - 2] = getTriggerKeyEvent();

        int[][] keyEventState = new int[extendArray.length][4];
        //按下  长按  弹起
        for (int i = 0; i < extendArray.length; i++) {
            keyEventState[i][0] = extendArray[i];
            if (i != 0 && i != 1 && i!= 8) {
                //key down
                keyEventState[i][1] = ((lastKeyState[i] == 0) && (extendArray[i] == 1)) ? 1 : 0;

                //key up
                keyEventState[i][2] = ((lastKeyState[i] == 1) && (extendArray[i] == 0)) ? 1 : 0;
                if (keyEventState[i][1] == 1) {
                    keyDownTime[i] = System.currentTimeMillis();
                }

                long curTime = System.currentTimeMillis();
                //key down & key up
                if (keyEventState[i][2] == 1)  //up
                {
                    // A release within 500 ms of the press is a short click and keeps its up flag.
                    // If the timer was already cleared by a long press, the up flag is dropped.
                    // Example: down polled at t=0 and still held at t=600 gives a long press; a
                    // release at t=700 then reports no up. A release at t=300 instead reports up
                    // and no long press.
                    if ((keyDownTime[i] != 0) && (curTime - keyDownTime[i] < 500)) {
                        //key down & key up
                        keyDownTime[i] = 0;
                    } else if (keyDownTime[i] == 0) {
                        //invalid event just remove
                        keyEventState[i][2] = 0;
                        keyDownTime[i] = 0;
                    }
                }

                //longpress event
                if ((keyDownTime[i] != 0) && (curTime - keyDownTime[i] >= 500)) {
                    keyEventState[i][3] = 1;
                    keyDownTime[i] = 0;
                }
            }
        }

        // Saved only after all edges are computed, so the next call compares against this poll's
        // values.
        System.arraycopy(extendArray, 0, lastKeyState, 0, extendArray.length);

        // Raw indices 0 and 1 are treated as touch x and y for swipe detection.
        int swipeType = getHBSwipeEvent(keyEvents[0],keyEvents[1]);
        int[] finalResult = new int[lastKeyState.length * 4 + 1];
        //将二维数组转成一维数组
        for (int i = 0; i < lastKeyState.length; i++) {
            for (int j = 0; j < 4; j++) {
                // Slot i occupies indices i*4 to i*4+3; for example, slot 7 (trigger) uses 28 to
                // 31, and index 36 holds the swipe code.
                finalResult[i * 4 + j] = keyEventState[i][j];
            }
        }
        finalResult[finalResult.length -1] = swipeType;
        return finalResult;
    }

    /**
     * 读取Trigger值
     */
    public static int getTriggerKeyEvent() {
        // Zero comes back when unbound or when the remote call throws.
        int m = 0;
        if (msHbService != null && msIsBinded) {
            try {
                m = msHbService.getTriggerKeyEvent();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
        return m;
    }

    /**
     * 读取手柄 Temperature Value
     */
    public static int getTemperature() {
        int m = 0;
        if (msHbService != null && msIsBinded) {
            try {
                m = msHbService.getTemperature();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
        return m;
    }

    /**
     * 是否使能成功
     */
    public static boolean isEnbleTrigger() {
        // Falls back to ControllerClient when this binding is absent and ControllerClient is
        // bound; false comes back if neither is available.
        boolean state = false;
        if (msHbService != null && msIsBinded) {
            try {
                state = msHbService.isEnbleTrigger();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else if (ControllerClient.msCVService != null && ControllerClient.msIsBinded) {
            state = ControllerClient.isEnbleTrigger();
        }
        return state;
    }

    /**
     * Returns the service's type with 2 remapped to 3 when bound. Otherwise, when ControllerClient
     * is bound, it returns 2 if controller 0 or controller 1 reports state 1; for example, left=0
     * and right=1 gives 2. With neither binding it returns 0.
     */
    public static int getDeviceType() {
        int type = 0;
        if (msHbService != null && msIsBinded) {
            try {
                type = msHbService.getDeviceType();
                if (type == 2) {
                    type = 3;
                }
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else if (ControllerClient.msCVService != null
                && ControllerClient.msIsBinded) {
            int leftstate = ControllerClient.getControllerConnectionState(0);
            int rightstate = ControllerClient.getControllerConnectionState(1);
            if (leftstate == 1 || rightstate == 1) {
                type = 2;
            }
        }

        return type;
    }

    /**
     * For Java callers with no Unity object, so the fixed private name is sent instead.
     */
    public static void autoConnectHbControllerForJava(int timeoutInMillis) {
        autoConnectHbController(timeoutInMillis, "mPrivateUnityObjectName");
    }

    /**
     * Does nothing when mContext is unset, as before any bind call. It also does nothing when the
     * auto-connect service is not currently running (for another package from Android 8: not
     * installed).
     */
    public static void autoConnectHbController(int timeoutInMillis, String unityObjectName) {
        Log.d(TAG, "Auto connect Hb controller begin");
        if (mContext != null){
            Log.d(TAG, "mContext is not null.");
            // The action-based intent is restricted to the service package; the extras carry the
            // auto-connect flag, the scan time in milliseconds and the object name for result
            // messages.
            Intent autoConnect = new Intent(ACTION_AUTO_CONNECT_SERVICE);
            autoConnect.setPackage(HB_SERVICE_PACKAGE_NAME);
            autoConnect.putExtra("AutoConnect", true);
            autoConnect.putExtra("ScanTimeMs", timeoutInMillis);
            autoConnect.putExtra("UnityObjName", unityObjectName);
            if(isAutoConnectServiceExisted(mContext)){
                Log.d(TAG, "AutoConnectService exists, invoke onStartCommand");
                mContext.startService(autoConnect);
            }
        }
    }

    /**
     * Scan for Hummingbird devices.
     *
     */
    public static void scanHbDevice(boolean isEnable) {
        // Logs and does nothing when unbound; a RemoteException is only printed.
        if (msHbService != null && msIsBinded) {
            try {
                Log.i(TAG, "Scanning Hummingbird devices.");
                msHbService.scanBleDevice(isEnable);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not scan cause HbService not binded.");
        }
    }

    /*
     * Connect Hummingbird device by device address.
     */
    public static void connectHbController(String strDeviceMac) {
        if (msHbService != null && msIsBinded) {
            try {
                Log.i(TAG, "Connecting Hummingbird Controller.");
                msHbService.connectHummingBird(strDeviceMac);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not connect cause HbService not binded.");
        }
    }

    /*
     * Disconnect Hummingbird device.
     */
    public static void disconnectHbController() {
        if (msHbService != null && msIsBinded) {
            try {
                Log.i(TAG, "Disconnecting Hummingbird Controller.");
                msHbService.disconnectHummingBird();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not disconnect cause HbService not binded.");
        }
    }

    /**
     * Only one callback is kept: a new registration replaces the previous one, and passing null
     * disables both the notifications and the callback-driven auto-connect.
     */
    public static void registerBindCallback(BindCallback cb) {
        bindCallback = cb;
        Log.i(TAG, "register bind callback");
    }

    /*
     * Init Pico 2 Controller.
     */
    public static void startPico2Service(Context context) {
        // Binds the in-process service class explicitly and does not check msIsBinded first;
        // isBindByUnityClient is left as is, so setPlatformAbility runs on connect unless
        // bindHbService cleared it.
        mContext = context;
        Intent service = new Intent(context, HummingBirdControllerService.class);
        context.bindService(service, hbServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void bindHbService(Context context) {
        // The guard avoids a second bind while connected. The flag is cleared before binding so
        // that the resulting connect skips setPlatformAbility.
        if (!msIsBinded) {
            isBindByUnityClient = false;
            mContext = context;
            Intent service = new Intent(ACTION_HB_SERVICE);
            service.setPackage(HB_SERVICE_PACKAGE_NAME);
            context.bindService(service, hbServiceConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "Bind HummingBirdAIDLService.");
        }
        else {
            Log.d(TAG, "HummingBirdAIDLService already bind");
        }
    }

    public static void unbindHbService(Context context) {
        if (msIsBinded) {
            // An explicit unbindService does not invoke onServiceDisconnected, so no unbind
            // broadcast or unbindSuccess callback follows. The flag is cleared here instead, while
            // msHbService keeps its old proxy.
            context.unbindService(hbServiceConnection);
            msIsBinded = false;
            Log.d(TAG, "Unbind HummingBirdAIDLService.");
        }
        else {
            Log.d(TAG, "HummingBirdAIDLService already unbinded.");
        }
    }

    /**
     * Reset Value
     */
    public static void resetHbSensorState() {
        // Logs and does nothing when unbound; a RemoteException is only printed.
        if (msHbService != null && msIsBinded) {
            try {
                msHbService.resetHBSensor();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not reset cause HbService not binded.");
        }
    }

    /**
     * A zero 3-vector is returned when unbound or when the remote call throws.
     */
    public static float[] getHbAngularVelocity() {
        if (msHbService != null && msIsBinded) {
            try {
                return msHbService.getAngularVelocity();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get gyro cause HbService not binded.");
        }
        return new float[]{0.0f, 0.0f, 0.0f};
    }

    /**
     * A zero 3-vector is returned when unbound or when the remote call throws.
     */
    public static float[] getHbAcceleration() {
        if (msHbService != null && msIsBinded) {
            try {
                return msHbService.getAcceleration();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get acc cause HbService not binded.");
        }
        return new float[]{0.0f, 0.0f, 0.0f};
    }

    public static int getHbConnectionState() {
        if (msHbService != null && msIsBinded) {
            int state = -1;
            try {
                state = msHbService.getConnectionState();
            } catch (RemoteException e1) {
                e1.printStackTrace();
                return -1;
            }
            // STATE_CONNECTING is reported as 0 and STATE_CONNECTED as 1, while any other raw
            // state passes through unchanged; -1 means unbound or a failed call.
            if (state == HummingBirdControllerService.STATE_CONNECTING) {
                state = 0;
            } else if (state == HummingBirdControllerService.STATE_CONNECTED) {
                state = 1;
            }
            return state;
        } else {
            Log.d(TAG, "Can not get connectstate cause HbService not binded.");
            return -1;
        }
    }

    /**
     * -1 is returned when unbound or when the remote call throws.
     */
    public static int getHbHandednessInSP() {
        Log.d(TAG, "getHbHandednessInSP");
        if (msHbService != null && msIsBinded) {
            try {
                int hand = msHbService.getHbHandednessBySharedPref();
                Log.d(TAG, "getHbHandednessInSP hand=" + hand);
                return hand;
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get getHbHandednessInSP.");
        }
        Log.d(TAG, "Can not get getHbHandednessInSP,return -1");
        return -1;
    }

    public static void setHbHandednessInSP(int hand) {
        Log.d(TAG, "setHbHandednessInSP hand=" + hand);
        if (msHbService != null && msIsBinded) {
            try {
                msHbService.setHbHandednessInSharedPref(hand);
                Log.d(TAG, "setHbHandednessInSP successfully");
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setHbHandednessInSP.");
        }
    }

    /**
     * "N/A" is returned when unbound or when the remote call throws.
     */
    public static String getConnectedDeviceMac() {
        if (msHbService != null && msIsBinded) {
            try {
                return msHbService.getConnectDeviceMac();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get devicemac cause HbService not binded.");
        }
        return "N/A";
    }

    public static void turnUpVolume(Context context) {
        // The AudioManager is fetched lazily from the first context passed in and cached in a
        // static; later contexts are not used for it.
        if (msAudioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            msAudioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
        }
        if (msAudioManager != null) {
            Log.d(TAG, " Volume Up ");
            // Raises the music stream by one step, and FLAG_SHOW_UI shows the system volume panel.
            msAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }

    }

    public static void turnDownVolume(Context context) {
        // Shares the cached AudioManager with turnUpVolume, so whichever runs first initialises
        // it.
        if (msAudioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            msAudioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
        }
        if (msAudioManager != null) {
            Log.d(TAG, " Volume Down ");
            // Lowers the music stream by one step, with the system volume panel shown.
            msAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }

    }

    /**
     * Forwards the path and the force flag unchanged; when unbound it only logs.
     */
    public static void setBinPath(String binPath, boolean forceMcuUpgrade) {
        if (msHbService != null && msIsBinded) {
            try {
                msHbService.setBinPath(binPath, forceMcuUpgrade);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, " setBinPath HbService not binded.");
        }

    }

    /**
     * False comes back when unbound or when the remote call throws; otherwise the service's own
     * result is returned.
     */
    public static boolean startUpgrade() {
        if (msHbService != null && msIsBinded) {
            try {
                return msHbService.startUpgrade();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, " startUpgrade HbService not binded.");
        }
        return false;
    }

    /**
     * Null comes back when unbound or when the remote call throws.
     */
    public static String getBLEImageType() {
        String type = null;
        if (msHbService != null && msIsBinded) {
            try {
                type = msHbService.getBLEImageType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, " getBLEImageType HbService not binded.");
        }
        return type;
    }

    /**
     * 0 is returned when unbound or when the remote call throws.
     */
    public static long getBLEVersion() {
        if (msHbService != null && msIsBinded) {
            try {
                return msHbService.getBLEVersion();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, "getBLEVersion  HbService not binded.");
        }
        return 0l;
    }

    /**
     * Null comes back when unbound or when the remote call throws.
     */
    public static String getHummingBird2SN() {
        String data = null;
        if (msHbService != null && msIsBinded) {
            try {
                data = msHbService.getHummingBird2SN();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, "getHummingBird2SN  HbService not binded.");
        }
        return data;
    }

    /**
     * The fallback "0.0,0.0" is returned when unbound or when the remote call throws.
     */
    public static String getControllerVersion() {
        if (msHbService != null && msIsBinded) {
            try {
                return msHbService.getControllerVersion();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, "getBLEVersion  HbService not binded.");
        }
        return "0.0,0.0";
    }

    /**
     * The fallback "no" is returned when unbound or when the remote call throws.
     */
    public static String getFileImageType() {
        if (msHbService != null && msIsBinded) {
            try {
                return msHbService.getFileImageType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, " getFileImageType HbService not binded.");
        }
        return "no";
    }

    /**
     * 0 is returned when unbound or when the remote call throws.
     */
    public static long getFileVersion() {
        if (msHbService != null && msIsBinded) {
            try {
                return msHbService.getFileVersion();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, "getFileVersion  HbService not binded.");
        }
        return 0l;
    }

    public static void setPlatformType(int hbMode) {
        Log.d(TAG, "platformTypeMode = " + hbMode);
        // The mode is stored locally even when unbound, so bind-time auto-connect and
        // isHbServiceExisted still see it; the service itself receives it only if already bound,
        // because onServiceConnected does not resend it.
        platformTypeMode = hbMode;
        if (msHbService != null && msIsBinded) {
            try {
                msHbService.setPlatformType(platformTypeMode);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, "setPlatformType failed cause HbService not binded.");
        }
    }

    /**
     * start service when it is installed.
     */
    public static boolean startControllerService(Context context) {
        try {
            boolean isInstalled = isControllerServiceInstalled(context);
            Log.d(TAG, "start service when it is installed. isControllerServiceInstalled = " + isInstalled);
            if (isInstalled) {
                // Opens the service package's translucent activity by explicit class name.
                // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
                Intent intent = new Intent();
                intent.setClassName(HB_SERVICE_PACKAGE_NAME, "com.quasavex.hummingbirdsvc.TranslucentActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e.getMessage());
            return false;
        }
    }

    /**
     * Judge whether hb service is exist or not when it need use hb service.
     */
    public static boolean isHbServiceExisted(Context context) {
        // The return value reflects only whether the service was running (for another package from
        // Android 8: installed) at this call; the side effects below do not change it. In mode
        // HB_NOTRUN_NOTPHONE it tries to open the service's activity, and reports
        // HB_NOT_INSTALLED_ON_PHONE only if the package is missing or the launch throws. In any
        // other mode it reports HB_NOTRUN_NOTPHONE.
        boolean isExisted = isServiceExisted(context, HB_SERVICE_CLASS_NAME, HB_SERVICE_PACKAGE_NAME);
        if (!isExisted) {
            if (platformTypeMode == HB_NOTRUN_NOTPHONE) {
                if (!startControllerService(context)) {
                    // The not-installed state is reported twice: through HbStatusCb and, when a
                    // Unity object name is set, as a Unity message.
                    HbStatusCb.ServiceStateCallback(HB_NOT_INSTALLED_ON_PHONE);
                    if (HbClientReceiver.unityObjectName != null && (!HbClientReceiver.unityObjectName.equals(""))) {
                        UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "callbackControllerServiceState",
                                String.valueOf(HB_NOT_INSTALLED_ON_PHONE));
                    }
                }
            } else {
                HbStatusCb.ServiceStateCallback(HB_NOTRUN_NOTPHONE);
                if (HbClientReceiver.unityObjectName != null && (!HbClientReceiver.unityObjectName.equals(""))) {
                    UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "callbackControllerServiceState",
                            String.valueOf(HB_NOTRUN_NOTPHONE));
                }
            }
        }

        return isExisted;
    }


    public static boolean isControllerServiceInstalled(Context context){
        PackageManager packageManager = context.getPackageManager();
        try {
            // Presence is judged only by whether the package manager knows the package;
            // NameNotFoundException maps to false.
            packageManager.getPackageInfo(HB_SERVICE_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAutoConnectServiceExisted(Context context){
        Log.d(TAG, "isAutoConnectServiceExisted");
        // The action constant is passed as the class name; its text is identical to
        // AUTO_CONNECT_SERVICE_CLASS_NAME.
        return isServiceExisted(context, ACTION_AUTO_CONNECT_SERVICE, HB_SERVICE_PACKAGE_NAME);
    }
    // Judge whether service that class name is serviceName and PackageName is packageName is exist or not.
    public static boolean isServiceExisted(Context context, String serviceName, String packageName) {
        boolean isExisted = false;
        // From Android 8 the running list holds only the caller's own services, so another
        // package's service counts as existing when it is installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageName.equals(context.getPackageName())) {
            // Checks whether the component resolves, not whether it is running; a null result
            // means it is not installed.
            return context.getPackageManager().resolveService(new Intent().setClassName(packageName, serviceName), 0) != null;
        }
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the scan is not cut short by a
        // limit.
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = myManager.getRunningServices(Integer.MAX_VALUE);
        if (runningServiceInfos.size() <= 0) {
            return isExisted;
        }
        for (int i = 0; i < runningServiceInfos.size(); i++) {
            ComponentName componentName = runningServiceInfos.get(i).service;
            // Both the class and the package must match; the first match ends the scan.
            if (componentName.getClassName().equals(serviceName) && componentName.getPackageName().equals(packageName)) {
                Log.d(TAG, "HB Service Class Name=" + componentName.getClassName());
                Log.d(TAG, "HB Service Package Name=" + componentName.getPackageName());
                isExisted = true;
                break;
            }
        }
        return isExisted;
    }

    public static void startLauncher() {
        // Builds a home-category intent, which opens the default launcher.
        Intent home = new Intent(Intent.ACTION_MAIN, null);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        home.putExtra(EXTRA_FROM_HOME_KEY, true);
        // Depends on mContext having been set by a bind call; FLAG_ACTIVITY_NEW_TASK allows
        // starting from a non-Activity context.
        mContext.startActivity(home);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context lives longer than this activity, so keeping it in a static field
        // does not hold the activity itself.
        msAppContext = getApplicationContext();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
