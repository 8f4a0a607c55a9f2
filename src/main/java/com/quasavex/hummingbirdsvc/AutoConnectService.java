/*
 * Runs a background service that binds to the HummingBird controller service, connects a
 * controller chosen after a timed BLE scan, and disconnects it or stops scanning while the screen
 * stays off. Each start command carries one extra that selects the action: binding on first start
 * or sticky restart, adding a scan result to scannedDevices, starting or stopping a scan, or
 * running one of the two auto-connect routines. Scan results reach the auto-connect routines only
 * through the AddDevice command, which fills the shared scannedDevices list while a worker thread
 * sleeps through the scan window. A screen-off broadcast schedules a delayed GO_TO_SLEEP message,
 * and screen-on cancels it and rescans if sleep had disconnected or stopped a scan. Each method
 * that makes remote calls first checks hbService, which is set when the binding connects and
 * cleared when it drops.
 */
package com.quasavex.hummingbirdsvc;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * AutoConnectService, is responsible for these two basic functions:
 * 1. auto connect the Hb controller.
 * 2. handle screen on / off event;
 */
@SuppressLint("NewApi")
public class AutoConnectService extends Service {
    public static final String TAG = "AutoConnectService";

    // scan state
    public static final int STATE_SCAN_STOPED = 0;
    public static final int STATE_SCANING = 1;

    // connection state
    public static final int STATE_DISCONNECTED = 0;
    /**
     * Shares the value 1 with STATE_SCANING; gotoSleep() counts a connecting controller as
     * connected.
     */
    public static final int STATE_CONNECTING = STATE_SCANING;
    public static final int STATE_CONNECTED = 2;

    /**
     * Result codes sent as the AutoConnectState extra by the timed auto-connect routine; they are
     * separate from the STATE_ constants above, which are compared with the remote service's own
     * states.
     */
    private static int stateNoDeviceScanned = 0;
    private static int stateSingleDeviceConnected = 1;
    private static int stateMultipleDevicesScanned = 2;
    private static int stateLastDeviceConnected = 3;
    private static int stateFactoryDefaultConnected = 4;
    private static int stateUnknown = -1;
    /**
     * Static, so it keeps the last result across calls; a broadcast that finds no new result
     * resends whatever value an earlier run left here.
     */
    private static int lastAutoConnectState = stateUnknown;

    /**
     * Both auto-connect paths that start from the BluetoothEnabled command or from the binding
     * callback run only when this is true.
     */
    private static boolean autoConnectOnBoot = false;

    // Set when going to sleep disconnected or stopped scanning, so wake up reconnects.
    private static boolean reconnectOnWake = false;

    /**
     * Same strings as Intent.ACTION_SCREEN_ON and ACTION_SCREEN_OFF; screenReceiver compares
     * incoming actions against these.
     */
    static final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
    static final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";

    /**
     * Package used with ACTION_HB_SERVICE to bind the external service when HbClientActivity
     * reports it installed.
     */
    public static final String HB_SERVICE_PACKAGE_NAME = "com.quasavex.hummingbirdsvc";
    public static final String HB_SERVICE_CLASS_NAME =
            "com.quasavex.picovrlib.hummingbird.HummingBirdControllerService";

    // Hb AIDL Service
    public static final String ACTION_HB_SERVICE =
            "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService";

    /**
     * Launcher activity opened by startBluetoothScanList with the scan_ble_list action extra.
     */
    public static final String BT_SCAN_LIST_APP_PACKAGE_NAME = "com.quasavex.recenter";
    public static final String BT_SCAN_LIST_APP_CLASS_NAME = "com.quasavex.recenter.UnityActivity";

    /**
     * Action of the broadcast that carries the target object name and the auto-connect result
     * code.
     */
    public static final String ACTION_HB_NOTIFY_AUTO_CONNECT_STATE =
            "com.quasavex.hummingbird.notifyAutoConnectState";

    /**
     * Compared with the pvr.factorytest.running system property; only the exact value "1" blocks
     * turning Bluetooth on.
     */
    public static final String FACTORY_TEST_RUNNING = "1";
    public static final String FACTORY_TEST_NOT_RUNNING = "0";

    /**
     * Remote interface; non-null only between onServiceConnected and onServiceDisconnected.
     */
    private HummingBirdAIDLService hbService;

    // Scanned device list
    public List<HbDeviceInfo> scannedDevices = new ArrayList<HbDeviceInfo>();
    /**
     * Scan window used only by the no-argument autoConnectHbController; the timed variant takes
     * its window from the caller.
     */
    private int scanTimeoutMs = 15000; // Scan timeout, 15s
    private String lastConnectedMac = "NA:NA:NA:NA:NA:NA";
    private String factoryDefaultMac = "NA:NA:NA:NA:NA:NA";

    /**
     * Used only by the timed auto-connect: devices weaker than this are dropped before choosing,
     * so -60 is removed and -45 kept.
     */
    private int minValidRssi = -50;
    /**
     * A lone scanned device is connected only with RSSI above this and below zero, e.g. -60 passes
     * and -70 does not.
     */
    private int singleDeviceMinRssi = -65;

    /**
     * Field initializer runs during construction, so this is the service itself and is used for
     * binding and unbinding.
     */
    private Context context = this;

    /**
     * Only message code MyHandler acts on; screen-off posts it delayed and screen-on removes it.
     */
    public static final int GO_TO_SLEEP = 0;
    private Handler handler = null;

    /**
     * Notification channel id for the short foreground period in onStartCommand.
     */
    private static final String CHANNEL_ID_STRING = "40";

    /**
     * Creates the handler and registers for screen broadcasts once per service instance; onDestroy
     * undoes both.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate() executed");

        // The no-argument Handler constructor binds to the looper of the calling thread, here the
        // main thread, so gotoSleep runs there.
        handler = new MyHandler(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // Screen on/off broadcasts are registered at runtime here rather than in a manifest.
        registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * Dispatches on the first matching extra in a fixed order, so an intent carrying several
     * extras runs only the earliest branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() executed");

        // A null intent is treated like AutoStart because START_STICKY restarts deliver a null
        // intent, and the binding must be made again after such a restart.
        Intent hbServiceIntent;

        // First time start command, start service.
        if ((intent != null && (intent.hasExtra("AutoStart"))) || (intent == null)) {
            /*
             * When we first connect service, if the bluetooth service is enabled,
             * the service will auto scan and connect to the hummingBird.
             */

            if (intent == null) {
                Log.i(TAG, "Null intent received.");
            }

            // Bind to the external Hb service if installed, otherwise to the internal one.
            if (!HbClientActivity.isHbServiceExisted(context)) {
                Log.i(TAG, "Hb Service not exist, bind to INTERNAL service.");

                // Explicit intent to the bundled service class inside this app.
                hbServiceIntent = new Intent(context, HummingBirdControllerService.class);
            } else {
                Log.i(TAG, "Hb Service exists, bind to EXTERNAL service.");

                // Implicit action needs setPackage so the bind resolves to one known package.
                hbServiceIntent = new Intent(ACTION_HB_SERVICE);
                hbServiceIntent.setPackage(HB_SERVICE_PACKAGE_NAME);
            }

            // BIND_AUTO_CREATE starts the target if needed; hbService becomes usable only after
            // onServiceConnected runs.
            context.bindService(hbServiceIntent, hbServiceConnection, BIND_AUTO_CREATE);
        } else if (intent != null && (intent.hasExtra("AddDevice"))) {
            // One scan result per command; RSSI defaults to 0 when absent, which addToDeviceList
            // then rejects.
            String devName = intent.getStringExtra("DeviceName");
            String devMac = intent.getStringExtra("DeviceMac");
            int devRssi = intent.getIntExtra("DeviceRssi", 0);

            HbDeviceInfo info = new HbDeviceInfo();
            info.setDeviceName(devName);
            info.setDeviceMacAddress(devMac);
            info.setDeviceRssi(devRssi);

            addToDeviceList(info);
        } else if (intent != null && (intent.hasExtra("BluetoothEnabled"))) {
            // The no-argument auto-connect sleeps for the whole scan window, so it is run on a new
            // thread to keep the main thread free.
            if (autoConnectOnBoot) {

                Log.d(TAG, "AutoConnectOnBoot is " + autoConnectOnBoot);
                Log.d(TAG, "Bluetooth Enabled, going to scan and connect.");

                // Start to auto connect the controller.
                new Thread() {
                    @Override
                    public void run() {
                        autoConnectHbController();
                    }
                }.start();
            }
        } else if (intent != null && (intent.hasExtra("StartScan"))) {
            // With StartScan true, a scan starts; with it false and Connect true, the scan is
            // stopped and ConnectedMac is connected; with both false nothing happens.
            boolean startScan = intent.getBooleanExtra("StartScan", false);
            boolean connectAfterScan = intent.getBooleanExtra("Connect", false);
            String mac = intent.getStringExtra("ConnectedMac");

            if (startScan) {
                Log.d(TAG, "Scan Hb Device");
                scanHbDevice(true);
            } else if (connectAfterScan) {
                Log.d(TAG, "Stop scan and try to connect the latest connected HB device.");
                scanHbDevice(false);
                connectHbDevice(mac);
            }

        } else if (intent != null && (intent.hasExtra("AutoConnect"))) {
            // No extra thread is needed here because the timed auto-connect starts its own worker;
            // the window defaults to 5000 ms.
            int scanTimeMs = intent.getIntExtra("ScanTimeMs", 5000);
            String unityObjName = intent.getStringExtra("UnityObjName");

            Log.d(TAG, "Auto connect, time=" + scanTimeMs + "ms, UnityObjName=" + unityObjName);
            autoConnectHbController(scanTimeMs, unityObjName);
        }

        // On API 26 and up, a channel is created and the service goes foreground for about one
        // second after each start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build();
            startForeground(1, notification);

            // Removes the notification a second later; onDestroy drops this runnable if the
            // service ends first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopForeground(true);
                }
            }, 1000);
        }
        // Asks the system to recreate the service after it is killed, which leads to the
        // null-intent branch above.
        return START_STICKY;
    }

    /**
     * Nothing binds to this service; it is driven only by start commands and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    /**
     * Hb Communication service connection interface.
     */
    private ServiceConnection hbServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder in the AIDL proxy; every later remote call goes through this
            // reference.
            hbService = HummingBirdAIDLService.Stub.asInterface(service);

            // Read on the main thread before the worker starts; null means the property was empty
            // or could not be read.
            final String runningFlag = getFactoryTestStatus();
            if (runningFlag != null) {
                Log.d(TAG, "pvr.factorytest.running = " + runningFlag);
            } else {
                Log.d(TAG, "pvr.factorytest.running is null.");
            }

            // Adapter checks and the possible auto-connect run off the main thread because
            // autoConnectHbController blocks for the scan window.
            new Thread() {
                @Override
                public void run() {

                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null) {
                        Log.d(TAG, "Bluetooth is not supported.");
                        return;
                    }

                    // When the adapter is off, this only tries to enable it; connecting is left to
                    // the BluetoothEnabled branch of onStartCommand.
                    if (!bluetoothAdapter.isEnabled()) {
                        // getHBSwitchStatus returns null, so the switch check below never stops
                        // the flow.
                        String switchStatus = getHBSwitchStatus();
                        Log.d(TAG, "switchStatus = " + switchStatus);

                        // if switchStatus == 0, don't turn on
                        // controller
                        if (switchStatus != null && FACTORY_TEST_NOT_RUNNING.equalsIgnoreCase(switchStatus)) {
                            return;
                        }

                        // in factory test mode, don't turn on blue tooth
                        if (runningFlag == null || !runningFlag.equals(FACTORY_TEST_RUNNING)) {
                            // Reached when the property is null or anything other than "1"; with
                            // "1" Bluetooth stays off and nothing else happens.
                            Log.d(TAG, "Factory Test NOT Running.");
                            // enable() only starts the switch-on; a true result does not mean the
                            // adapter is on yet.
                            boolean ret = bluetoothAdapter.enable();
                            if (!ret) {
                                Log.d(TAG, "Turn on bluetooth failed.");
                                return;
                            } else {
                                Log.d(TAG, "BluetoothAdapter startup begin.");
                            }
                        }
                    } else {
                        // Adapter already on: scan and connect now, if boot auto-connect is set.
                        if (autoConnectOnBoot) {
                            Log.d(TAG, "AutoConnectOnBoot is " + autoConnectOnBoot);
                            autoConnectHbController();
                        }
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the proxy makes later remote calls log and skip instead of using a dead
            // binder.
            hbService = null;
        }
    };

    /**
     * Blocks the calling thread for scanTimeoutMs, then connects the first match in priority
     * order: last connected MAC, factory default MAC, or a lone device with RSSI in (-65, 0).
     * Returns 0 when a connect call was made and -1 when nothing fit or hbService is null. Must
     * not run on the main thread, since AddDevice commands that fill the list arrive there during
     * the sleep.
     */
    public int autoConnectHbController() {
        if (scannedDevices == null) {
            Log.d(TAG, "Device List is null");
            scannedDevices = new ArrayList<HbDeviceInfo>();
        }
        // Results from any earlier scan are discarded so only this window's devices count.
        scannedDevices.clear();

        // Get last connected device.
        SharedPreferences hbServiceData = getSharedPreferences("HbServiceData", MODE_PRIVATE);
        // "NA" is the default when no MAC was stored, so with no saved device no scanned address
        // matches.
        lastConnectedMac = hbServiceData.getString("ConnectedMacAddress", "NA");

        if (hbService != null) {
            // Auto scan devices.
            try {
                // Clears the OnBootReceiver flag before the scan starts.
                OnBootReceiver.connectingToShared = false;
                hbService.scanBleDevice(true);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }

            // Stop scan after timeout
            SystemClock.sleep(scanTimeoutMs);
            // The list now holds whatever AddDevice commands delivered during the window.
            try {
                hbService.scanBleDevice(false);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }

            // Look for the last connected and the factory default device.
            String lastConnectedDevice = null;
            String factoryDefaultDevice = null;
            // The else-if means a device matching the last MAC is never also taken as the factory
            // default; a later match overwrites an earlier one.
            for (int i = 0; i < scannedDevices.size(); i++) {
                Log.d(TAG, "Scanned Device #" + i + ": Name=" + scannedDevices.get(i).getDeviceName() + ",MAC="
                        + scannedDevices.get(i).getDeviceMacAddress() + ",RSSI="
                        + scannedDevices.get(i).getDeviceRssi());

                if (scannedDevices.get(i).getDeviceMacAddress().equals(lastConnectedMac)) {
                    lastConnectedDevice = scannedDevices.get(i).getDeviceMacAddress();
                } else if (scannedDevices.get(i).getDeviceMacAddress().equals(factoryDefaultMac)) {
                    factoryDefaultDevice = scannedDevices.get(i).getDeviceMacAddress();
                }
            }

            // Prefer the last connected device, then the factory default one,
            // then a single device with a strong enough signal.
            if (lastConnectedDevice != null) {
                try {
                    hbService.connectHummingBird(lastConnectedDevice);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                Log.d(TAG, "Connect the last connected device.");
                return 0;
            } else {
                if (factoryDefaultDevice != null) {
                    try {
                        hbService.connectHummingBird(factoryDefaultDevice);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    Log.d(TAG, "Connect the factory default device.");
                    return 0;
                } else {
                    // Example: one device at -60 connects; one at -70, or two devices at any
                    // strength, fall through to -1.
                    if (scannedDevices.size() == 1 && scannedDevices.get(0).getDeviceRssi() > singleDeviceMinRssi
                            && scannedDevices.get(0).getDeviceRssi() < 0) {
                        try {
                            hbService.connectHummingBird(scannedDevices.get(0).getDeviceMacAddress());
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                        Log.d(TAG, "Only one device available, connect it.");
                        return 0;
                    } else {
                        Log.d(TAG, "No device was connected automaticly.");
                        return -1;
                    }
                }
            }
        } else {
            Log.d(TAG, "HbService is null");
            return -1;
        }
    }

    /**
     * Same selection as the no-argument version, but on its own thread, with a caller-given
     * window, an RSSI filter and a result broadcast. Example: after a 5000 ms window with devices
     * at -40 and -70, the filter leaves only -40; with no saved or default match it is connected
     * and stateSingleDeviceConnected is sent.
     */
    public void autoConnectHbController(int scanTimeMs, String unityObjName) {
        Log.d(TAG, "Auto connect Hb controller begin");

        if (scannedDevices == null) {
            Log.d(TAG, "Device List is null");
            scannedDevices = new ArrayList<HbDeviceInfo>();
        }
        scannedDevices.clear();

        // Clearing happens on the calling thread before the worker starts, so scan results that
        // arrive later are kept.
        new Thread() {
            @Override
            public void run() {
                if (hbService != null) {
                    // Auto scan devices.
                    try {
                        hbService.scanBleDevice(true);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }

                    // Stop scan after timeout
                    SystemClock.sleep(scanTimeMs);
                    // The saved MAC is read after the window here, unlike the no-argument version,
                    // which reads it before scanning.
                    try {
                        hbService.scanBleDevice(false);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }

                    // Get last connected device.
                    SharedPreferences hbServiceData = getSharedPreferences("HbServiceData", MODE_PRIVATE);
                    lastConnectedMac = hbServiceData.getString("ConnectedMacAddress", "NA");

                    // Filtering runs before matching, so even the last connected device is skipped
                    // when its RSSI is below -50.
                    removeInvalidDevice(scannedDevices, minValidRssi);

                    Log.d(TAG, "ScannedHbDeviceList Size=" + scannedDevices.size());

                    String lastConnectedDevice = null;
                    String factoryDefaultDevice = null;
                    // Only devices at -50 or stronger remain, so a single remaining device with
                    // negative RSSI always passes the single-device check below.
                    for (int i = 0; i < scannedDevices.size(); i++) {
                        Log.d(TAG, "Scanned Device #" + i + ": Name=" + scannedDevices.get(i).getDeviceName() + ",MAC="
                                + scannedDevices.get(i).getDeviceMacAddress() + ",RSSI="
                                + scannedDevices.get(i).getDeviceRssi());

                        if (scannedDevices.get(i).getDeviceMacAddress().equals(lastConnectedMac)) {
                            lastConnectedDevice = scannedDevices.get(i).getDeviceMacAddress();
                        } else if (scannedDevices.get(i).getDeviceMacAddress().equals(factoryDefaultMac)) {
                            factoryDefaultDevice = scannedDevices.get(i).getDeviceMacAddress();
                        }
                    }

                    // Prefer the last connected device, then the factory default one,
                    // then a single strong device; otherwise report why nothing was connected.
                    if (lastConnectedDevice != null) {
                        // The connect result is not checked; the state reported below records
                        // which rule chose the device, not whether the link came up.
                        try {
                            hbService.connectHummingBird(lastConnectedDevice);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                        Log.d(TAG, "Connect the last connected device.");
                        {
                            lastAutoConnectState = stateLastDeviceConnected;
                            sendAutoConnectStateBroadcast(unityObjName, lastAutoConnectState);
                        }
                    } else {
                        if (factoryDefaultDevice != null) {
                            try {
                                hbService.connectHummingBird(factoryDefaultDevice);
                            } catch (RemoteException e1) {
                                e1.printStackTrace();
                            }
                            Log.d(TAG, "Connect the factory default device.");
                            lastAutoConnectState = stateFactoryDefaultConnected;
                            sendAutoConnectStateBroadcast(unityObjName, lastAutoConnectState);
                        } else {
                            if (scannedDevices.size() == 1 && scannedDevices.get(0).getDeviceRssi() > singleDeviceMinRssi
                                    && scannedDevices.get(0).getDeviceRssi() < 0) {
                                try {
                                    hbService.connectHummingBird(scannedDevices.get(0).getDeviceMacAddress());
                                } catch (RemoteException e1) {
                                    e1.printStackTrace();
                                }
                                Log.d(TAG, "Only one device available, connect it.");

                                // The code is stored in the static field before broadcasting, so
                                // it is also what a later hbService-null run resends.
                                lastAutoConnectState = stateSingleDeviceConnected;
                                sendAutoConnectStateBroadcast(unityObjName, lastAutoConnectState);
                            } else {
                                // A single device that fails the RSSI check matches neither size
                                // branch, so the broadcast repeats the previous stored code.
                                if (scannedDevices.size() == 0) {
                                    Log.d(TAG, "No device scanned.");
                                    lastAutoConnectState = stateNoDeviceScanned;
                                } else if (scannedDevices.size() > 1) {
                                    Log.d(TAG, "More than one device scanned.");
                                    lastAutoConnectState = stateMultipleDevicesScanned;
                                }

                                Log.d(TAG, "No device was connected automaticly.");
                                sendAutoConnectStateBroadcast(unityObjName, lastAutoConnectState);
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "autoConnectThread, HbService is null");
                    // No scan was made; the broadcast carries the stored code from the last run,
                    // or stateUnknown (-1) if there was none.
                    sendAutoConnectStateBroadcast(unityObjName, lastAutoConnectState);
                }
            }
        }.start();
    }

    /**
     * Send auto connect state for the reason that why it's not auto-connected.
     */
    public void sendAutoConnectStateBroadcast(String unityObjName, int state) {
        Log.d(TAG, "Send AutoConnectState Broadcast.");
        // unityObjName passes through unchanged so the receiver can route the result; it may be
        // null if the command lacked the extra.
        Intent intent = new Intent(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE);
        intent.putExtra("UnityObjName", unityObjName);
        intent.putExtra("AutoConnectState", state);
        sendBroadcast(intent);
    }

    /**
     * Rejects null input and RSSI of 0 or above with -1; otherwise returns 0. A new MAC is
     * appended with scan count 1 and its RSSI as the running sum; a known MAC instead updates the
     * stored entry through updateExistDeviceRssi, and the new object is dropped.
     */
    public int addToDeviceList(HbDeviceInfo deviceInfo) {
        if (scannedDevices == null || deviceInfo == null) {
            return -1;
        }

        if (deviceInfo.getDeviceRssi() >= 0) {
            return -1;
        }

        // Matching is by exact MAC string, so entries added here are unique by address.
        if (-1 == isContained(deviceInfo, scannedDevices)) {
            deviceInfo.setScanCount(1);
            deviceInfo.setSumDeviceRssi(deviceInfo.getDeviceRssi());

            Log.d(TAG, "   Add device: MAC=" + deviceInfo.getDeviceMacAddress() + ", RSSI=" + deviceInfo.getDeviceRssi());
            scannedDevices.add(deviceInfo);
        } else {
            int index = isContained(deviceInfo, scannedDevices);

            // The entry already in the list is updated in place, so callers holding that list see
            // the new RSSI.
            scannedDevices.get(index).updateExistDeviceRssi(deviceInfo);

            Log.d(TAG, "Update device: MAC=" + scannedDevices.get(index).getDeviceMacAddress() + ", RSSI=" + scannedDevices.get(index).getDeviceRssi());
        }

        return 0;
    }

    /**
     * Removes every entry with RSSI below minValidRssi in place; a value equal to the bound is
     * kept.
     */
    public void removeInvalidDevice(List<HbDeviceInfo> deviceList, int minValidRssi) {
        if (deviceList != null) {
            if (deviceList.size() == 0) {
                Log.d(TAG, "List size is 0");
                return;
            }

            // The index advances only when nothing is removed, because removal shifts the next
            // entry into slot i. Example with bound -50 and [-40, -70, -80, -45]: -70 goes at i=1,
            // -80 shifts to 1 and goes too, leaving [-40, -45].
            for (int i = 0; i < deviceList.size();) {
                if (deviceList.get(i).getDeviceRssi() < minValidRssi) {
                    Log.d(TAG, "Remove device: " + deviceList.get(i).getDeviceMacAddress() + " with invalid RSSI: " + deviceList.get(i).getDeviceRssi());
                    deviceList.remove(i);
                } else {
                    i++;
                }
            }
        } else {
            Log.d(TAG, "List is null");
            return;
        }
    }

    /**
     * Linear search by exact MAC; returns the first matching index, or -1 for a null list, an
     * empty list or no match.
     */
    public int isContained(HbDeviceInfo info, List<HbDeviceInfo> deviceList) {
        if (deviceList != null) {
            if (deviceList.size() == 0) {
                return -1;
            } else {
                for (int i = 0; i < deviceList.size(); i++) {
                    if (deviceList.get(i).getDeviceMacAddress().equals(info.getDeviceMacAddress())) {
                        return i;
                    }
                }
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Opens the scan-list activity of the separate package; a missing activity is logged and
     * ignored.
     */
    void startBluetoothScanList() {
        Log.d(TAG, "Start Bluetooth Scan List.");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(BT_SCAN_LIST_APP_PACKAGE_NAME, BT_SCAN_LIST_APP_CLASS_NAME));
        intent.putExtra("action", "scan_ble_list");
        // Needed because an activity is started from a service, not from an activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Start BLE_SCAN_LIST failed.");
            e.printStackTrace();
        }
    }

    /**
     * Thin guard around the remote scan call; with no binding it only logs.
     */
    public void scanHbDevice(boolean on) {
        if (hbService != null) {
            try {
                hbService.scanBleDevice(on);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.w(TAG, "Hb Service not binded.");
        }
    }

    /**
     * Thin guard around the remote connect call; the address is passed as given, including null.
     */
    public void connectHbDevice(String address) {
        if (hbService != null) {
            try {
                hbService.connectHummingBird(address);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.w(TAG, "Hb Service not binded.");
        }
    }

    /**
     * Called from MyHandler when the screen-off delay ends. Any connection state other than
     * disconnected, including connecting (1), triggers a disconnect, and an active scan is
     * stopped; either case sets reconnectOnWake for wakeUp.
     */
    public void gotoSleep() {
        Log.i(TAG, "gotoSleep.");

        int state = STATE_DISCONNECTED;
        int scanState = STATE_SCAN_STOPED;

        // Without a binding both states keep their defaults, so nothing is disconnected or stopped
        // and no reconnect is requested.
        if (hbService != null) {
            try {
                state = hbService.getConnectionState();
                scanState = hbService.getScanState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "gotoSleep1, Hb Service not binded.");
        }

        // If connected, disconnect the hb controller before sleeping.
        if (state != STATE_DISCONNECTED) {
            // Set before the remote call, so a failed disconnect still leads to a rescan on wake.
            reconnectOnWake = true;

            if (hbService != null) {
                try {
                    Log.i(TAG, "Go to sleep and disconnect Hb controller.");
                    hbService.disconnectHummingBird();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "gotoSleep2,Hb Service not binded.");
            }
        }
        // If scanning, stop the scan before sleeping.
        if (scanState == STATE_SCANING) {
            // Kept separate from the connection check, so a device that is both connected and
            // scanning gets both calls.
            reconnectOnWake = true;

            if (hbService != null) {
                try {
                    Log.i(TAG, "Go to sleep and disconnect Hb controller.");
                    hbService.scanBleDevice(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "Hb Service not binded.");
            }
        }
    }

    /**
     * Acts only if the last gotoSleep set the flag, then clears it even when no binding exists, so
     * one sleep causes at most one rescan.
     */
    public void wakeUp() {
        if (reconnectOnWake) {
            Log.i(TAG, "Wakeup and reconnect the controller.");

            if (hbService != null) {
                try {
                    // Sets the OnBootReceiver reconnect flag and clears the remote
                    // manual-disconnect flag before starting the scan.
                    OnBootReceiver.needReconnect = true;
                    hbService.setDisconnectManuallyFlag(false);
                    hbService.scanBleDevice(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "Hb Service not binded.");
            }

            // Reset flag
            reconnectOnWake = false;
        } else {
            Log.w(TAG, "Wakeup and no need to reconnect the controller.");
        }
    }

    /**
     * The receiver to handle the screen on / off event.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is compared with equals, so an intent without an action would throw
            // here; the filter only admits the two screen actions.
            if (intent.getAction().equals(ACTION_SCREEN_ON)) {
                Log.d(TAG, "SCREEN_ON");
                if (handler != null) {
                    // Cancels a sleep that has not fired yet, so turning the screen back on within
                    // the delay leaves the controller connected.
                    handler.removeMessages(GO_TO_SLEEP);
                }
                // Runs even after the cancel above; it does nothing unless an earlier sleep set
                // reconnectOnWake.
                wakeUp();
            } else if (intent.getAction().equals(ACTION_SCREEN_OFF)) {
                // Delay in seconds from a system property; -1 means do not sleep at all.
                int timeout = getPsensorSleepDelay();
                if (timeout == -1)
                    return;

                // Example: property "5" gives 5000 ms; a read failure returns -2, giving -2000,
                // which Handler treats as no delay.
                long sleepTimeout = timeout * 1000;

                Log.d(TAG, "SCREEN_OFF, Timeout=" + sleepTimeout);
                if (handler != null) {
                    // Each screen-off adds another message, so repeated offs without an on can
                    // queue several sleeps.
                    handler.sendEmptyMessageDelayed(GO_TO_SLEEP, sleepTimeout);
                }
            }
        }
    };

    /**
     * Stops all pending handler work, the sleep message and the foreground-removal runnable,
     * before the binding and receiver are released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() executed");

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Unbind from the Hb service.
        context.unbindService(hbServiceConnection);

        // Matches the registration in onCreate; unregistering twice would throw.
        unregisterReceiver(screenReceiver);
    }

    /**
     * Runs getprop and parses the first output line as seconds. Returns -2 on an I/O error, empty
     * output or non-numeric text; -1 comes back only when the property itself holds -1.
     */
    public int getPsensorSleepDelay() {
        Process process = null;

        String timeoutStr = null;

        try {
            // getprop prints an empty line for an unset property, which the check below maps to
            // -2.
            process = Runtime.getRuntime().exec("getprop persist.psensor.sleep.delay");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            timeoutStr = input.readLine();
            input.close();
            process.destroy();
            Log.d(TAG, "persist.psensor.sleep.delay = " + timeoutStr);

        } catch (IOException ex) {
            ex.printStackTrace();
            return -2;
        }

        if (timeoutStr != null && !timeoutStr.isEmpty()) {
            Log.d(TAG, "persist.psensor.sleep.delay is not null");
            try {
                return Integer.parseInt(timeoutStr);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return -2;
            }
        } else {
            Log.d(TAG, "persist.psensor.sleep.delay is null");
            return -2;
        }

    }

    /**
     * Reads the factory-test property the same way; returns the first line, or null for empty
     * output or an I/O error.
     */
    public String getFactoryTestStatus() {
        Process process = null;

        String result = null;
        try {
            process = Runtime.getRuntime().exec("getprop pvr.factorytest.running");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            result = input.readLine();
            input.close();
            process.destroy();

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        if (result != null && !result.isEmpty()) {
            return result;
        } else {
            return null;
        }
    }

    public String getHBSwitchStatus() {
        // The switch status is not available; always null.
        return null;
    }

    /**
     * Static with a weak reference so queued delayed messages do not keep a destroyed service
     * reachable.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<AutoConnectService> serviceRef;

        public MyHandler(AutoConnectService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null referent means the service was collected, so the message is dropped.
            AutoConnectService service = serviceRef.get();
            if (service != null) {
                if (msg.what == GO_TO_SLEEP) {
                    service.gotoSleep();
                }
            }
        }
    }
}
