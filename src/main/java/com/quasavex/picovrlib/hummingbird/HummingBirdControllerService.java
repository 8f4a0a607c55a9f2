/*
 * Runs an Android service that scans for BLE motion controllers, connects to one over GATT, turns
 * its notifications into sensor, key and calibration data held by native libraries, and updates
 * controller firmware. Remote clients call the AIDL stub in mBinder; most of its calls either read
 * cached state or post messages to the main-looper handler, which performs connects, disconnects,
 * scans, MTU requests and service-discovery retries. When the link comes up, mGattCallback picks
 * device_type 1 or 2 from the advertised name, and that static value then steers later callbacks,
 * getters and firmware paths until a disconnect resets it to 0. Writes to txCharacteristic go out
 * one at a time through writeQueue. Type-1 firmware writes pass through procQueue, which
 * queueRunnable drains on its own thread only while QueueThread is true; type-2 firmware work is
 * handed to BleOTA. State changes leave as broadcasts and as calls to the listeners registered in
 * mCallbacks.
 */
package com.quasavex.picovrlib.hummingbird;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import com.quasavex.hummingbirdsvc.OnBootReceiver;
import com.quasavex.hummingbirdsvc.PermissionActivity;
import com.quasavex.hummingbirdsvc.R;
import com.quasavex.hummingbirdsvc.TranslucentActivity;
import com.quasavex.picovrlib.hummingbirdclient.BleOTAInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Manages the BLE connection to a HummingBird controller: connection setup, scanning,
// GATT read/write handling and broadcasting state changes.
/* 定义 HummingBird 控制服务，管理 BLE 通信和数据传输*/
@SuppressLint("NewApi")
public class HummingBirdControllerService extends Service {

    private static final int BLOCKS_PER_CONNECTION = 1;
    private static final int HAL_FLASH_WORD_SIZE = 4;
    private static final int OAD_BLOCK_SIZE = 16;
    /**
     * Twenty bytes per block packet: two bytes of block index, OAD_BLOCK_SIZE bytes of image data
     * and two bytes of CRC, the layout programBlock fills into mOadBuffer.
     */
    private static final int OAD_BUFFER_SIZE = OAD_BLOCK_SIZE + 4;
    private static final int SEND_INTERVAL = 5;
    /**
     * 4 * 0x2000 * 8 = 262144 bytes (256 KiB), the largest image loadFile reads in; programBlock
     * copies each block out of this buffer at offset iBytes.
     */
    private static final int FILE_BUFFER_SIZE = HAL_FLASH_WORD_SIZE
            * (0x2000 * 8);
    private static final int OAD_IMG_HDR_SIZE = 8;
    private static final String OTA_FILE_PATH = "/quasavex/ota.bin";
    private static final String USER_KEY_CONFIG_PATH = "data/local/tmp/SystemKeyConfig.prop";
    private static final String USER_KEY_CONFIG_PATH_DEFAULT = "system/etc/SystemKeyConfig.prop";
    private static final String CHANNEL_ID_STRING = "50";
    /**
     * Loop flag for queueRunnable: executeQueue keeps running every 500 ms while it is true. It is
     * set true on a type-1 connect and in beginupgrade. It is cleared on disconnect, in onDestroy
     * and 10 seconds after setConnectionParameters writes its request, and any queue thread then
     * running exits after its current pass.
     */
    public static boolean QueueThread = true;
    /**
     * Static link state in BluetoothProfile numbering, written by onConnectionStateChange before
     * mConnectionState is updated. The trigger, temperature, device-type, serial and type-2
     * version getters read this value while the other getters read mConnectionState, so the two
     * can differ, for example while connect() has set mConnectionState to CONNECTING.
     */
    public static int CONNECT_STATUS = -1;
    public static final String ACION_LARK_BLE_DEVICE_VERSION = "com.quasavex.wing.ble.broadcast.lark.ble.device.version";
    public static final String ACION_BLE_HUMMINGBIRD_VERSION_TYPE = "com.quasavex.hummingbird.ble.device.version";
    public static final String ACION_BLE_OTA_SUCCESS = "com.quasavex.wing.ble.broadcast.ota.success";
    public static final String ACION_BLE_BOOT_RECONNECT = "com.quasavex.wing.ble.lark2.broadcast.boot.reconnect";
    public static final String ACION_BLE_OTA_FAILED = "com.quasavex.wing.ble.broadcast.ota.fail";
    public static final String ACION_BLE_STOP_FAILED = "com.quasavex.wing.ble.broadcast.stop.a2dp.fail";
    public static final String ACION_BLE_DEVICE_INFO = "com.quasavex.wing.ble.lark2.broadcast.device.info";
    public static final String ACION_BLE_OTA_LOW_BATTERY = "com.quasavex.wing.ble.broadcast.ota.low.battery";
    public static final String ACION_BLE_LARK2_OTA_FAILED = "com.quasavex.wing.ble.updatefailed";
    public static final String ACION_BLE_OTA_UPGRADE_PROGRES = "com.quasavex.wing.ble.broadcast.otaupgrade.progress";
    public static final String ACION_BLE_OTA_VERSIONORTYPE = "com.quasavex.wing.ble.versionortype.same";
    public static final String ACION_BLE_OTA_NOT_RESPONSE = "com.quasavex.wing.ble.broadcast.ota.notresponse";
    /**
     * Received by bleReceiver: an int extra "state" equal to 0 turns mIsHummingBirdSwichOn off,
     * and any other value, or a missing extra, turns it on.
     */
    public static final String ACION_BLE_HUMMINGBIRD_SWICH_STATE = "quasavex.intent.action.hummingbirdState";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.quasavex.wing.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_NOTIFY = "com.quasavex.wing.ble.common.ACTION_DATA_NOTIFY";
    public static final String ACTION_GATT_SERVICES_DISCOVERED_DEVICE = "com.quasavex.wing.ble.common.ACTION_GATT_SERVICES_DISCOVERED_DEVICE";
    public static final String ACTION_DATA_WRITE = "com.quasavex.wing.ble.common.ACTION_DATA_WRITE";
    public static final String ACTION_DATA_READ = "com.quasavex.wing.ble.common.ACTION_DATA_READ";
    /**
     * bleReceiver connects to the MAC in the "DeviceMacAddr" extra for this action only when the
     * service was started with the "app" extra (isAppStart) and the link is disconnected.
     */
    public static final String ACTION_BLE_DEVICEREADY = "com.quasavex.picovrlib.ble.broadcast.deviceready";
    /**
     * Counterpart of ACTION_BLE_DEVICEREADY: bleReceiver acts on it only when isAppStart is false,
     * so for a given start mode only one of the two actions can trigger a connect.
     */
    public static final String ACTION_BLE_WING_DEVICE = "com.quasavex.picovrlib.ble.wing.device";
    public static final String ACTION_BLE_TIMEOUT = "com.quasavex.wing.bluetooth.ble.broadcast.timeout";
    public static final String EXTRA_DATA = "com.quasavex.wing.ble.common.EXTRA_DATA";

    public static final String EXTRA_STATUS = "com.quasavex.wing.ble.common.EXTRA_STATUS";

    /**
     * Sent by broadCastUpdate with a boolean "isDisconnectManually" extra. The string equals
     * ACTION_GATT_DISCONNECTED, so bootReceiver, registered for that action in onCreate, also
     * receives it.
     */
    public static final String ACTION_BLEPICO_DISCONNECTED = "com.quasavex.wing.ble.picobroadcast.disconnected";
    /**
     * Sent 400 ms after a successful service discovery, with the MAC in "connected_device_mac".
     * The string equals ACTION_GATT_CONNECTED, which bootReceiver is registered for.
     */
    public static final String ACTION_BLEPICO_CONNECTED = "com.quasavex.wing.ble.picobroadcast.connected";
    public static final String ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED = "com.quasavex.hummingbird.service.picobroadcast.created";
    public static final String VR_LAUNCHER_PACKAGE_NAME = "com.lguplus.vr5gPicoHybrid";
    public static final String VR_LAUNCHER_CLASS_NAME = "com.lguplus.vr5gPicoHybrid.MainActivity";
    public static final String PICOU_LAUNCHER_PACKAGE_NAME = "com.lguplus.vr5g";
    public static final String PICOU_LAUNCHER_CLASS_NAME = "com.lguplus.vr5g.MainActivity";

    public static final String EXTRA_ADDRESS = "com.quasavex.wing.ble.common.EXTRA_ADDRESS";
    public static final String EXTRA_ADDRESS_DEVICE = "com.quasavex.wing.ble.common.EXTRA_ADDRESS_DEVICE";
    public static final String EXTRA_UUID = "com.quasavex.wing.ble.common.EXTRA_UUID";
    private final static String TAG = "HummingBirdControllerService";

    public static final int SERVICE_NOT_READY = 0;
    public static final int SERVICE_READY = 1;
    public static final int SERVICE_STARTED = 0;

    /**
     * These values equal BluetoothProfile.STATE_CONNECTING and STATE_CONNECTED, and
     * STATE_DISCONNECTED further down equals BluetoothProfile.STATE_DISCONNECTED. That is why
     * mConnectionState can be compared against either set of constants.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * Values of mScanState: scanBleDevice starts a fresh scan only from STATE_SCAN_STOPED and
     * stops one only from STATE_SCANING.
     */
    public static final int STATE_SCAN_STOPED = 0;
    public static final int STATE_SCANING = 1;

    /**
     * Characteristics of the OAD service found during type-1 discovery. There must be exactly two
     * for mServiceOk; the first is taken as identify and the second as block.
     */
    private List<BluetoothGattCharacteristic> mCharListOad;
    BluetoothGattService mOadService;

    static {
        Log.d(TAG, "LoadLibrary");
        System.loadLibrary("HummingBird");
        System.loadLibrary("decode-jni");
    }

    /**
     * Created during class initialisation, so it binds to the looper of the thread that first
     * loads the class; only screenCapture posts to it.
     */
    private static Handler mHandler = new Handler();

    /**
     * Static context set in onCreate and cleared in onDestroy. The static helpers (screenCapture,
     * getTopActivity, isExit_VR_Screen, startVrLauncher), the scan-permission check and
     * ColltrollerKeyThread all dereference it, so they only work while the service is alive.
     */
    public static Context mContext;
    public static OnBootReceiver bootReceiver;


    private static HummingBirdControllerService mThis = null;
    /**
     * Set true only after onServicesDiscovered succeeds with a service list; every disconnect path
     * clears it.
     */
    public static boolean isBleConnected = false;

    /**
     * Marks a disconnect requested by a client. broadCastUpdate sends it with
     * ACTION_BLEPICO_DISCONNECTED and then resets it, so one flag covers one disconnect.
     */
    private static boolean mIsDisconnectManually = false;
    /**
     * While true, a scan result whose MAC equals OnBootReceiver.sharedMacAddress stops scanning
     * and connects directly instead of broadcasting device info. The connected callback clears it.
     */
    private static boolean msIsBootConnect;
    /**
     * Set when the type-2 controller answers the 0xf2 and 0xf3 queries, and reset before each new
     * handshake. A missing answer triggers the MTU fallback in onMtuChanged; a missing first
     * answer also triggers the item-by-item queries scheduled in onServicesDiscovered.
     */
    private static boolean isBootDataSucess1 = false;
    private static boolean isBootDataSucess2 = false;
    /**
     * Type-1 packet window: lastTime marks the start of a five-second counting period and
     * currentTime the latest data packet.
     */
    private static long lastTime;
    private static long currentTime;
    /**
     * Type-2 packet timestamps from System.nanoTime(); lastTime1 is copied from currentTime1 after
     * each data packet.
     */
    private static long lastTime1 = 0L;
    private static long currentTime1 = 0L;
    /**
     * 0 when no controller is connected, 1 when the connected device's name equals finchBleName, 2
     * when it equals finch2BleName or finch2BleName2. Only the connected callback sets a type. A
     * disconnect resets it to 0, and so does a 0x01 reply reporting a different type.
     */
    private static int device_type = 0;
    /**
     * Connection-parameter words that setConnectionParameters writes low byte first, so 12 becomes
     * 0x0C, 0x00.
     */
    private static final short OAD_CONN_INTERVAL = 12;
    private static final short OAD_SUPERVISION_TIMEOUT = 50;
    /**
     * Exact advertised names. On connect, finch2BleName and finch2BleName2 select device type 2
     * and finchBleName type 1. The scan callbacks also accept any name containing "MOTION
     * CONTROLLER".
     */
    private static String finch2BleName = "Finch Controller";
    private static String finch2BleName2 = "Pico Controller2";
    private static String finchBleName = "Pico Controller";
    /**
     * Type-2 version pieces and serial number, filled from the 0x13, 0x0f and bulk 0xf2/0xf3
     * replies. The disconnect callback resets all three to null.
     */
    public static String stackVersion;
    public static String appVersion;
    public static String finch2SN;
    /**
     * Type-1 OAD identify and block characteristics. They are static so startUpgrade can test
     * mCharBlock, and they are set in the discovery thread when the OAD service has exactly two
     * characteristics.
     */
    public static BluetoothGattCharacteristic mCharIdentify = null;
    public static BluetoothGattCharacteristic mCharBlock = null;
    /**
     * Reported unchanged by getHBServiceVersion and getHBServiceVersionCode.
     */
    private String version = "2.2.2.0";
    private int versionCode = 1;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService mConnControlService;
    private String mBluetoothDeviceAddress = null;
    /**
     * Holds BluetoothProfile state values. connect() sets CONNECTING and the GATT callback sets
     * CONNECTED or DISCONNECTED. The adapter-off receiver and the connect timeout force
     * DISCONNECTED.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private int mScanState = STATE_SCAN_STOPED;
    /**
     * Type-1 firmware version: half of the 16-bit value in a 0x08 reply. It is reset to 0 on
     * disconnect and when the adapter turns off.
     */
    private int mHummingBirdVersion = 0;
    private String mVersion = "unknown";

    public static final int NO_DEVICE = 4;
    public static final int CONNECTE_FAILED = 3;
    public static final int DISCONNECTE = 2;
    public static final int CONNECTE_SUCCESS = 1;

    /**
     * The type-2 handshake asks for MTU 131 so bulk replies longer than 120 bytes can arrive in a
     * single notification; at the default MTU of 23 a notification carries at most 20 bytes.
     * MTU_LENGTH_STATE holds the last granted MTU or the fallback value set before re-requesting
     * 23.
     */
    private static final int MTU_LENGTH_LARGE = 131;
    private static final int MTU_LENGTH_DEFAULT = 23;
    private static int MTU_LENGTH_STATE = MTU_LENGTH_DEFAULT;
    public static int i = 1;
    /**
     * Handler message codes. The handler switch uses the public names defined further down, and
     * several of those share numbers with these (116, 117, 119, 120, 121), so a message sent under
     * either name reaches the same case.
     */
    private static final int MSG_OTA = 111;
    private static final int MSG_OTA_NOT_RESPONSE = 112;
    private static final int MSG_RESTART_SCAN = 113;
    private static final int MSG_DISCONNECT_A2DP = 114;
    private static final int MSG_BLE_PACKAGE_NUMBER = 115;
    private static final int MSG_CONNECT_BLE_DEVICE = 116;
    private static final int MSG_DISCONNECT_BLE_DEVICE = 117;
    private static final int MSG_BLE_DISCOVER_SERVICES = 118;
    private static final int MSG_BLE_WRITE_VALUES_DONE = 119;
    private static final int MSG_BLE_DELAY_NOTIFY = 120;
    private static final int MSG_BLE_MTU = 121;
    private static final int MSG_PERMISSION_REQUEST = 123;
    private static final int MSG_DISCOVER_SERVICE = 124;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. While scanning is enabled, MSG_RESTART_SCAN re-posts itself
     * at this interval.
     */
    private static final int MSG_RESTART_TIME = 30 * 60 * 1000;
    private static final int MSG_CONNECT_TIMEOUT = 16 * 64;
    /**
     * Period of ProgTimerTask, which adds 1000 to iTimeElapsed on each run, so iTimeElapsed counts
     * milliseconds at one-second resolution.
     */
    private static final long TIMER_INTERVAL = 1000;
    public static final int GATT_TIMEOUT = 500;
    /**
     * Budget passed to waitIdle2 after each block write: about 500 one-millisecond waits for
     * onCharacteristicWrite to clear blocking.
     */
    private static final int GATT_WRITE_TIMEOUT = 500;
    private List<BluetoothGattCharacteristic> mCharListCc;
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic mOTACharIdentify = null;
    private BluetoothGattCharacteristic mOTACharBlock = null;
    private BluetoothGattCharacteristic mCharConnReq = null;
    private String mHummingBirdType;
    /**
     * When false, getHBKeyEvent forces element 2 of the key array to 0. setIsEnbleHomeKey also
     * passes the setting to both native home-key flags.
     */
    boolean isHomeKeyEnable = true;
    private String mDeviceName;
    private ArrayList<BluetoothDevice> mLeDevices;
    private static boolean mIsHummingBirdSwichOn = false;
    private ScanFilter.Builder scanFilterBuilder;
    private List<ScanFilter> scanFilterList;
    private ScanSettings.Builder scanSettingBuilder;
    List<BluetoothGattService> serviceList;
    /**
     * Main-looper handler created in onCreate. Binder calls, GATT callbacks and timers post to it
     * so that connect, disconnect, scan, MTU and discovery calls run on the main thread. It is
     * null until onCreate runs, which is why several binder methods test it.
     */
    private Handler handler;

    /**
     * One queued GATT operation for the type-1 request queue. The caller builds it,
     * addRequestToQueue gives it an id, executeQueue runs it and sets status, and the caller polls
     * pollForStatusofRequest until status reaches done, timeout or failed.
     */
    public class bleRequest {

        public bleRequestOperation operation;

        /**
         * Written by the processing side and read by pollers on other threads, hence volatile.
         * Volatile, so a status written on one thread is seen by another thread waiting on the
         * request.
         */
        public volatile bleRequestStatus status;

        /* 蓝牙特征*/
        public BluetoothGattCharacteristic characteristic;

        /**
         * Assigned by addRequestToQueue as one more than the id of the last request still queued,
         * or 0 when the queue is empty.
         */
        public int id;

        /**
         * executeQueue fills in 500 when this is left at 0; executeQueue's own timeout test
         * compares curTimeout against 500.
         */
        public int timeout;

        /**
         * Counts executeQueue passes while this request is curBleRequest; after more than 500
         * passes the request is marked timeout and released.
         */
        public int curTimeout;

        /**
         * Whether an nsBlocking request enables or disables notifications;
         * sendBlockingNotifySetting writes the matching descriptor value.
         */
        public boolean notifyenable;
    };

    /**
     * Last key array from the native layer. It is null after disconnect, and getHBKeyEvent then
     * returns eight zeros.
     */
    private int[] keyStates;

    /**
     * Cached sensor arrays returned by the binder getters. They are null after disconnect, so the
     * getters return their defaults until a connected read fills them again.
     */
    private float[] quatf = null;
    private float[] gyrof = null;
    private int ClickKeyPress = 0;
    private int TouchpadY = 0;
    private int mark = 0;
    private int BatteryLevel = 0;
    private int TouchpadX = 0;
    private float[] accf = null;
    private int AppKeyPress = 0;
    /**
     * 64-byte buffer allocated in initialize: four 16-byte magnetometer chunks, decoded as 16
     * little-endian floats once the last chunk arrives.
     */
    private byte[] magData = null;
    private int pid = 0;
    private int HomeKeyPress = 0;
    private int trigger = 0;
    private int VolumeUpKeyPress = 0;
    private int VolumeDownKeyPress = 0;
    /**
     * 36 bytes: nine little-endian floats of type-2 gyro coefficients.
     */
    private byte[] mgsensor = null;
    /**
     * 17 bytes of serial number: 16 from the 0x0e reply, or the bulk reply, plus the 17th from
     * 0x0f.
     */
    private byte[] mdeviceSN = null;
    /**
     * 32 bytes of version text; the 0x12 reply fills it from offset 0 and the 0x13 reply from
     * offset 16.
     */
    private byte[] mdeviceVersion = null;

    private boolean isDisconnectA2dp = false;
    /**
     * Set by beginupgrade before setConnectionParameters, which clears it when its queued write
     * fails; beginupgrade only starts programming while it is still true.
     */
    private boolean iswritingdone = false;
    public Timer disconnectionTimer = null;
    private List<BluetoothGattCharacteristic> characteristiclist;
    private boolean isFirst = true;
    /**
     * Set by a type-1 0x09 reply with flag 1. It chooses the second argument (1 or 0) passed to
     * DecodeMagCalibrationCoefficient.
     */
    private boolean isNewMagDevice = false;

    private ColltrollerKeyThread mVolumeKeyThread = null;

    //Throughput Calculation
    private long otaStartTime = 0;
    private int fileLength = 0;
    private int fileCheckSum = 0;
    /**
     * Notification count. Type 1 reports and resets it every five seconds; type 2 only increments
     * it.
     */
    private int PacakgeNum = 0;

    /**
     * Hex text of the previous type-1 data packet, used to drop an identical packet that arrives
     * next.
     */
    private String lastHummingBirdData = "";

    private final int SEND_TIME_INTERVAL = 30;
    /**
     * Payloads waiting for txCharacteristic. Only one write is outstanding at a time: writeValues
     * sends directly when idle and otherwise queues, and each tx write callback calls nextWrite to
     * send the next entry.
     */
    private Queue<byte[]> writeQueue = new ConcurrentLinkedQueue<byte[]>();
    /**
     * True from just before writeCharacteristic until its callback arrives or the write is
     * rejected; clearWriteQueue resets it on every connection change.
     */
    private boolean isWriting = false;
    private int reSendCnt = 0;
    private boolean isDoingOTA = false;
    /**
     * Set when onStartCommand receives the "app" extra; it selects which of the two device-ready
     * broadcasts bleReceiver acts on.
     */
    private boolean isAppStart = false;
    private byte[] audioMacAddr = null;
    /**
     * Built in onCreate. Each start runs a new thread that calls executeQueue every 500 ms until
     * QueueThread turns false.
     */
    Runnable queueRunnable = null;

    /**
     * Guards procQueue, nonBlockQueue and curBleRequest. executeQueue holds it while a blocking
     * send is waiting, so pollers block on it until that send finishes.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Taken around the timeout test in the blocking waits and around unlockBlockingThread in
     * onCharacteristicWrite. A write callback and a timeout therefore cannot both act on the same
     * wait.
     */
    private final Lock mWaitTimeoutLock = new ReentrantLock();
    private volatile boolean mBusy = false;
    /**
     * Raised before a blocking GATT operation. unlockBlockingThread lowers it from a callback, or
     * the waiter lowers it on timeout; checkGatt refuses new operations while it is up.
     */
    private volatile boolean blocking = false;
    /**
     * GATT status of the last unlocked operation. It is written before blocking is cleared, so the
     * waiter reads the matching status.
     */
    private volatile int lastGattStatus = 0;
    /**
     * Set by loadFile only when the device's type letter is known and differs from the file's;
     * beginupgrade starts programming only when it is true.
     */
    private boolean mReady = false;
    private BluetoothDevice mBluetoothDevice = null;

    /**
     * Non-blocking requests waiting for their callback. onCharacteristicRead and
     * onCharacteristicWrite mark the first entry holding the same characteristic object as done
     * and remove it.
     */
    private volatile LinkedList<bleRequest> nonBlockQueue;
    /**
     * FIFO of requests added by addRequestToQueue and taken one at a time by executeQueue.
     */
    private volatile LinkedList<bleRequest> procQueue;
    /**
     * The request being executed. executeQueue starts no other request until
     * pollForStatusofRequest or the pass-count timeout releases it.
     */
    private volatile bleRequest curBleRequest = null;

    /**
     * Resend bookkeeping for the type-1 upgrade. lastBlockReq is the last block index the device
     * asked for, iblockCount counts how often that index repeated in a row, and blockSet records
     * the index last used for a rewind.
     */
    private long blockSet = 0;
    private int iblockCount = 0;
    /**
     * Every characteristic of every discovered service, rebuilt on each onServicesDiscovered call.
     */
    List<BluetoothGattCharacteristic> charList = new ArrayList<BluetoothGattCharacteristic>();

    /**
     * Firmware image header. imgType is 'b' when the lowest bit of ver is 1 and 'a' otherwise; uid
     * holds the four bytes that follow ver and len in the file.
     */
    private class ImgHdr {
        Character imgType;     /*! Firmware image type */
        /**
         * ver and len start at -1 until a header is read into them.
         * -1 for ver and len marks a header that has not been filled in yet.
         */
        long ver = -1;         /*! Version number of the firmware */
        long len = -1;         /*! Length of the firmware code */
        byte[] uid = new byte[4];
    };

    /**
     * mTargImgHdr is filled from the device's identify notifications and mFileImgHdr from the
     * image read by loadFile. ProgInfo.reset and displayStats size the transfer from mFileImgHdr.
     */
    public ImgHdr mTargImgHdr = new ImgHdr();
    private ImgHdr mFileImgHdr = new ImgHdr();

    /**
     * Progress of a type-1 upgrade. iBlocks is the next block to send, iBytes its offset in
     * mFileBuffer (iBlocks * 16), nBlocks the total, and iTimeElapsed the milliseconds counted by
     * ProgTimerTask.
     */
    private class ProgInfo {

        long iBytes = 0;         //!< Total number of bytes programmed
        long iBlocks = 0;        //!< Current write block request index
        long nBlocks = 0;        //!< Total number of blocks to be programmed
        int iTimeElapsed = 0;    //!< Time elapsed in milliseconds

        void reset() {
            iBytes = 0L;
            iBlocks = 0L;
            iTimeElapsed = 0;
            // nBlocks is the image length divided by 4, the number of 4-byte flash words in one
            // 16-byte block, so len is treated as a count of words. For example, len 4096 gives
            // 1024 blocks. mFileImgHdr must be set before reset() runs. A len still at -1 gives 0,
            // because long division truncates toward zero. The short cast keeps only the low 16
            // bits, so a quotient above 32767 wraps.
            // Requires mFileImgHdr to be set first. A 4096-byte image gives 1024 blocks. The short
            // cast keeps only the low 16 bits, so len / 4 has to stay within 32767 for the count
            // to come through unchanged.
            nBlocks = (short) (mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE)); // 4 bytes per block
        }
    };

    private long lastBlockReq = 0;

    /**
     * Device firmware version from the identify notification with the type bit shifted out, so ver
     * 5 gives 2.
     */
    private long lark2version = 0;
    //DFU related
    private boolean mProgramming = false;
    /**
     * True while programBlock is inside a block send.
     */
    private boolean ifBlockSend = false;
    /**
     * Held by OadTask around each programBlock call and by the block-request handler when it
     * rewinds iBlocks, so a rewind never lands in the middle of a block send.
     */
    private final Lock mLock = new ReentrantLock();

    private ProgInfo mProgInfo = new ProgInfo();
    /**
     * mServiceOk is true when the type-1 OAD service exposes exactly two characteristics; the
     * MSG_BLE_VERSION case only logs when it is false.
     */
    private boolean mServiceOk, needCloseGPS;

    /**
     * Remote listeners registered through the binder; callbackStatus and callbackDeviceInfo
     * iterate over them.
     */
    final RemoteCallbackList<IHBAIDLServiceCallback> mCallbacks = new RemoteCallbackList<IHBAIDLServiceCallback>();
    private int mReadyToUpdate = 0;

    /**
     * Whole firmware image for type-1 upgrades, filled by loadFile.
     */
    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];

    /**
     * 20-byte packet buffer reused for every block.
     */
    private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];

    /**
     * Timer that drives ProgTimerTask during programming; stopProgramming cancels and purges it.
     */
    private Timer mTimer = null;

    private TimerTask mTimerTask = null;

    /**
     * Path and asset flag passed to setBinPath, kept together so loadFile is called with both.
     */
    private String absolutePath = null;
    private boolean isAssetfile = false;

    public HummingBirdControllerService() {
    }

    /********  binder   *******/
    HummingBirdAIDLService.Stub mBinder = new HummingBirdAIDLService.Stub() {

        // Ignored while the switch is off. Enabling without all permissions schedules
        // MSG_PERMISSION_REQUEST, which opens PermissionActivity after 2 s; the pending message is
        // removed first, so repeated calls leave only one. Otherwise MSG_RESTART_SCAN carries the
        // Boolean to the handler, which starts or stops scanning and, when starting, arms the
        // 30-minute restart.
        @Override
        public void scanBleDevice(boolean scan) {
            if (!mIsHummingBirdSwichOn) {
                return;
            }
            if (scan && !PermissionActivity.checkAllPermissions(HummingBirdControllerService.mContext)) {
                handler.removeMessages(MSG_PERMISSION_REQUEST);
                handler.sendEmptyMessageDelayed(MSG_PERMISSION_REQUEST, 2000);
            } else {
                if (handler != null) {
                    Log.d("HummingBirdControllerService", "scanBleDevice remote " + scan);
                    Message message = handler.obtainMessage();
                    message.what = MSG_RESTART_SCAN;
                    message.obj = scan;
                    handler.sendMessage(message);
                }

            }
        }

        // Ignored while the switch is off. The MAC travels in MSG_HUMMINGBIRD_CONNECT. The handler
        // connects only when the MAC differs from mBluetoothDeviceAddress, or equals it while
        // disconnected, so repeating the call for a device already connecting or connected does
        // nothing.
        @Override
        public void connectHummingBird(String mac) {
            if (!mIsHummingBirdSwichOn) {
                return;
            }
            if (handler != null) {
                Log.d("HummingBirdControllerService", "connectBleDevice remote");
                Message message = handler.obtainMessage();
                message.what = MSG_HUMMINGBIRD_CONNECT;
                message.obj = mac;
                handler.sendMessage(message);
            }
        }

        // Marks the disconnect as manual only while a link is up. The mark is cleared again when
        // there is no adapter or GATT, because disconnect() then returns without producing the
        // disconnected broadcast that would carry it.
        @Override
        public void disconnectHummingBird() {
            if (handler != null) {
                Log.d("HummingBirdControllerService", "disconnectBleDevice remote");
                Message message = handler.obtainMessage();
                message.what = MSG_HUMMINGBIRD_DISCONNECT;
                if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    mIsDisconnectManually = true;
                }
                if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                    mIsDisconnectManually = false;
                }
                handler.sendMessage(message);
            }
        }

        @Override
        public int getScanState() {
            return mScanState;
        }

        @Override
        public int getConnectionState() {
            return mConnectionState;
        }

        // Empty string unless connected. mBluetoothDeviceAddress keeps the last address between
        // connections, so this check stops an old MAC from being reported.
        @Override
        public String getConnectDeviceMac() {
            if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                return "";
            }
            return mBluetoothDeviceAddress;
        }

        @Override
        public int getServicePID() {
            Log.d("HummingBirdControllerService", "getServicePID " + pid);
            return pid;
        }

        @Override
        public void setPlatformType(int type) throws RemoteException {

        }

        @Override
        public void setPlatformAbility(int funAbility, int state) throws RemoteException {

        }

        // While connected, refreshes the cached quaternion from the native reader for the current
        // device type; otherwise returns the last cached array. After a disconnect clears the
        // cache, it returns the identity quaternion {1, 0, 0, 0}.
        @Override
        public float[] getHBSensorState() throws RemoteException {
            if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                if (device_type == 1) {
                    quatf = GetHBSensorState();
                } else if (device_type == 2) {
                    quatf = GetHBSensorState2();
                }
            }
            if (quatf != null) {
                return quatf;
            } else {
                quatf = new float[]{1, 0, 0, 0};
                return quatf;
            }
        }

        // Same pattern as getHBSensorState, with a zero vector as the default.
        @Override
        public float[] getAngularVelocity() throws RemoteException {
            if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                if (device_type == 1) {
                    gyrof = GetAngularVelocity();
                } else if (device_type == 2) {
                    gyrof = GetAngularVelocity2();
                }
            }
            if (gyrof != null) {
                return gyrof;
            } else {
                gyrof = new float[]{0, 0, 0};
                return gyrof;
            }
        }

        // Same pattern for acceleration, defaulting to {0, 0, 0}.
        @Override
        public float[] getAcceleration() throws RemoteException {
            if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                if (device_type == 1) {
                    accf = GetAcceleration();
                } else if (device_type == 2) {
                    accf = GetAcceleration2();
                }
            }
            if (accf != null) {
                return accf;
            } else {
                accf = new float[]{0, 0, 0};
                return accf;
            }
        }

        // Refreshes keyStates from the native reader when connected. With the home key disabled,
        // element 2 of the returned array is zeroed in place. When no array is cached, eight zeros
        // are returned.
        @Override
        public int[] getHBKeyEvent() throws RemoteException {
            if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                if (device_type == 1) {
                    keyStates = GetHBKeyState();
                } else if (device_type == 2) {
                    keyStates = GetHBKeyState2();
                }
            }
            if (keyStates != null) {
                if (!isHomeKeyEnable) {
                    keyStates[2] = 0;
                }
                return keyStates;
            } else {
                keyStates = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
                return keyStates;
            }
        }

        // Type 2 only. When CONNECT_STATUS is not connected, the previously read trigger value is
        // returned; the disconnect callback resets it to 0.
        @Override
        public int getTriggerKeyEvent() throws RemoteException {
            if (device_type == 2) {
                if (CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED) {
                    trigger = GetHBTriggerKeyState2();
                }
                return trigger;
            }
            return 0;
        }

        // Reports 0 unless CONNECT_STATUS says connected, whatever device_type holds.
        @Override
        public int getDeviceType() throws RemoteException {
            if (CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED) {
                return device_type;
            } else {
                return 0;
            }
        }

        // Only a connected type-2 controller reports a native temperature; any other case returns
        // 0.
        @Override
        public int getTemperature() throws RemoteException {
            if (device_type == 2) {
                if (CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED) {
                    return GetHBTemperature2();
                }
                return 0;
            }
            return 0;
        }

        // Calls the native reset matching device_type; does nothing while not connected or when
        // the type is 0.
        @Override
        public void resetHBSensor() throws RemoteException {
            if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                if (device_type == 1) {
                    ResetHBSensor();
                } else if (device_type == 2) {
                    ResetHBSensor2();
                }
            }
        }

        // True only for a connected type-2 controller, the only type with a trigger reader here.
        @Override
        public boolean isEnbleTrigger() throws RemoteException {
            if ((CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED)
                    && (device_type == 2)) {
                return true;
            } else {
                return false;
            }
        }

        // Sets both native home-key flags, whichever type is connected, so the setting still holds
        // if the other device type connects later.
        @Override
        public void setIsEnbleHomeKey(boolean isEnble) throws RemoteException {
            nativeIsEnbleHomeKey1(isEnble);
            nativeIsEnbleHomeKey2(isEnble);
            isHomeKeyEnable = isEnble;
        }

        @Override
        public void setIsEnbleTriggerKey(boolean isEnble) throws RemoteException {

        }

        @Override
        public void setIsEnbleConfirmKey(boolean isEnble) throws RemoteException {

        }

        @Override
        public void setIsEnbleBackKey(boolean isEnble) throws RemoteException {

        }

        @Override
        public void setIsEnbleVolumeUpKey(boolean isEnble) throws RemoteException {

        }

        @Override
        public void setIsEnbleVolumeDownKey(boolean isEnble) throws RemoteException {

        }

        @Override
        public void setEnbleTouchPadKey(boolean isEnble) throws RemoteException {

        }

        @Override
        public String getHBServiceVersion() throws RemoteException {
            return version;
        }

        @Override
        public int getHBServiceVersionCode() throws RemoteException {
            return versionCode;
        }

        // Type 1 reads the image at once into mFileBuffer and parses its header, which sets
        // mReady; type 2 only passes the path to BleOTA. With device_type 0 (nothing connected)
        // the path is ignored, so this must be called after connecting.
        @Override
        public void setBinPath(String binAbsolutePath, boolean isAssetfile) throws RemoteException {
            if (device_type == 1) {
                absolutePath = binAbsolutePath;
                HummingBirdControllerService.this.isAssetfile = isAssetfile;
                loadFile(absolutePath, HummingBirdControllerService.this.isAssetfile);
            } else if (device_type == 2) {
                BleOTA.setFilePath(binAbsolutePath);
            }

        }

        // Reads the global setting "pvr_handness", giving -1 when it is not set.
        @Override
        public int getHbHandness() {
            return Settings.Global.getInt(getContentResolver(), "pvr_handness", -1);
        }

        @Override
        public void setDisconnectManuallyFlag(boolean flag) throws RemoteException {
            mIsDisconnectManually = flag;
        }

        // Does nothing while connected or connecting. Otherwise it sets msIsBootConnect and calls
        // the stub's own scanBleDevice, so the switch and permission checks still apply. The scan
        // callbacks then connect straight to OnBootReceiver.sharedMacAddress when that device is
        // seen.
        @Override
        public void setBootReconnect() throws RemoteException {
            if (mConnectionState == BluetoothProfile.STATE_CONNECTED ||
                    mConnectionState == BluetoothProfile.STATE_CONNECTING) {
                return;
            }
            Log.i("HummingBirdControllerService", "setBootReconnect");
            if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                Log.i("HummingBirdControllerService", "start scan by setBootReconnect");
                msIsBootConnect = true;
                scanBleDevice(true);
            }
        }

        @Override
        public void setcalibrationIsEnable(boolean isEnable) throws RemoteException {
            byte[] factory;
            if (isEnable) {
                factory = new byte[]{};
            } else {
                factory = new byte[]{};
            }
            writeValues(factory);
        }

        // For type 1 the upgrade is only scheduled: MSG_BLE_TEST runs beginupgrade 10 s later, so
        // true means scheduled, not started. A running upgrade or a missing mCharBlock gives
        // false. For type 2, BleOTA starts at once when the link is connected and no upgrade is
        // running.
        @Override
        public boolean startUpgrade() throws RemoteException {
            if (device_type == 1) {
                if (mProgramming || mCharBlock == null) {
                    Log.e("HummingBirdControllerService", "OTA is running or mCharBlock is null");
                    return false;
                }
                handler.sendEmptyMessageDelayed(MSG_BLE_TEST, 10000);
                return true;
            } else if (device_type == 2) {
                if (CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED && !BleOTA.mProgramming) {
                    BleOTA.startOTA();
                    Log.i("HummingBirdControllerService", "startUpgrade true");
                    return true;
                } else {
                    Log.i("HummingBirdControllerService", "startUpgrade false");
                    return false;
                }
            }
            return false;
        }

        // Stops the upgrade path for the current type and reports true even when nothing was
        // running.
        @Override
        public boolean stopUpgrade() throws RemoteException {
            if (device_type == 1) {
                stopProgramming();
            } else if (device_type == 2) {
                BleOTA.stopProgramming();
            }
            return true;
        }

        // Type 1 only; empty until a 0x08 reply sets the type.
        @Override
        public String getBLEImageType() throws RemoteException {
            if (mHummingBirdType != null && device_type == 1) {
                return mHummingBirdType;
            }
            return "";
        }

        @Override
        public String getFileImageType() throws RemoteException {
            if (device_type == 1 && mFileImgHdr.imgType != null) {
                return mFileImgHdr.imgType.toString();
            }
            return "";
        }

        @Override
        public long getBLEVersion() throws RemoteException {
            if (device_type == 1) {
                Log.i("HummingBirdControllerService", "mHummingBirdVersion = " + mHummingBirdVersion + "");
                return mHummingBirdVersion;
            }
            return 0;
        }

        // Shifts the type bit out of the file header version, so ver 5 gives 2, on the same scale
        // as mHummingBirdVersion.
        @Override
        public long getFileVersion() throws RemoteException {
            if (device_type == 1) {
                return mFileImgHdr.ver >> 1;
            }
            return 0;
        }

        // Serial number only for a connected type-2 controller; empty otherwise.
        @Override
        public String getHummingBird2SN() throws RemoteException {
            if (CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED && device_type == 2) {
                return finch2SN;
            }
            return "";
        }

        // Returns "stack,app" text. Type 1 reports "0.0" as the first part; type 2 needs both
        // strings from the version replies; any other case gives "0.0,0.0".
        @Override
        public String getControllerVersion() throws RemoteException {
            if (device_type == 1) {
                Log.i("HummingBirdControllerService", "mHummingBirdVersion = " + mHummingBirdVersion + "");
                return "0.0," + mHummingBirdVersion;
            } else if (device_type == 2) {
                if (CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED &&
                        stackVersion != null && appVersion != null
                ) {
                    return stackVersion + "," + appVersion;
                }
            }
            return "0.0,0.0";
        }

        // Stores the hand under "Handedness" in the private preferences "HbServiceData"; commit()
        // writes synchronously before returning.
        @Override
        public void setHbHandednessInSharedPref(int hand) {
            Log.d("HummingBirdControllerService", "setHbHandednessInSharedPref hand=" + hand);
            SharedPreferences preferences = getSharedPreferences("HbServiceData", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("Handedness", hand);
            editor.commit();
            Log.d("HummingBirdControllerService", "setHbHandednessInSharedPref hand=" + hand);
        }

        // Reads the same key, defaulting to 0 when nothing was stored.
        @Override
        public int getHbHandednessBySharedPref() {
            Log.d("HummingBirdControllerService", "getHbHandednessBySharedPref.");
            SharedPreferences preferences = getSharedPreferences("HbServiceData", MODE_PRIVATE);
            int hand = preferences.getInt("Handedness", 0);
            Log.d("HummingBirdControllerService", "getHbHandednessBySharedPref hand=" + hand);
            return hand;
        }

        //给service注册一个回调
        @Override
        public void registerCallback(IHBAIDLServiceCallback cb) {
            // Null callbacks are ignored.
            if (cb != null) {
                mCallbacks.register(cb);
            }

        }

        @Override
        public void unregisterCallback(IHBAIDLServiceCallback cb) {
            if (cb != null) {
                mCallbacks.unregister(cb);
            }

        }
    };

    /**
     * Opens TranslucentActivity in a new task by sending a PendingIntent built with flags 0. A
     * cancelled intent is printed and any other exception is ignored. onStartCommand posts it when
     * the "startBlackScreen" extra is true.
     */
    Runnable startBlackActivityRunnable = new Runnable(){
        public void run() {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            Log.d("HummingBirdControllerService", "mirroring1 - start TranslucentActivity");
            intent.setClass(mContext, TranslucentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

            try {
                mPendingIntent.send();
                Log.d("HummingBirdControllerService", "pendingIntent.send()");
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            } catch (Exception e){
            }

        }

    };
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Runs on the Bluetooth callback thread, not the main thread, for every link change.
        // Events after close() are ignored because close() nulls mBluetoothGatt. The first block
        // does per-type work (native connect state, queue thread, upgrade teardown). The second
        // updates service state, broadcasts and callbacks, guarded so a repeated callback for the
        // same state does not repeat them.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (mBluetoothGatt == null) {
                return;
            }

            BluetoothDevice currentDevice = gatt.getDevice();
            currentDevice.getAddress();

            // CONNECT_STATUS changes first, so getters that read it stop reporting the controller
            // as connected.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                try {
                    Log.e("HummingBirdControllerService", "disconnect ooooooo");
                    CONNECT_STATUS = BluetoothProfile.STATE_DISCONNECTED;
                    if (device_type == 1) {

                        SetConnectState1(false);

                        // Type 1: the queue loop is told to stop, and stopProgramming cancels the
                        // progress timer and broadcasts an upgrade failure if iBlocks and nBlocks
                        // differ.
                        if (mProgramming) {
                            mProgramming = false;
                        }
                        iswritingdone = false;
                        QueueThread = false;
                        stopProgramming();
                    } else if (device_type == 2) {
                        SetConnectState(false);
                        // Type 2: a running upgrade is stopped and reported through BleOTA as a
                        // disconnect error.
                        if (BleOTA.mProgramming) {
                            BleOTA.stopProgramming();
                            BleOTA.broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_DISCENNECT);
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    CONNECT_STATUS = BluetoothProfile.STATE_CONNECTED;
                    // The device type comes from the advertised name. DeviceName can return null,
                    // and the NullPointerException from equals is caught, leaving device_type
                    // unchanged. A type-1 link starts a new queue thread, since QueueThread was
                    // just set true.
                    String deviceName = DeviceName(currentDevice);
                    if (deviceName.equals(finchBleName)) {
                        Log.i("HummingBirdControllerService", "device_type = 1");
                        device_type = 1;
                        QueueThread = true;
                        SetConnectState1(true);
                        new Thread(queueRunnable).start();
                    } else if (deviceName.equals(finch2BleName) || deviceName.equals(finch2BleName2)) {
                        SetConnectState(true);
                        Log.i("HummingBirdControllerService", "device_type = 2");
                        device_type = 2;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            // Drops any pending tx writes on every state change so nothing queued for one link is
            // written on the next.
            clearWriteQueue();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("HummingBirdControllerService", "Connected to GATT server. states = " + status);
                Log.d("HummingBirdControllerService", "connect to " + mDeviceName + " " + mBluetoothDeviceAddress);
                // Runs once per connection: clears the manual flag, cancels the 10-second connect
                // timeout posted by connect(), ends boot-reconnect mode, stops scanning and
                // reports CONNECTE_SUCCESS to listeners.
                if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                    mConnectionState = BluetoothProfile.STATE_CONNECTED;
                    mIsDisconnectManually = false;
                    handler.removeMessages(MSG_DISCOVER_TIMEOUT);
                    msIsBootConnect = false;
                    scanBleDevice(false);
                    callbackStatus(CONNECTE_SUCCESS);
                }

                if (handler != null) {
                    // Starts the discovery loop after 1 s. The handler calls discoverServices
                    // every 500 ms until onServicesDiscovered succeeds and removes the message.
                    handler.sendEmptyMessageDelayed(MSG_DISCOVER_SERVICE, 1000);
                }
                LarkStatus.connectStatus = BluetoothProfile.STATE_CONNECTED;
                updateLarkStatus("larkStatus", BluetoothProfile.STATE_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("HummingBirdControllerService", "Disconnected from GATT server. status = " + status);
                // Sends an all-released key state to the native layer so no key stays pressed
                // after the link drops.
                nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 0, 0);
                // Runs once per drop: broadcasts, notifies listeners, queues a handler disconnect
                // and clears all per-device state before close(). Because close() nulls
                // mBluetoothGatt, the queued disconnect() then returns at its null check.
                if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                    isBleConnected = false;

                    broadCastUpdate(ACTION_BLEPICO_DISCONNECTED);
                    callbackStatus(DISCONNECTE);
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_HUMMINGBIRD_DISCONNECT);
                    }
                    mHummingBirdVersion = 0;
                    mHummingBirdType = null;
                    quatf = null;
                    gyrof = null;
                    accf = null;
                    keyStates = null;
                    device_type = 0;
                    stackVersion = null;
                    appVersion = null;
                    finch2SN = null;
                    trigger = 0;
                    mOTACharIdentify = null;
                    mOTACharBlock = null;
                    close();
                }
                LarkStatus.connectStatus = BluetoothProfile.STATE_DISCONNECTED;
                updateLarkStatus("larkStatus", BluetoothProfile.STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // charList is rebuilt from scratch on every call, including failed ones.
            charList.clear();
            // A successful discovery ends the retry loop started by the connected callback. A
            // failure leaves that loop running, so discovery is tried again every 500 ms.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.removeMessages(MSG_DISCOVER_SERVICE);
                Log.i("HummingBirdControllerService", "BluetoothGatt.GATT_SUCCESS+++++++++++++++");
                mBluetoothDevice = gatt.getDevice();
                serviceList = getSupportedGattServices();
                if (serviceList.size() > 0) {
                    for (int i = 0; i < serviceList.size(); i++) {
                        List<BluetoothGattCharacteristic> characteristics = serviceList.get(i).getCharacteristics();
                        if (characteristics.size() > 0) {
                            for (int j = 0; j < characteristics.size(); j++) {
                                charList.add(characteristics.get(j));
                            }
                        }
                    }
                }

                // Type 2: keeps the OTA identify and block characteristics, found by UUID, for
                // setOTANotification and the read and notify handlers.
                if (device_type == 2) {
                    Iterator<BluetoothGattService> iter = serviceList.iterator();
                    while (iter.hasNext()) {
                        BluetoothGattService service = iter.next();
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (int i = 0; i < characteristics.size(); i++) {
                            BluetoothGattCharacteristic characteristic = characteristics.get(i);
                            String uuid = characteristic.getUuid().toString();
                            if (uuid.equals(GattInfo.UUID_IDENTFY.toString())) {
                                mOTACharIdentify = characteristic;
                            } else if (uuid.equals(GattInfo.UUID_BLOCK.toString())) {
                                mOTACharBlock = characteristic;
                            }
                        }
                    }
                }
                // Type-1 configuration runs on its own thread, so the polling wait inside
                // setCharacteristicNotification does not hold up this callback.
                if (device_type == 1) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (BluetoothGattService bluetoothGattService : serviceList) {
                                bluetoothGattService.getCharacteristics().size();
                            }
                            int api = Build.VERSION.SDK_INT;
                            for (int i = 0; i < serviceList.size(); i++) {
                                BluetoothGattService service = serviceList.get(i);
                                List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                                if (chars.size() == 0) {
                                    Log.e("DeviceActivity", "No characteristics found for this service !!!");
                                    continue;
                                }
                                serviceList.size();
                                Log.e("HummingBirdControllerService", "Configuring service with uuid : " + service.getUuid().toString());
                                if (DeviceInformationServiceProfile.isCorrectService(service)) {
                                    Log.e("HummingBirdControllerService", "Found Device Information Service");
                                }

                                if (service.getUuid().toString().compareTo("") == 0) {
                                    mConnControlService = service;
                                    mCharListCc = mConnControlService.getCharacteristics();
                                }

                                if (TIOADProfile.isCorrectService(service)) {
                                    mOadService = service;
                                    mCharListOad = mOadService.getCharacteristics();
                                    // Exactly two characteristics are required; index 0 becomes
                                    // identify and index 1 block. mCharConnReq is taken from
                                    // mCharListCc, so the connection-control service must come
                                    // earlier in serviceList than the OAD service. Block
                                    // notifications are enabled through the request queue, and
                                    // block writes use no-response mode.
                                    mServiceOk = (mCharListOad.size() == 2);
                                    if (mServiceOk) {
                                        mCharIdentify = mCharListOad.get(0);
                                        mCharBlock = mCharListOad.get(1);
                                        mCharConnReq = mCharListCc.get(1);
                                        setCharacteristicNotification(mCharBlock, true);
                                        mCharBlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    }

                                    Log.e("HummingBirdControllerService", "Found Beken OAD Service");
                                }
                            }
                        }
                    }).start();
                }


                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (mBluetoothGatt == null) {
                        return;
                    }

                    // The connected broadcast goes out 400 ms later on a Timer thread, after
                    // discovery rather than at link-up.
                    Timer connectedTimer = new Timer();
                    connectedTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            broadCastSaveDevice(ACTION_BLEPICO_CONNECTED, mBluetoothDeviceAddress);
                            Log.i("boot", "ACTION_BLEPICO_CONNECTED");
                        }
                    }, 400);

                    // get all UUIDs on device
                    List<BluetoothGattService> services = mBluetoothGatt.getServices();
                    if (services == null) {
                        return;
                    }
                    isBleConnected = true;

                    // Both types enable notifications on the data characteristic in two steps. The
                    // local setCharacteristicNotification routes incoming notifications to this
                    // callback, and writing ENABLE_NOTIFICATION_VALUE to the client configuration
                    // descriptor asks the controller to send them.
                    if (device_type == 1) {
                        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(""));
                        if (service != null) {
                            lastTime = System.currentTimeMillis();
                            BluetoothGattCharacteristic rxCharacteristic = service.getCharacteristic(UUID.fromString(""));
                            if (rxCharacteristic != null) {
                                BluetoothGattDescriptor rxclientConfig = rxCharacteristic.getDescriptor(UUID
                                        .fromString(""));
                                mBluetoothGatt.setCharacteristicNotification(rxCharacteristic, true);
                                if (rxclientConfig != null) {
                                    rxclientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    mBluetoothGatt.writeDescriptor(rxclientConfig);
                                    Log.w("HummingBirdControllerService", "rxCharacteristic != null");
                                }
                            }
                            txCharacteristic = service.getCharacteristic(UUID.fromString(""));
                            if (txCharacteristic != null) {
                                Log.w("HummingBirdControllerService", "txCharacteristic != null");
                                isNewMagDevice = false;

                                // Eight queries are posted 100 ms apart. writeValues still sends
                                // them one at a time, so a write callback that comes late delays
                                // the next query instead of overlapping it.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        writeValues(new byte[]{});
                                    }
                                }, 100);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        writeValues(new byte[]{});
                                    }
                                }, 200);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        writeValues(new byte[]{});
                                    }
                                }, 300);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        writeValues(new byte[]{});
                                    }
                                }, 400);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        writeValues(new byte[]{});
                                    }
                                }, 500);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        writeValues(new byte[]{});
                                    }
                                }, 600);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        writeValues(new byte[]{});
                                    }
                                }, 700);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        writeValues(new byte[]{});
                                    }
                                }, 800);
                            }
                        }
                    } else if (device_type == 2) {
                        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(""));
                        if (service != null) {
                            lastTime = System.currentTimeMillis();
                            BluetoothGattCharacteristic rxCharacteristic = service.getCharacteristic(UUID.fromString(""));
                            if (rxCharacteristic != null) {
                                BluetoothGattDescriptor rxclientConfig = rxCharacteristic.getDescriptor(UUID
                                        .fromString(""));
                                mBluetoothGatt.setCharacteristicNotification(rxCharacteristic, true);
                                if (rxclientConfig != null) {
                                    rxclientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    mBluetoothGatt.writeDescriptor(rxclientConfig);
                                    Log.w("HummingBirdControllerService", "rxCharacteristic != null");
                                }
                            }
                            txCharacteristic = service.getCharacteristic(UUID.fromString(""));
                            if (txCharacteristic != null) {
                                Log.w("boot", "txCharacteristic != null");
                                // Both bulk replies are expected again for this new link.
                                isBootDataSucess1 = false;
                                isBootDataSucess2 = false;

                                // request the large MTU
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message message = handler.obtainMessage();
                                        message.what = MSG_ONBOOT_BLE_SET_MTU;
                                        message.arg1 = MTU_LENGTH_LARGE;
                                        handler.sendMessage(message);
                                        Log.i("boot", "MTU_LENGTH_LARGE");
                                    }
                                }, 80);

                                // Checked 600 ms after discovery on a Timer thread. The queries
                                // are posted to the main handler at offsets from 10 to 1050 ms,
                                // twenty-two in all, and each goes through writeValues.
                                Timer timer = new Timer();
                                // query the controller one item at a time if the boot data did not arrive
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (!isBootDataSucess1) {

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    writeValues(new byte[]{});
                                                }
                                            }, 10);

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    writeValues(new byte[]{});
                                                }
                                            }, 60);

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 110);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 150);

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 200);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 250);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 300);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 350);

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 400);

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 450);

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 500);

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 550);

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 600);

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 650);


                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 700);

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 750);

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 800);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 850);

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 900);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 950);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 1000);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeValues(new byte[]{});
                                                }
                                            }, 1050);
                                        }
                                    }
                                }, 600);
                            }

                        }
                    }
                } else {
                    isBleConnected = false;
                    Log.w("HummingBirdControllerService", "onServicesDiscovered received: " + status);
                }

            } else {
                // A failed discovery is reported with the OTA-failed broadcast.
                Log.e("HummingBirdControllerService", "Service discovery failed");
                Intent intent = new Intent(ACION_BLE_OTA_FAILED);
                sendBroadcast(intent);
            }
        }

        // The MTU is recorded only on success. At the large MTU, the first bulk query, whose third
        // byte 0xf2 matches the 0xf2 reply case, goes out after 80 ms. Checks at 300 and 500 ms
        // fall back to the default MTU if the 0xf2 or 0xf3 reply is still missing. Each check sets
        // MTU_LENGTH_STATE to 23 before requesting it, so at most one of the two sends a fallback
        // request.
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d("boot", mtu + "" + "");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MTU_LENGTH_STATE = mtu;
                if (MTU_LENGTH_STATE == MTU_LENGTH_LARGE) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] versionQuery = new byte[5];
                            versionQuery[0] = (byte) 0x8a;
                            versionQuery[1] = 0x02;
                            versionQuery[2] = (byte) 0xf2;
                            versionQuery[3] = (byte) 0x51;
                            writeValues(versionQuery);
                            Log.i("boot", "queryCmd0");
                        }
                    }, 80);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MTU_LENGTH_STATE == MTU_LENGTH_LARGE
                                    && (!isBootDataSucess1)) {
                                MTU_LENGTH_STATE = MTU_LENGTH_DEFAULT;
                                Message message = handler.obtainMessage();
                                message.what = MSG_ONBOOT_BLE_SET_MTU;
                                message.arg1 = MTU_LENGTH_DEFAULT;
                                handler.sendMessage(message);
                                Log.i("boot", "MTU_LENGTH_DEFAULT");
                            }
                        }
                    }, 300);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MTU_LENGTH_STATE == MTU_LENGTH_LARGE
                                    && (!isBootDataSucess2)) {
                                MTU_LENGTH_STATE = MTU_LENGTH_DEFAULT;
                                Message message = handler.obtainMessage();
                                message.what = MSG_ONBOOT_BLE_SET_MTU;
                                message.arg1 = MTU_LENGTH_DEFAULT;
                                handler.sendMessage(message);
                                Log.i("boot", "MTU_LENGTH_DEFAULT");
                            }
                        }
                    }, 500);
                }
            }

        }

        // Type 1: releases a blocking read waiter and completes the matching non-blocking request,
        // matched by characteristic object identity. Type 2: successful reads of the OTA block and
        // identify characteristics go to BleOTA.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("HummingBirdControllerService", "onCharacteristicRead");
            final byte[] data = characteristic.getValue();
            String uuid = characteristic.getUuid().toString();
            if (device_type == 1) {
                if (blocking) {
                    unlockBlockingThread(status);
                }
                if (nonBlockQueue.size() > 0) {
                    lock.lock();

                    for (int i = 0; i < nonBlockQueue.size(); i++) {
                        bleRequest it = nonBlockQueue.get(i);
                        if (it.characteristic == characteristic) {
                            it.status = bleRequestStatus.done;
                            nonBlockQueue.remove(i);
                            break;
                        }
                    }
                    lock.unlock();
                }
                int i = 0;
                for (i = 0; i < charList.size(); i++) {
                    BluetoothGattCharacteristic mlist = charList.get(i);
                    String muuid = mlist.getUuid().toString();
                    if (muuid.equals(uuid)) {
                        break;
                    }
                }
            }
            if (device_type == 2) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (uuid.equals(GattInfo.UUID_BLOCK.toString())) {
                        BleOTA.getOTANotifyData(data);
                    } else if (uuid.equals(GattInfo.UUID_IDENTFY.toString())) {
                        BleOTA.getDeviceVersion(data);
                    }
                }
            }
        }

        // A completed tx write of either type frees isWriting and sends the next queued payload.
        // For type 2, no-response writes to the OTA block characteristic report 1 on success and 2
        // on failure to BleOTA.setBlockIndex. For type 1, the blocking waiter is released under
        // mWaitTimeoutLock, the lock the waiters hold for their timeout test, so either the
        // callback status or the timeout takes effect, not both.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (device_type == 1) {
                if (characteristic.getUuid().equals(UUID.fromString(""))) {
                    isWriting = false;
                    nextWrite();
                }
            } else if (device_type == 2) {
                if (characteristic.getUuid().equals(UUID.fromString(""))) {
                    isWriting = false;
                    nextWrite();
                }
                if (characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                    if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(GattInfo.UUID_BLOCK)) {

                        BleOTA.setBlockIndex(1);
                    } else if (status != BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(GattInfo.UUID_BLOCK)) {
                        BleOTA.setBlockIndex(2);
                    }
                }
            }
            if (device_type == 1) {
                mWaitTimeoutLock.lock();
                if (blocking) {
                    Log.d("HummingBirdControllerService", "get back data blockReq unlock");
                    unlockBlockingThread(status);
                }
                mWaitTimeoutLock.unlock();
                if (nonBlockQueue.size() > 0) {
                    lock.lock();
                    for (int i = 0; i < nonBlockQueue.size(); i++) {
                        bleRequest it = nonBlockQueue.get(i);
                        if (it.characteristic == characteristic) {
                            it.status = bleRequestStatus.done;
                            nonBlockQueue.remove(i);
                            break;
                        }
                    }
                    lock.unlock();
                }
                String uuid = characteristic.getUuid().toString();
                int i = 0;
                for (i = 0; i < charList.size(); i++) {
                    BluetoothGattCharacteristic mlist = charList.get(i);
                    String muuid = mlist.getUuid().toString();
                    if (muuid.equals(uuid)) {
                        break;
                    }
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e("HummingBirdControllerService", "GATT error: status=" + status);
                }
            }
        }


        // Completes a blocking descriptor write started by sendBlockingNotifySetting; this path
        // does not take mWaitTimeoutLock.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("HummingBirdControllerService", "onDescriptorWrite");
            if (blocking) {
                unlockBlockingThread(status);
            }
        }


        // Entry point for notifications. Type 2 sends OTA notifications to BleOTA and parses data
        // packets; type 1 tracks OTA identify and block-request notifications and parses its own
        // data packets.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            String uuid = characteristic.getUuid().toString();
            if (device_type == 2) {
                if (uuid.equals(GattInfo.UUID_BLOCK.toString())) {
                    BleOTA.getOTANotifyData(data);
                } else if (uuid.equals(GattInfo.UUID_IDENTFY.toString())) {
                    BleOTA.getDeviceVersion(data);
                }
                if (uuid.equals("".toString())) {
                    // Each type-2 data notification is counted and timestamped before any checks.
                    PacakgeNum++;
                    currentTime1 = System.nanoTime();
                    byte[] value = characteristic.getValue();
                    int head = value[0] & 0xff;
                    if (null == value || value.length < 20) {
                        Log.e("HummingBirdControllerService", "data missed!");
                        return;
                    }
                    // A 0xa8 first byte marks a reply to a query. Byte 2 selects the item, the
                    // payload starts at byte 3, and its length is value[1] - 2, the count given to
                    // copyPayload. Packets under 20 bytes were dropped just above.
                    if (0xa8 == head) {
                        // key holds value[2] sign-extended, so 0xf2 arrives as -14. The (byte)
                        // casts on the labels also give -14, which lets the 0xf0 to 0xf3 cases
                        // match.
                        int key = value[2];
                        switch (key) {
                            case (byte) 0xf0:
                                Log.i("boot", "");
                                Log.i("boot", "calibrationEnabledret = " + value[3]);
                                break;
                            case (byte) 0xf1:
                                Log.i("boot", "");
                                Log.i("boot", "calibrationIsEnabled = " + value[3]);
                                break;
                            case (byte) 0xf2:
                                Log.i("boot", "");
                                // First bulk reply: marks success, asks for the second bulk item
                                // (third byte 0xf3) 10 ms later, and decodes the block when the
                                // packet reaches index 123, the last byte decodeControllerInfo
                                // reads for index 0.
                                isBootDataSucess1 = true;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        byte[] infoQuery = new byte[5];
                                        infoQuery[0] = (byte) 0x8a;
                                        infoQuery[1] = 0x02;
                                        infoQuery[2] = (byte) 0xf3;
                                        infoQuery[3] = 0x0f;
                                        writeValues(infoQuery);
                                        Log.i("boot", "queryCmd1");
                                    }
                                }, 10);
                                if (value.length > 123) {
                                    decodeControllerInfo(value, 0);
                                }
                                break;
                            case (byte) 0xf3:
                                Log.i("boot", "");
                                // Second bulk reply: the handshake is complete, so the MTU drops
                                // back to the default 10 ms later. The block is decoded when more
                                // than 120 bytes arrived.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (MTU_LENGTH_STATE == MTU_LENGTH_LARGE) {
                                            MTU_LENGTH_STATE = MTU_LENGTH_DEFAULT;
                                            Message message = handler.obtainMessage();
                                            message.what = MSG_ONBOOT_BLE_SET_MTU;
                                            message.arg1 = MTU_LENGTH_DEFAULT;
                                            handler.sendMessage(message);
                                            Log.i("boot", "MTU_LENGTH_DEFAULT");
                                        }
                                    }
                                }, 10);
                                isBootDataSucess2 = true;
                                if (value.length > 120) {
                                    decodeControllerInfo(value, 1);
                                }
                                break;
                            case 0x01:
                                Log.i("boot", "" + value[3]);
                                // The controller reports its own type in value[3]. If that differs
                                // from the name-based device_type, the link is torn down and the
                                // type is reset to 0.
                                byte type = value[3];
                                if (device_type != type) {
                                    disconnect();
                                    close();
                                    mBluetoothGatt = null;
                                    device_type = 0;
                                }
                                break;
                            // Items 0x02 to 0x05 fill magData 16 bytes at a time at offsets 0, 16,
                            // 32 and 48; only the last chunk triggers decoding.
                            case 0x02:
                                Log.i("boot", "");
                                byte len1 = value[1];
                                copyPayload(value, len1 - 2, magData, 0);
                                StringBuilder packetHex = new StringBuilder("");
                                for (int i = 0; i < value.length; i++) {
                                    String hex = Integer.toHexString(value[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        packetHex.append(0);
                                    }
                                    packetHex.append(hex);
                                }
                                Log.d("boot", "" + packetHex.toString());
                                break;
                            case 0x03:
                                Log.i("boot", "");
                                byte len2 = value[1];
                                copyPayload(value, len2 - 2, magData, 16);
                                StringBuilder packetHex1 = new StringBuilder("");
                                for (int i = 0; i < value.length; i++) {
                                    String hex = Integer.toHexString(value[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        packetHex1.append(0);
                                    }
                                    packetHex1.append(hex);
                                }
                                Log.d("boot", "" + packetHex1.toString());
                                break;
                            case 0x04:
                                Log.i("boot", "");
                                byte len3 = value[1];
                                copyPayload(value, len3 - 2, magData, 32);
                                StringBuilder packetHex2 = new StringBuilder("");
                                for (int i = 0; i < value.length; i++) {
                                    String hex = Integer.toHexString(value[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        packetHex2.append(0);
                                    }
                                    packetHex2.append(hex);
                                }
                                Log.d("boot", "" + packetHex2.toString());
                                break;
                            case 0x05:
                                Log.i("boot", "");
                                byte len4 = value[1];
                                copyPayload(value, len4 - 2, magData, 48);
                                StringBuilder packetHex3 = new StringBuilder("");
                                for (int i = 0; i < value.length; i++) {
                                    String hex = Integer.toHexString(value[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        packetHex3.append(0);
                                    }
                                    packetHex3.append(hex);
                                }
                                Log.d("boot", "" + packetHex3.toString());

                                StringBuilder builder1 = new StringBuilder("");
                                for (int i = 0; i < magData.length; i++) {
                                    String hex = Integer.toHexString(magData[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        builder1.append(0);
                                    }
                                    builder1.append(hex);
                                }
                                Log.d("boot", "" + builder1.toString());
                                // A first byte of 0xff means there is no stored calibration, so
                                // nothing is decoded. Otherwise the 64 bytes become 16
                                // little-endian floats.
                                if (magData[0] == (byte) 0xff) {
                                    Log.d("", "");
                                    break;
                                }
                                float Mcoeff[] = new float[16];
                                for (int i = 0; i < 16; i++) {
                                    Mcoeff[i] = HummingBirdControllerService.byte2float(magData, i * 4);
                                }
                                DecodeMagCalibrationCoefficient2(Mcoeff);
                                break;
                            case 0x06:
                                Log.i("boot", "");
                                break;
                            // Items 0x07 to 0x09 fill mgsensor at offsets 0, 16 and 32. The third
                            // chunk has room for only 4 bytes, so copyPayload stops there. The
                            // full 36 bytes decode as nine floats unless the first byte is 0xff.
                            case 0x07:
                                Log.i("boot", "");
                                byte len5 = value[1];
                                copyPayload(value, len5 - 2, mgsensor, 0);
                                break;
                            case 0x08:
                                Log.i("boot", "");
                                byte len6 = value[1];
                                copyPayload(value, len6 - 2, mgsensor, 16);
                                break;
                            case 0x09:
                                Log.i("boot", "");
                                byte len7 = value[1];
                                copyPayload(value, len7 - 2, mgsensor, 32);
                                StringBuilder packetHex4 = new StringBuilder("");
                                for (int i = 0; i < mgsensor.length; i++) {
                                    String hex = Integer.toHexString(mgsensor[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        packetHex4.append(0);
                                    }
                                    packetHex4.append(hex);
                                }
                                Log.d("boot", "mgsensor = " + packetHex4.toString());
                                if (mgsensor[0] == (byte) 0xff) {
                                    Log.d("", "mgsensor ff data");
                                    break;
                                }
                                float coeff[] = new float[9];
                                for (int i = 0; i < 9; i++) {
                                    coeff[i] = HummingBirdControllerService.byte2float(mgsensor, i * 4);
                                }
                                DecodeGyroCoefficient2(coeff);
                                break;
                            // MAC bytes arrive least significant first, so the hex text is built
                            // by walking them backwards. The length is clamped to the packet, and
                            // the result is only logged.
                            case 0x0d:
                                Log.i("boot", "");
                                int len10 = Math.max(0, Math.min(value[1] - 2, value.length - 3));
                                byte[] mac = new byte[len10];
                                for (int a = 0; a < len10; a++) {
                                    mac[a] = value[a + 3];
                                }
                                StringBuilder mc = new StringBuilder("");
                                for (int i = mac.length - 1; i >= 0; i--) {
                                    String hex = Integer.toHexString(mac[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        mc.append(0);
                                    }
                                    mc.append(hex);
                                }
                                Log.d("boot", "Mac" + mc.toString());
                                break;
                            // 0x0e fills the first 16 serial bytes; 0x0f adds the 17th and then
                            // checks all 17.
                            case 0x0e:
                                Log.i("boot", "");
                                byte len11 = value[1];
                                copyPayload(value, len11 - 2, mdeviceSN, 0);
                                break;
                            case 0x0f:
                                Log.i("boot", "");
                                mdeviceSN[16] = value[3];
                                StringBuilder mSN = new StringBuilder("");
                                // The serial is accepted only when every byte is an ASCII letter
                                // or digit; any other byte replaces it with a fixed digit string.
                                // Either result is passed to the native layer.
                                boolean isChar = true;

                                for (int i = 0; i < mdeviceSN.length; i++) {
                                    char mchar = (char) (mdeviceSN[i] & 0xFF);
                                    if (('0' <= mchar && mchar <= '9') || ('A' <= mchar && mchar <= 'Z') || ('a' <= mchar && mchar <= 'z')) {
                                        mSN.append(Character.toString(mchar));
                                    } else {
                                        isChar = false;
                                        break;
                                    }
                                }
                                if (isChar) {
                                    finch2SN = mSN.toString();
                                    Log.d("boot", "" + finch2SN);
                                } else {
                                    finch2SN = "0123456789";
                                    Log.d("boot", "SN is null");
                                }
                                setFinch2SN(finch2SN);
                                break;
                            case 0x10:
                                Log.i("boot", "");
                                boolean calibrationFlag;
                                if ((value[3] & 0xff) == 1) {
                                    calibrationFlag = true;
                                } else {
                                    calibrationFlag = false;
                                }
                                FactoryCalibrationFlag(calibrationFlag);
                                Log.i("boot", "calibrationFlag =" + calibrationFlag);
                                break;
                            case 0x11:
                                Log.i("boot", "");
                                // Big-endian raw temperature, value[3] high. Raw 3268 gives 3268 /
                                // 326.8 + 25 = 35.0. The value is only logged.
                                int iTemperature = (((value[3] & 0xFF) << 8) & 0x0000FF00) | (value[4] & 0xFF);
                                float temp = (float) iTemperature * 1 / 326.8f + 25;
                                Log.i("boot", "temperature =" + temp);
                                break;
                            case 0x12:
                                Log.i("boot", "");
                                int len13 = value[1] - 2;

                                copyPayload(value, len13, mdeviceVersion, 0);
                                break;
                            case 0x13:
                                Log.i("boot", "");
                                // value[1] - 2 payload bytes land at offset 16. The text length is
                                // that count plus the 16 bytes from 0x12, capped at 32. Once at
                                // least 29 characters exist, characters 18 to 21 become
                                // stackVersion and 25 to 28 appVersion.
                                byte len14 = (byte) (value[1]);
                                copyPayload(value, len14 - 2, mdeviceVersion, 16);
                                StringBuilder builder = new StringBuilder("");
                                int versionLen = Math.min(len14 + 16 - 2, mdeviceVersion.length);
                                for (int i = 0; i < versionLen; i++) {
                                    char bit = (char) (mdeviceVersion[i] & 0xFF);
                                    builder.append(Character.toString(bit));
                                }
                                if (builder.length() >= 29) {
                                    stackVersion = builder.substring(18, 22);
                                    appVersion = builder.substring(25, 29);
                                }
                                Log.d("boot", "version" + builder.toString());
                                break;
                            case 0x14:
                                Log.i("boot", "");
                                Log.i("boot", "" + (value[3] & 0xff));
                                break;
                            case 0x15:
                                Log.i("boot", "");
                                // A 0xff in value[3] means there is no record. Otherwise the
                                // temperature is read low byte first (value[4] high), and each
                                // offset is a signed little-endian 16-bit value times 0.061035156;
                                // raw 164 gives about 10.01.
                                if (value[3] == (byte) 0xff) {
                                    Log.d("boot", "");
                                    break;
                                }
                                int iTemperature1 = (((value[4] & 0xFF) << 8) & 0x0000FF00) | (value[3] & 0xFF);
                                float temperature = (float) iTemperature1 * 1 / 326.8f + 25;
                                float offsetX = (short) (value[12] << 8 | (value[11] & 0xFF)) * 0.061035156f;
                                float offsetY = (short) (value[14] << 8 | (value[13] & 0xFF)) * 0.061035156f;
                                float offsetZ = (short) (value[16] << 8 | (value[15] & 0xFF)) * 0.061035156f;
                                SetGyroYoffSet(temperature, offsetX, offsetY, offsetZ);
                                Log.i("boot", "temperature1 = " + temperature + "" + offsetX + "," + offsetY + "," + offsetZ);
                                break;
                            // Same layout as 0x15, for the second temperature record.
                            case 0x16:
                                Log.i("boot", "");
                                if (value[3] == (byte) 0xff) {
                                    Log.d("boot", "");
                                    break;
                                }
                                int iTemperature2 = (((value[4] & 0xFF) << 8) & 0x0000FF00) | (value[3] & 0xFF);
                                float temperature1 = (float) iTemperature2 * 1 / 326.8f + 25;
                                float offsetX1 = (short) (value[12] << 8 | (value[11] & 0xFF)) * 0.061035156f;
                                float offsetY1 = (short) (value[14] << 8 | (value[13] & 0xFF)) * 0.061035156f;
                                float offsetZ1 = (short) (value[16] << 8 | (value[15] & 0xFF)) * 0.061035156f;
                                SetGyroYoffSet(temperature1, offsetX1, offsetY1, offsetZ1);
                                Log.i("boot", "temperature2 = " + temperature1 + "" + offsetX1 + "," + offsetY1 + "," + offsetZ1);
                                break;
                            case 0x17:
                                Log.i("boot", "");
                                // Logs the hardware version and five product characters from
                                // value[4] to value[8].
                                byte hardVer = value[3];
                                Log.i("boot", "HardWareVersion = " + hardVer);
                                StringBuilder Pcode = new StringBuilder("");
                                for (int i = 0; i < 5; i++) {
                                    char paChar = (char) (value[4 + i] & 0xff);
                                    Pcode.append(Character.toString(paChar));
                                }
                                Log.i("boot", "Product = " + Pcode);

                                break;
                        }
                    }

                    // Every data packet that passed the length check, replies included, is passed
                    // whole to the native parser.
                    lastTime1 = currentTime1;
                    nativeBleData(characteristic.getValue());
                }
            }
            if (device_type == 1) {
                // Type-1 identify notification: 16-bit version and length built from bytes 0-1 and
                // 2-3, with the type letter taken from the version's low bit. ver 5, for example,
                // gives type 'b' and lark2version 2.
                if (mCharIdentify != null && uuid.equals(mCharIdentify.getUuid().toString())) {
                    mTargImgHdr.ver = Conversion.buildUint16(data[1], data[0]);
                    mTargImgHdr.imgType = ((mTargImgHdr.ver & 1L) == 1) ? 'b' : 'a';
                    mTargImgHdr.len = Conversion.buildUint16(data[3], data[2]);
                    lark2version = mTargImgHdr.ver >> 1;
                } else if (mCharBlock != null && uuid.equals(mCharBlock.getUuid().toString())) {
                    long blockReq = Conversion.buildUint16(data[1], data[0]);
                    Log.e("HummingBirdControllerService", "get back data blockReq: " + blockReq + ", nBlocks:" + mProgInfo.nBlocks);
                    if ((mProgInfo.nBlocks == blockReq) && mProgramming) {
                        Log.e("HummingBirdControllerService", "nBlock " + mProgInfo.nBlocks + " iBlock " + mProgInfo.iBlocks + "ready to stop OTA");
                        stopProgramming();
                    } else {
                        mLock.lock();
                        if (blockReq == lastBlockReq) {
                            iblockCount++;
                            if (iblockCount >= 3) {
                                blockSet = blockReq - 1;
                            }
                        } else {
                            lastBlockReq = blockReq;
                            iblockCount = 0;
                        }
                        mLock.unlock();
                        if ((iblockCount >= 3 && blockReq > blockSet) || ((mProgInfo.nBlocks - blockReq < 3) && (iblockCount >= 1))) {
                            mLock.lock();
                            if (blockReq != 0) {
                                mProgInfo.iBlocks = blockReq - 1;
                                mProgInfo.iBytes = mProgInfo.iBlocks * OAD_BLOCK_SIZE;
                            } else {
                                mProgInfo.iBlocks = blockReq;
                                mProgInfo.iBytes = mProgInfo.iBlocks * OAD_BLOCK_SIZE;
                            }
                            blockSet = blockReq;
                            iblockCount = 0;
                            mLock.unlock();
                        }
                    }
                }
                // Type-1 data characteristic: 0xa8 replies are parsed by value[2] and end the
                // callback without reaching the native layer; other packets are sensor frames.
                if (characteristic.getUuid().equals(UUID.fromString(""))) {
                    currentTime = System.currentTimeMillis();
                    byte[] value = characteristic.getValue();
                    int head = value[0] & 0xff;
                    if (0xa8 == head) {
                        Log.d("HummingBirdControllerService", "received commands from HB");
                        switch (value[2]) {
                            case 0x02://get gyro matrix
                                // Gyro matrix bytes are the payload clamped to the packet. An
                                // empty payload or a leading 0xff counts as no calibration and
                                // ends the callback.
                                int len1 = Math.max(0, Math.min(value[1] - 2, value.length - 3));
                                byte[] gyroMatrix = new byte[len1];
                                for (int a = 0; a < len1; a++) {
                                    gyroMatrix[a] = value[a + 3];
                                }
                                StringBuilder gyroHex = new StringBuilder("");
                                for (int i = 0; i < value.length; i++) {
                                    String hex = Integer.toHexString(value[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        gyroHex.append(0);
                                    }
                                    gyroHex.append(hex);
                                }
                                Log.d("HummingBirdControllerService", "" + gyroHex.toString());

                                if (gyroMatrix.length == 0 || gyroMatrix[0] == (byte) 0xff) {
                                    Log.d("HummingBirdControllerService", "");
                                    return;
                                }
                                HummingBirdControllerService.DecodeGyroCoefficient(gyroMatrix);
                                break;
                            // Type 1 numbers its magnetometer chunks 0x03 to 0x06 for offsets 0,
                            // 16, 32 and 48, while type 2 uses 0x02 to 0x05 for the same offsets.
                            case 0x03:
                                int len2 = value[1];
                                copyPayload(value, len2 - 2, magData, 0);
                                StringBuilder builder = new StringBuilder("");
                                for (int i = 0; i < value.length; i++) {
                                    String hex = Integer.toHexString(value[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        builder.append(0);
                                    }
                                    builder.append(hex);
                                }
                                Log.d("HummingBirdControllerService", "" + builder.toString());
                                break;
                            case 0x04:
                                int len3 = value[1];
                                copyPayload(value, len3 - 2, magData, 16);
                                StringBuilder builder1 = new StringBuilder("");
                                for (int i = 0; i < value.length; i++) {
                                    String hex = Integer.toHexString(value[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        builder1.append(0);
                                    }
                                    builder1.append(hex);
                                }
                                Log.d("HummingBirdControllerService", "" + builder1.toString());
                                break;
                            case 0x05:
                                int len4 = value[1];
                                copyPayload(value, len4 - 2, magData, 32);
                                StringBuilder builder2 = new StringBuilder("");
                                for (int i = 0; i < value.length; i++) {
                                    String hex = Integer.toHexString(value[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        builder2.append(0);
                                    }
                                    builder2.append(hex);
                                }
                                Log.d("HummingBirdControllerService", "" + builder2.toString());
                                break;
                            case 0x06:
                                int len5 = value[1];
                                copyPayload(value, len5 - 2, magData, 48);
                                StringBuilder builder3 = new StringBuilder("");
                                for (int i = 0; i < magData.length; i++) {
                                    String hex = Integer.toHexString(magData[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        builder3.append(0);
                                    }
                                    builder3.append(hex);
                                }
                                Log.d("HummingBirdControllerService", "" + builder3.toString());
                                if (magData[0] == (byte) 0xff) {
                                    Log.d("", "");
                                    return;
                                }
                                // isNewMagDevice, set by a 0x09 reply, selects the decode variant.
                                if (isNewMagDevice) {
                                    DecodeMagCalibrationCoefficient(magData, 1);
                                } else {
                                    DecodeMagCalibrationCoefficient(magData, 0);
                                }
                                break;
                            case 0x08:
                                // 16-bit value from value[3] (low) and value[4] (high). The value
                                // halved is the version, and its low bit selects one of two type
                                // strings; 5 gives version 2 with the odd branch. MSG_BLE_VERSION
                                // then broadcasts both.
                                int cmdLen = (value[3] & 0xff) + (value[4] & 0xff) * 256;
                                mHummingBirdVersion = cmdLen / 2;
                                if (cmdLen % 2 == 0) {
                                    mHummingBirdType = "";
                                } else {
                                    mHummingBirdType = "";
                                }

                                if (handler != null) {
                                    handler.sendEmptyMessage(MSG_BLE_VERSION);
                                    Log.d("HummingBirdControllerService", "mHummingBirdVersion = " + mHummingBirdVersion +
                                            ",mHummingBirdType = " + mHummingBirdType);
                                }
                                break;
                            case 0x09:
                                int flagData = value[3] & 0xff;
                                if (flagData == 0x01) {
                                    isNewMagDevice = true;
                                } else {
                                    isNewMagDevice = false;
                                }
                                Log.d("", "flagData = " + flagData);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    StringBuilder packetHex = new StringBuilder("");
                    for (int i = 0; i < value.length; i++) {
                        String hex = Integer.toHexString(value[i] & 0xFF);
                        if (hex.length() < 2) {
                            packetHex.append(0);
                        }
                        packetHex.append(hex);
                    }

                    // An identical consecutive frame is dropped; the hex texts are compared
                    // ignoring case.
                    if (null != lastHummingBirdData &&
                            packetHex.toString().equalsIgnoreCase(lastHummingBirdData)) {
                        Log.e("HummingBirdControllerService", "data duplicate!");
                        return;
                    }
                    lastHummingBirdData = packetHex.toString();
                    // Only 20-byte frames are decoded, and only when crc8_xCal over the first 19
                    // bytes equals byte 19.
                    if (null != value && value.length == 20) {
                        byte crcData = value[value.length - 1];
                        if (crc8_xCal(value, value.length - 1) != crcData) {
                            Log.e("HummingBirdControllerService", "data missed!");
                            return;
                        }
                        decodeByteArray(value);

                    } else {
                        Log.e("HummingBirdControllerService", "data missed!");
                        return;
                    }

                    PacakgeNum++;
                    // Every five seconds or more, the frame count is sent to the handler in arg1
                    // and counting restarts.
                    if (currentTime - lastTime > 5000) {
                        lastTime = currentTime;
                        Log.d("", "5s receive package number : " + PacakgeNum);
                        Message message = handler.obtainMessage();
                        message.what = MSG_BLE_PACKAGE_NUMBER;
                        message.arg1 = PacakgeNum;
                        handler.sendMessage(message);
                        PacakgeNum = 0;
                    }
                    // The native layer gets both the raw frame and the key and touchpad state
                    // decoded by decodeByteArray.
                    nativeSensorEvent(characteristic.getValue());
                    nativeLark2KeyEvent(TouchpadX, TouchpadY, HomeKeyPress, AppKeyPress,
                            ClickKeyPress, VolumeUpKeyPress, VolumeDownKeyPress, BatteryLevel);
                }

            }

        }

        // Copies count payload bytes, starting at value[3], into dest at destPos. The count is
        // clamped by both the bytes left in the packet and the room left in dest, and a zero or
        // negative count copies nothing. A 20-byte packet with count 16 into a 36-byte buffer at
        // 32 copies min(16, 17, 4) = 4 bytes.
        private void copyPayload(byte[] value, int count, byte[] dest, int destPos) {
            int n = Math.min(count, Math.min(value.length - 3, dest.length - destPos));
            for (int a = 0; a < n; a++) {
                dest[destPos + a] = value[a + 3];
            }
        }

        // Decodes one bulk reply. Index 0 takes 64 magnetometer bytes from value[7], 36 gyro bytes
        // from value[71] and 17 serial bytes from value[107], so value must reach index 123. Index
        // 1 takes 29 version characters from value[3], two temperature-and-offset records at 32
        // and 46, and the factory flag at 67. It decodes gyro coefficients from mgsensor, which
        // only index 0 fills, so the 0xf2 reply must be processed first, as the query order
        // ensures.
        private void decodeControllerInfo(byte[] value, int index) {
            if (index == 0) {
                int start = 7;
                for (int i = 0; i < 64; i++) {
                    magData[i] = value[i + start];
                }
                float[] magD = new float[16];
                for (int i = 0; i < 16; i++) {
                    magD[i] = HummingBirdControllerService.byte2float(magData, i * 4);
                }
                DecodeMagCalibrationCoefficient2(magD);
                for (int i = 0; i < 36; i++) {
                    mgsensor[i] = value[i + 71];
                }
                start = 107;
                for (int i = 0; i < 17; i++) {
                    mdeviceSN[i] = value[i + start];
                }
                StringBuilder SNB = new StringBuilder("");
                boolean isChar = true;
                for (int i = 0; i < mdeviceSN.length; i++) {
                    char mchar = (char) (mdeviceSN[i] & 0xFF);
                    if (('0' <= mchar && mchar <= '9') || ('A' <= mchar && mchar <= 'Z') || ('a' <= mchar && mchar <= 'z')) {
                        SNB.append(Character.toString(mchar));
                    } else {
                        isChar = false;
                        break;
                    }
                }
                if (isChar) {
                    finch2SN = SNB.toString();
                    Log.d("boot", "" + finch2SN);
                } else {
                    finch2SN = "0123456789";
                    Log.d("boot", "SN is null");
                }
                setFinch2SN(finch2SN);
            } else if (index == 1) {
                int start = 3;
                for (int i = 0; i < 29; i++) {
                    mdeviceVersion[i] = value[i + start];
                }
                StringBuilder builder = new StringBuilder("");
                for (int i = 0; i < 29; i++) {
                    char bit = (char) (mdeviceVersion[i] & 0xFF);
                    builder.append(Character.toString(bit));
                }
                stackVersion = builder.substring(18, 22);
                appVersion = builder.substring(25, 29);
                Log.d("boot", "version" + builder.toString());
                // The raw temperature is taken as a signed 16-bit value here, so 0xFFFF counts as
                // -1 and gives about 24.997.
                short iTemperature1 = (short) (((value[33] & 0xFF) << 8) | (value[32] & 0xFF));
                float temperature = (float) iTemperature1 * 1 / 326.8f + 25;
                float offsetX = (short) (value[41] << 8 | (value[40] & 0xFF)) * 0.061035156f;
                float offsetY = (short) (value[43] << 8 | (value[42] & 0xFF)) * 0.061035156f;
                float offsetZ = (short) (value[45] << 8 | (value[44] & 0xFF)) * 0.061035156f;
                SetGyroYoffSet(temperature, offsetX, offsetY, offsetZ);
                Log.i("boot", "temperature1 = " + temperature + "" + offsetX + "," + offsetY + "," + offsetZ);

                short iTemperature2 = (short) (((value[47] & 0xFF) << 8) | (value[46] & 0xFF));
                float temperature1 = (float) iTemperature2 * 1 / 326.8f + 25;
                float offsetX1 = (short) (value[55] << 8 | (value[54] & 0xFF)) * 0.061035156f;
                float offsetY1 = (short) (value[57] << 8 | (value[56] & 0xFF)) * 0.061035156f;
                float offsetZ1 = (short) (value[59] << 8 | (value[58] & 0xFF)) * 0.061035156f;
                SetGyroYoffSet(temperature1, offsetX1, offsetY1, offsetZ1);
                Log.i("boot", "temperature2 = " + temperature1 + "" + offsetX1 + "," + offsetY1 + "," + offsetZ1);

                boolean calibrationFlag;
                if ((value[67] & 0xff) == 1) {
                    calibrationFlag = true;
                } else {
                    calibrationFlag = false;
                }
                FactoryCalibrationFlag(calibrationFlag);
                Log.i("boot", "calibrationFlag =" + calibrationFlag);

                float coeff[] = new float[9];
                for (int i = 0; i < 9; i++) {
                    coeff[i] = HummingBirdControllerService.byte2float(mgsensor, i * 4);
                }
                DecodeGyroCoefficient2(coeff);
            }
        }
    };

    /**
     * Pre-Lollipop scan callback. It accepts names containing "MOTION CONTROLLER" in any case, or
     * equal to one of the three controller names, and ignores results at -65 dBm or weaker. In
     * boot-reconnect mode the remembered MAC is connected at once; otherwise each accepted result
     * is broadcast with its name, MAC and RSSI.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            String dName = DeviceName(device);
            if (dName != null) {
                boolean isValidDevice = dName.toUpperCase(Locale.US).contains("MOTION CONTROLLER")
                        || dName.equals(finchBleName)
                        || dName.equals(finch2BleName)
                        || dName.equals(finch2BleName2);
                if (isValidDevice) {
                    Log.d("HummingBirdControllerService", "deviceName = " + dName + ", mac = " + device.getAddress() + ", rssi = " + rssi);
                    if (rssi > -65) {
                        if (msIsBootConnect && device.getAddress().equals(OnBootReceiver.sharedMacAddress)) {
                            HummingBirdControllerService.this.scanBleDevice(false);
                            HummingBirdControllerService.this.connect(OnBootReceiver.sharedMacAddress);
                        } else {
                            HummingBirdControllerService.this.broadCastDeviceInfo(dName, device.getAddress(), rssi);
                        }
                    }
                }
            }
        }
    };
    /**
     * Lollipop-and-later scan callback with the same name, RSSI and boot-reconnect handling as
     * mLeScanCallback; the scanner's filters from buildScanFilters have already been applied.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothDevice device = result.getDevice();
                String dName = DeviceName(device);
                if (dName != null) {
                    boolean isValidDevice = dName.toUpperCase(Locale.US).contains("MOTION CONTROLLER")
                            || dName.equals(finchBleName)
                            || dName.equals(finch2BleName)
                            || dName.equals(finch2BleName2);
                    if (isValidDevice) {
                        Log.d("HummingBirdControllerService", "new deviceName = " + dName + ", mac = " + device.getAddress() + ", rssi = " + result.getRssi());
                        if (result.getRssi() > -65) {
                            if (msIsBootConnect && device.getAddress().equals(OnBootReceiver.sharedMacAddress)) {
                                HummingBirdControllerService.this.scanBleDevice(false);
                                HummingBirdControllerService.this.connect(OnBootReceiver.sharedMacAddress);
                            } else {
                                HummingBirdControllerService.this.broadCastDeviceInfo(dName, device.getAddress(), result.getRssi());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e("HummingBirdControllerService", "Scan Failed!!");
        }
    };


    /**
     * Runs the disconnected-state steps when the adapter reports STATE_OFF, unless already
     * disconnected. It resets only the version and type, not the sensor caches or device_type that
     * the GATT callback clears.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
                            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                            isBleConnected = false;
                            broadCastUpdate(ACTION_BLEPICO_DISCONNECTED);
                            callbackStatus(DISCONNECTE);
                            if (handler != null) {
                                handler.sendEmptyMessage(MSG_HUMMINGBIRD_DISCONNECT);
                            }
                            mHummingBirdVersion = 0;
                            mHummingBirdType = null;
                            close();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * All three actions arrive here; the two device-ready actions connect only from the
     * disconnected state.
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deviceMacAddr = null;
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_BLE_DEVICEREADY)) {
                    if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (intent != null) {
                            deviceMacAddr = intent.getStringExtra("DeviceMacAddr");
                            Log.d("HummingBirdControllerService", "DeviceMacAddr = " + deviceMacAddr);
                            if (deviceMacAddr != null && isAppStart) {
                                connect(deviceMacAddr);
                            }
                        }
                    }
                } else if (action.equals(ACTION_BLE_WING_DEVICE)) {
                    if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (intent != null) {
                            deviceMacAddr = intent.getStringExtra("DeviceMacAddr");
                            Log.d("HummingBirdControllerService", "DeviceMacAddr = " + deviceMacAddr);
                            if (deviceMacAddr != null && !isAppStart) {
                                connect(deviceMacAddr);
                            }
                        }
                    }
                } else if (action.equals(ACION_BLE_HUMMINGBIRD_SWICH_STATE)) {
                    int switchState = intent.getIntExtra("state", 1);
                    Log.d("HummingBirdControllerService", "swichStateBroadcast = " + switchState);
                    if (switchState == 0) {
                        mIsHummingBirdSwichOn = false;
                    } else {
                        mIsHummingBirdSwichOn = true;
                    }
                }
            }
        }

    };

    /**
     * Broadcasts a close-mirroring request, then starts one of two launcher activities in a new
     * task, chosen from the first presentation display's description. A failing startActivity is
     * only printed.
     */
    public Runnable vrLauncherRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("pvr.intent.action.CLOSE_MIRRORING");
            intent.putExtra("KeySource", 1);
            Log.d("HummingBirdControllerService", "send closing mirroring");
            mContext.sendBroadcast(intent);
            DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            Intent launcherIntent = new Intent();
            launcherIntent.setAction(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            if (displays.length != 0
                    && (displays[0].toString().contains("") || displays[0].toString().contains(""))) {
                Log.d("HummingBirdControllerService", "start hybird launcher");
                launcherIntent.setClassName("com.lguplus.vr5gPicoHybrid", "com.lguplus.vr5gPicoHybrid.MainActivity");
            } else {
                Log.d("HummingBirdControllerService", "start pico-u launcher");
                launcherIntent.setClassName("", "com.lguplus.vr5g.MainActivity");
            }
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                mContext.startActivity(launcherIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Message codes the handler switch dispatches on; 116, 117, 119, 120 and 121 equal private
     * codes above.
     */
    public static final int MSG_HUMMINGBIRD_CONNECT = 116;
    public static final int MSG_HUMMINGBIRD_DISCONNECT = 117;
    public static final int MSG_BLE_TEST = 120;
	public static final int MSG_ONBOOT_BLE_SET_MTU = 121;
    /**
     * Connect timeout: connect() posts it 10 s ahead and the connected callback removes it.
     */
    public static final int MSG_DISCOVER_TIMEOUT = 1024;
    public static final int MSG_BLE_VERSION = 119;

    /**
     * Posted 10 s after startForeground to take the service out of the foreground again.
     */
    private final static int MSG_FINISH_SERVICE = 10000;

    /**
     * Same value as BluetoothProfile.STATE_DISCONNECTED.
     */
    public final static int STATE_DISCONNECTED = 0; // Disconnected State
    public final static String ACTION_GATT_CONNECTED = "com.quasavex.wing.ble.picobroadcast.connected";
    public final static String ACTION_GATT_DISCONNECTED = "com.quasavex.wing.ble.picobroadcast.disconnected";
    public final static String ACTION_BLE_DEVICE_INFO = "com.quasavex.wing.ble.lark2.broadcast.device.info";
    public final static String ACTION_BOOT_RECONNECT = "com.quasavex.wing.ble.lark2.broadcast.boot.reconnect";
    public static final String ACTION_BLE_SCAN_TIMEOUT = "com.quasavex.wing.bluetooth.ble.broadcast.timeout";

    // where service is created
    public final static String ACTION_HUMMINGBIRD_CREATED = "com.quasavex.hummingbird.service.picobroadcast.created";

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    /**
     * Delivers a connection status (CONNECTE_SUCCESS, DISCONNECTE or CONNECTE_FAILED) to each
     * registered listener. beginBroadcast must be paired with finishBroadcast, and a failure for
     * one listener does not stop the rest.
     */
    void callbackStatus(int status) {
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).feedbackConnectStatus(status);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                Log.e(TAG, "" + e.getMessage());
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Same broadcast pattern for model, firmware and power level.
     */
    void callbackDeviceInfo(String model, String firmware, int powerLevel) {
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).feedbackDeviceInfo(model, firmware, powerLevel);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                Log.e(TAG, "" + e.getMessage());
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Asks for a larger MTU on Lollipop and later. Values of 20 or below, or a missing GATT, give
     * false. True only means the request was accepted; the granted MTU arrives in onMtuChanged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean setMTU(int mtu){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mtu > 20){
            if (mBluetoothGatt != null) {
                boolean ret = mBluetoothGatt.requestMtu(mtu);
                Log.d(TAG, "requestMTU " + mtu + " ret=" + ret);
                return ret;
            } else {
                Log.e(TAG, "mBluetoothGatt null");
            }
        }
        return false;
    }
    /**
     * Runs on the main thread and raises its priority. Creates the handler first, since the
     * receivers, binder and callbacks set up afterwards post to it. Then it registers receivers,
     * initialises Bluetooth, publishes mContext, announces creation, builds the request queues and
     * queue runnable, reads the switch status and starts the volume-key thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        Log.d(TAG, "onCreate");
		pid = android.os.Process.myPid();
        handler = new Handler(getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_FINISH_SERVICE:
                            stopForeground(true);
                        break;
                    case MSG_HUMMINGBIRD_CONNECT:
                        Log.d(TAG, " MSG connect ble device");
                        String mac = (String) msg.obj;
                        // Connects for a different MAC, or for the same MAC only while
                        // disconnected; a null MAC does nothing.
                        final boolean macChanged = mac != null && !mac.equals(mBluetoothDeviceAddress);
                        final boolean recover = mac != null && mac.equals(mBluetoothDeviceAddress)
                                && mConnectionState == STATE_DISCONNECTED;

                        if (macChanged || recover) {
                            connect(mac);
                        }
                        break;
                    case MSG_HUMMINGBIRD_DISCONNECT:
                        Log.d(TAG, "MSG disconnect ble device");
                        disconnect();
                        break;
                    case MSG_BLE_TEST:
                        Log.i(TAG, "upgrade progress MSG_BLE_TEST");
                        beginupgrade();
                        break;
					case MSG_ONBOOT_BLE_SET_MTU:
						int mtu = msg.arg1;
						setMTU(mtu);
						break;
					// Issues discoverServices again every 500 ms while a GATT exists; a successful
					// onServicesDiscovered removes the next message.
					case MSG_DISCOVER_SERVICE:
						if(mBluetoothGatt != null)
						{
							mBluetoothGatt.discoverServices();
							Log.i(TAG,"MSG_DISCOVER_SERVICE+++++++++++++++++");
							handler.sendEmptyMessageDelayed(MSG_DISCOVER_SERVICE, 500);
						}
						break;
					// Runs scanBleDevice on the main thread; enabling while already scanning
					// sleeps 3 s inside it before restarting. Enabling also re-posts this message
					// for 30 minutes later, and disabling cancels that.
					case MSG_RESTART_SCAN:
						boolean enable=(boolean)msg.obj;
						Log.d(TAG, "Scan enable = "+enable);
						scanBleDevice(enable);
						if (enable) {
							Log.i(TAG,"sendMessage MSG_RESTART_SCAN");
							Message restartMessage = handler.obtainMessage();
							restartMessage.what = MSG_RESTART_SCAN;
							restartMessage.obj = true;
							handler.sendMessageDelayed(restartMessage, MSG_RESTART_TIME);//30 min
						}else{
						    handler.removeMessages(MSG_RESTART_SCAN);
							Log.i(TAG,"removeMessages MSG_RESTART_SCAN");
                        }
						break;
                    // Fires 10 s after connect() unless the connected callback removed it. It
                    // forces the disconnected state, broadcasts the timeout, reports
                    // CONNECTE_FAILED and tears down the GATT.
                    case MSG_DISCOVER_TIMEOUT:
                        {
                            if(mConnectionState != STATE_DISCONNECTED) {
                                mConnectionState = STATE_DISCONNECTED;
                                isBleConnected = false;
                            }
							broadCastUpdate(ACTION_BLE_SCAN_TIMEOUT);
							callbackStatus(CONNECTE_FAILED);
							disconnect();
							close();
						}
						break;
                    // Broadcasts version and type after a type-1 0x08 reply.
                    case MSG_BLE_VERSION:
                        broadCastUpdate(ACION_BLE_HUMMINGBIRD_VERSION_TYPE);
                        if(!mServiceOk){
                            Log.i(TAG, "do not write setting========");
                        }
                        break;
					case 122:
						Log.i(TAG, "getBLEVersion writeOTAIdentfy " + writeOTAIdentfy(new byte[]{0x00}));
						break;
					// Starts PermissionActivity in a new task after a scan request made without
					// the needed permissions.
					case MSG_PERMISSION_REQUEST:
						Intent startIntent = new Intent("pvr.com.hummingbirdsvc.permission");
                        Log.d(TAG, " start PermissionActivity");
                        startIntent.setClass(mContext, PermissionActivity.class);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(startIntent);
						break;
                    default:
                        break;
				}
			}

		};
        // bootReceiver listens for this service's own broadcasts (connected, disconnected, device
        // info, created and the others added here) and for adapter state changes.
        bootReceiver = new OnBootReceiver();
        IntentFilter mainfilter = new IntentFilter();
        mainfilter.addAction(ACTION_GATT_CONNECTED);
        mainfilter.addAction(ACTION_GATT_DISCONNECTED);
        mainfilter.addAction(ACTION_BOOT_RECONNECT);
        mainfilter.addAction(ACTION_BLE_SCAN_TIMEOUT);
        mainfilter.addAction(ACTION_BLE_DEVICE_INFO);
        mainfilter.addAction(ACTION_HUMMINGBIRD_CREATED);
        mainfilter.addAction(OnBootReceiver.ACTION_HMD_DISCONNECTED);
        mainfilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bootReceiver, mainfilter);
		// BleOTA gets this instance before any type-2 upgrade can start.
		BleOTA.setService(this);
		IntentFilter stateFilter = new IntentFilter();
		stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothReceiver, stateFilter);

		IntentFilter deviceReadyFilter = new IntentFilter();
		deviceReadyFilter.addAction(ACTION_BLE_DEVICEREADY);
		deviceReadyFilter.addAction(ACTION_BLE_WING_DEVICE);
		deviceReadyFilter.addAction(ACION_BLE_HUMMINGBIRD_SWICH_STATE);
		registerReceiver(bleReceiver, deviceReadyFilter);

        // initialize allocates the reply buffers and fetches the adapter; connect and
        // scanBleDevice return early while mBluetoothAdapter is null.
        initialize();
        mContext=HummingBirdControllerService.this;
        broadCastUpdate(ACTION_HUMMINGBIRD_CREATED);
        // The request queues must exist before a type-1 queue thread runs executeQueue or
        // addRequestToQueue is called.
        procQueue = new LinkedList<bleRequest>();
        nonBlockQueue = new LinkedList<bleRequest>();
        queueRunnable = new Runnable() {
                @Override
                public void run() {
                    while (QueueThread) {
                        executeQueue();
                        try{
                            Thread.sleep(500);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        blocking = false;
        // A null status or "1" means on and any other value off, ignoring case. getHBSwitchStatus
        // below always returns null, so the service starts switched on.
        String switchStatus = getHBSwitchStatus();
        Log.d(TAG,"swithStatusCreat = " + switchStatus);
        if (switchStatus != null && !"1".equalsIgnoreCase(switchStatus)) {
            mIsHummingBirdSwichOn = false;
        } else {
            mIsHummingBirdSwichOn = true;
        }
        Log.d(TAG,"mIsHummingBirdSwichOn = " + mIsHummingBirdSwichOn);
        
        mVolumeKeyThread = new ColltrollerKeyThread();
        mVolumeKeyThread.start();

    }

    /**
     * Stops the volume-key thread through its flag, cancels pending permission and scan-restart
     * messages, unregisters the three receivers, disconnects and closes the GATT, cancels the
     * progress timer task and ends the queue loop. close() runs right after disconnect(), so the
     * GATT callback for that disconnect is ignored.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        if (mVolumeKeyThread != null) {
        	mVolumeKeyThread.quit = true;
        	mVolumeKeyThread = null;
        }
		handler.removeMessages(MSG_PERMISSION_REQUEST);
		handler.removeMessages(MSG_RESTART_SCAN);
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
        if (bleReceiver != null) {
            unregisterReceiver(bleReceiver);
            bleReceiver = null;
        }
        if (bootReceiver != null) {
            unregisterReceiver(bootReceiver);
            bootReceiver = null;
        }

        disconnect();
        close();
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimer = null;
        mProgramming = false;
        mContext = null;
        QueueThread = false;
    }
    
    

    /**
     * On Android O and later, creates a low-importance channel, cancels every notification of this
     * app, enters the foreground with notification id 2 and schedules MSG_FINISH_SERVICE to leave
     * the foreground 10 s later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand " + mConnectionState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String CHANNEL_ONE_ID = "channel_1";
            String CHANNEL_ONE_NAME = "autoservice";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(mContext, CHANNEL_ONE_ID)
                    .setContentTitle("Title")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                    .setContentTitle("hbservice front")
                    .setContentText("Adaptation")
                    .setAutoCancel(true).setCategory(Notification.CATEGORY_CALL)
                    .build();

            clearAllNotifiication();

            startForeground(2, notification);
            handler.sendEmptyMessageDelayed(MSG_FINISH_SERVICE, 10000);
        }
        // Extras are checked in priority order: app, ble_mac_addr, startUVR, startBlackScreen, then
        // rescan. A null intent from a sticky restart skips straight to rereading the switch status.
        if (intent != null && mContext != null) {
            if (intent.hasExtra("app")) {
                isAppStart = true;
            } else if (intent.hasExtra("ble_mac_addr")) {
                // Same connect rule as the MSG_HUMMINGBIRD_CONNECT handler, run directly here.
                String mac = intent.getStringExtra("ble_mac_addr");
                final boolean macChanged = mac != null && !mac.equals(mBluetoothDeviceAddress);
                final boolean recover = mac != null && mac.equals(mBluetoothDeviceAddress)
                        && mConnectionState == STATE_DISCONNECTED;

                if (macChanged || recover) {
                    connect(mac);
                }
            } else if(intent.hasExtra("startUVR")){
                if(handler != null){
                    Log.d(TAG,"post vrLauncherRunnable ");
                    handler.removeCallbacks(vrLauncherRunnable);
                    // When a mirroring display exists, only the close-mirroring broadcast is sent.
                    // Otherwise vrLauncherRunnable, which also sends that broadcast, starts the
                    // launcher.
                    boolean isMirroring = isExit_VR_Screen();
                    if(isMirroring){
                        Intent mirroringIntent = new Intent("pvr.intent.action.CLOSE_MIRRORING");
	            		mirroringIntent.putExtra("KeySource", 1);
                        Log.d(TAG,"send closing mirroring");
                        mContext.sendBroadcast(mirroringIntent);
                    }else{
                        handler.postDelayed(vrLauncherRunnable,0);
                    }
                }
            }else if (!intent.getBooleanExtra("startBlackScreen", false)) {// not black screen
                // Restarts scanning after permissions were granted and returns at once, skipping
                // the switch-status read below.
                if(intent.hasExtra("rescan")){
                    Log.d(TAG, "rescan after permission");
                    if(handler != null)
                    {
                        handler.removeMessages(MSG_RESTART_SCAN);
                        Message m = handler.obtainMessage();
                        m.what = MSG_RESTART_SCAN;
                        m.obj = true;
                        handler.sendMessage(m);
                    }
                    return START_STICKY;
                }
            } else if (handler != null) {
                handler.postDelayed(startBlackActivityRunnable, 0);
            }
        }
        // Read as in onCreate: a null status or "1" counts as switched on. Any other value turns
        // the switch off, ignoring case.
        String switchStatus = getHBSwitchStatus();
        Log.d(TAG,"swithStatusStart = " + switchStatus);
        if (switchStatus != null && !"1".equalsIgnoreCase(switchStatus)) {
            mIsHummingBirdSwichOn = false;
        } else {
            mIsHummingBirdSwichOn = true;
        }
        Log.d(TAG,"mIsHummingBirdSwichOn = " + mIsHummingBirdSwichOn);
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Closing and nulling mBluetoothGatt makes onConnectionStateChange ignore later events and
     * makes disconnect and the GATT helpers return early; a second call does nothing.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Big-endian 4-byte to int; any other length gives 0. {0, 0, 1, 2} gives 258.
     */
    public static int bytes2int(byte[] b) {
        int mask = 0xff;
        int res = 0;
        if (b.length == 4) {
            res = ((b[0] & mask) << 24) | ((b[1] & mask) << 16)
                    | ((b[2] & mask) << 8) | (b[3] & mask);
        }
        return res;
    }

    /**
     * Bitwise CRC-8 over the first length bytes, processed least significant bit first with
     * feedback value 0x8c, starting from 0 with no final XOR. Frames carry it in their last byte,
     * so callers pass the length minus 1. The & 0xff before each shift keeps the byte's sign bit
     * from being shifted in.
     */
    public byte crc8_xCal(byte[] data, int length) {

        byte crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i];

            for (int j = 0; j < 8; j++) {
                if ((crc & 0x1) != 0) {
                    crc = (byte) (((crc & 0xff) >> 1) ^ 0x8c);
                } else {
                    crc = (byte) ((crc & 0xff) >> 1);
                }
            }
        }

        return crc;

    }

    /**
     * Same bitwise scheme as crc8_xCal, with 0x30 as the feedback value.
     */
    public byte crc6_xCal(byte[] data, int length) {
        int i = 0;
        byte crc = 0x00;
        byte val = 0x00;
        while (length-- > 0) {
            val = data[i++];
            crc ^= val;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) == 1) {
                    crc = (byte) (((crc & 0xff) >> 1) ^ 0x30);
                } else {
                    crc = (byte) ((crc & 0xff) >> 1);
                }
            }

        }
        return crc;
    }
	/**
	 * Decodes a CRC-checked 20-byte frame. Byte 18 holds flags read most significant bit first;
	 * byte 17 and the lowest flag give TouchpadY; byte 16 and the top bit of byte 15 give
	 * TouchpadX.
	 */
	private void decodeByteArray(byte[] recvByte)
    {
		boolean[] booleanType =getBooleanArray(recvByte[18]);

        // The two top bits of byte 18 form the battery level 0 to 3, bit 7 worth 2 and bit 6 worth
        // 1. 0xC1 gives level 3, no keys pressed, and adds 256 to TouchpadY.
        BatteryLevel = 0;

        if (booleanType[0] == true)
        {
            BatteryLevel += 2;
        }
        if (booleanType[1] == true)
        {
            BatteryLevel += 1;
        }
        if (booleanType[2] == true)
        {
            VolumeDownKeyPress = 1;
        }
        else
        {
            VolumeDownKeyPress = 0;
        }
        if (booleanType[3] == true)
        {
            VolumeUpKeyPress = 1;
        }
        else
        {
            VolumeUpKeyPress = 0;
        }
        if (booleanType[4] == true)
        {
            ClickKeyPress = 1;
        }
        else
        {
            ClickKeyPress = 0;
        }
        if (booleanType[5] == true)
        {
            Log.d("BLEKEY","press APP");
            AppKeyPress = 1;
        }
        else
        {
            AppKeyPress = 0;
        }
        if (booleanType[6] == true)
        {
            HomeKeyPress = 1;
        }
        else
        {
            HomeKeyPress = 0;
        }

        // TouchpadY has 9 bits, 0 to 511: byte 17 plus 256 when the lowest flag bit is set.
        TouchpadY = (0xff&(int)recvByte[17]) ;
		if (booleanType[7] == true)
        {
            TouchpadY += (1<<8);
        }

        // TouchpadX also has 9 bits: byte 16 doubled plus the top bit of byte 15. Byte 16 = 0x80
        // with byte 15 = 0x80 gives 257.
        int touchY = ((recvByte[15] >> 7) & 1);
        TouchpadX = (0xff&(int)recvByte[16]) * 2 + touchY;

    }
	/**
	 * Splits a byte into eight booleans, index 0 the most significant bit and index 7 the least,
	 * so 0x81 gives true at 0 and 7 only. Shifting a negative byte copies the sign bit in, but
	 * each of the eight steps reads only bit 0, so each original bit is read once.
	 */
	public static boolean[] getBooleanArray(byte b) {

        boolean[] array = new boolean[8];
        for (int i = 7; i >= 0; i--) {
            array[i] = (b & 1) == 1 ? true : false;
            b = (byte) (b >> 1);
        }
        return array;
    }

    /**
     * Drops pending tx payloads and marks no write in flight.
     */
    private void clearWriteQueue() {
        writeQueue.clear();
        isWriting = false;
    }

    /**
     * Gets the BluetoothManager once, allocates the four reply buffers and fetches the adapter.
     * Returns false when either cannot be obtained. The buffers are allocated only after the
     * manager is found, and the adapter can still be missing after that.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e("HummingBirdControllerService", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        magData = new byte[64];
        mgsensor = new byte[36];
        mdeviceSN = new byte[17];
        mdeviceVersion = new byte[32];
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e("HummingBirdControllerService", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Rejects a null adapter or address and any address not in XX:XX:XX:XX:XX:XX hex form. Posts
     * the 10-second connect timeout, stops scanning and its 30-minute restart, then either
     * reconnects the existing GATT for the same address (ignoring case) or drops the old GATT and
     * opens a new one without auto-connect. On success it records the address, name and CONNECTING
     * state.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w("HummingBirdControllerService", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if ("".equals(address) || !stringIsMac(address)) {
            Log.w("HummingBirdControllerService", "address is not a Mac");
            return false;
        }

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w("HummingBirdControllerService", "Device not found.  Unable to connect.");
            return false;
        }

        // connect timeout message and restart-scan message
        handler.sendEmptyMessageDelayed(MSG_DISCOVER_TIMEOUT, 10000L);
        scanBleDevice(false);
        handler.removeMessages(MSG_RESTART_SCAN);
        Log.i("HummingBirdControllerService", "removeMessages MSG_RESTART_SCAN");
        if (address.equalsIgnoreCase(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.w("HummingBirdControllerService", "mBluetoothGatt.connect().");
            mBluetoothGatt.connect();
        } else {
            // Cleared before connectGatt so a failure leaves no address; the assignment after this
            // branch runs only on success.
            mBluetoothDeviceAddress = null;
            if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
                disconnect();
                close();
                mBluetoothGatt = null;
            }
            try {
                mBluetoothGatt =
                        device.connectGatt(this, false, mGattCallback);
            } catch (Exception e) {
                Log.d("HummingBirdControllerService", "Exception ! device.connectGatt failed !");
                e.printStackTrace();
                return false;
            }
        }
        mBluetoothDeviceAddress = address;
        mDeviceName = DeviceName(device);
        mConnectionState = BluetoothProfile.STATE_CONNECTING;

        LarkStatus.connectStatus = mConnectionState;
        updateLarkStatus("larkStatus",mConnectionState);
        return true;
    }

    /**
     * Six pairs of hex digits separated by colons, in either case: "aa:BB:01:23:45:67" matches,
     * and a dash-separated address does not.
     */
    private boolean stringIsMac(String address) {
        String macRegex = "([A-Fa-f0-9]{2}:){5}[A-Fa-f0-9]{2}";
        if (!address.matches(macRegex)) {
            return false;
        }
        return true;
    }

    /**
     * Sends an all-released key state, then asks the GATT to disconnect unless the state is
     * already disconnected; the cleanup happens later in onConnectionStateChange.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("HummingBirdControllerService", "Can not disconnect because BluetoothAdapter not initialized");
            return;
        }
        nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 0, 0);
        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            mBluetoothGatt.disconnect();
        } else {
            Log.w("HummingBirdControllerService", "STATE IS ALREADY DISCONNECTED");
        }
    }

    private static boolean getGpsState(Context context) {
        boolean isOpen = ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.d("HummingBirdControllerService", "getGpsState  " + isOpen);
        return isOpen;
    }

    /**
     * Starts, restarts or stops scanning. With Bluetooth off it only marks the scan stopped.
     * Enabling from stopped starts a scan; enabling while scanning stops, sleeps 3 s on the
     * calling thread and starts again. Disabling acts only while scanning. Lollipop and later use
     * the filtered low-latency scanner, older versions the legacy callback.
     */
    public void scanBleDevice(final boolean enable) {
        if (mBluetoothAdapter == null || mLeScanCallback == null) {
            Log.w("HummingBirdControllerService", "BluetoothAdapter or mLeScanCallback not initialized.");
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Log.d("HummingBirdControllerService", "mBluetoothAdapter isEnabled false");
            if (mScanState == STATE_SCANING) {
                Log.d("HummingBirdControllerService", "mScanState scaning => stoped");
                mScanState = STATE_SCAN_STOPED;
            }
            return;
        }
        Log.d("HummingBirdControllerService", "BluetoothAdapter enable: " + mBluetoothAdapter.isEnabled());
        if (enable) {
            if (mScanState == STATE_SCAN_STOPED) {
                Log.d("HummingBirdControllerService", "start scanLeDevice");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } else {
                    if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                        mBluetoothAdapter
                                .getBluetoothLeScanner()
                                .startScan(
                                        buildScanFilters(),
                                        buildScanSettings(),
                                        mScanCallback);
                    } else {
                        Log.e("HummingBirdControllerService", "Can not get BluetoothLeScanner.");
                    }
                }
                mScanState = STATE_SCANING;
            } else {
                Log.d("HummingBirdControllerService", "reStart scanLeDevice");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                } else {
                    if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                    } else {
                        Log.e("HummingBirdControllerService", "Can not get BluetoothLeScanner.");
                    }
                }
                SystemClock.sleep(3000);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } else {
                    if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                        mBluetoothAdapter
                                .getBluetoothLeScanner()
                                .startScan(
                                        buildScanFilters(),
                                        buildScanSettings(),
                                        mScanCallback);
                    } else {
                        Log.e("HummingBirdControllerService", "Can not get BluetoothLeScanner.");
                    }
                }
                mScanState = STATE_SCANING;
            }
        } else {
            if (mScanState == STATE_SCANING) {
                Log.d("HummingBirdControllerService", "stop scanLeDevice");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                } else {
                    if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                    } else {
                        Log.e("HummingBirdControllerService", "Can not get BluetoothLeScanner.");
                    }
                }
                mScanState = STATE_SCAN_STOPED;
            }
        }
    }

    /**
     * The result arrives in onCharacteristicRead.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("HummingBirdControllerService", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Synchronized with nextWrite, so the empty-and-idle check and the send or enqueue happen as
     * one step. A payload goes out at once only when nothing is queued and nothing is in flight,
     * which keeps payloads in order.
     */
    private synchronized void writeValues(byte[] values) {
        if (writeQueue.isEmpty() && !isWriting) {
            Log.d("HummingBirdControllerService", "writeCharacteristic writeValues");
            doWrite(values);
        } else {
            Log.d("HummingBirdControllerService", "writeCharacteristic writeQueue.add");
            writeQueue.add(values);
        }
    }

    /**
     * isWriting is raised before writeCharacteristic, so a completion callback that arrives
     * immediately is not overwritten. A rejected write lowers it again, and the payload is not
     * retried.
     */
    private void doWrite(byte[] values) {
        if (values == null || mBluetoothGatt == null || txCharacteristic == null) {
            Log.d("HummingBirdControllerService", "writeCharacteristic null");
            return;
        }

        Log.d("HummingBirdControllerService", "writeCharacteristic doWrite =" + values[2]);
        txCharacteristic.setValue(values);
        isWriting = true;
        boolean result = mBluetoothGatt.writeCharacteristic(txCharacteristic);
        if (!result) {
            isWriting = false;
            Log.d("HummingBirdControllerService", "writeCharacteristic failed");
        }
    }

    /**
     * Called from the tx write callback; sends the oldest queued payload when no write is in
     * flight.
     */
    private synchronized void nextWrite() {
        if (!writeQueue.isEmpty() && !isWriting) {
            Log.d("HummingBirdControllerService", "writeCharacteristic nextWrite");
            doWrite(writeQueue.poll());
        }
    }

    /**
     * Adds extras according to the action: the manual-disconnect flag (reset afterwards), a
     * ServiceState of 1 for the created broadcast, or the version and type as strings.
     */
    private void broadCastUpdate(final String action) {
        Log.d("HummingBirdControllerService", "Broadcast Update: " + action);
        Intent intent = new Intent(action);
        if (action.equals(ACTION_BLEPICO_DISCONNECTED)) {
            Log.d("HummingBirdControllerService", "mIsDisconnectManually: " + mIsDisconnectManually);
            intent.putExtra("isDisconnectManually", mIsDisconnectManually);
            sendBroadcast(intent);
            mIsDisconnectManually = false;
        } else if (action.equals(ACTION_HUMMINGBIRD_CREATED)) {
            intent.putExtra("ServiceState", 1);
            sendBroadcast(intent);
        } else if (action.equals(ACION_BLE_HUMMINGBIRD_VERSION_TYPE)) {
            intent.putExtra("hummingbirdVersion", "" + mHummingBirdVersion);
            intent.putExtra("hummingbirdType", "" + mHummingBirdType);
            sendBroadcast(intent);
        } else {
            sendBroadcast(intent);
        }
    }

    private void broadCastSaveDevice(final String action, final String mac) {
        final Intent intent = new Intent(action);
        intent.putExtra("connected_device_mac", mac);
        sendBroadcast(intent);
    }

    private void broadCastDeviceInfo(final String name, final String mac, final int rssi) {
        final Intent intent = new Intent(ACTION_BLE_DEVICE_INFO);
        intent.putExtra("DeviceName", name);
        intent.putExtra("DeviceMac", mac);
        intent.putExtra("DeviceRssi", rssi);
        sendBroadcast(intent);
    }

    private void broadCastBootReconnect() {
        final Intent intent = new Intent(ACTION_BOOT_RECONNECT);
        sendBroadcast(intent);
    }

    /**
     * Null when no GATT is open.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }

        return mBluetoothGatt.getServices();
    }

    /**
     * Returns null when the name is unknown or getName throws, for example a SecurityException
     * when the Bluetooth permission is missing.
     */
    private String DeviceName(BluetoothDevice device) {
        String deviceName = null;
        try {
            deviceName = device.getName();
        } catch (Exception e) {
            Log.e("HummingBirdControllerService", "try device.getName catch Exception " + e.toString());
        }
        return deviceName;
    }

    /**
     * Generic status broadcast carrying the address and status in the EXTRA_ keys.
     */
    private void broadcastUpdate(final String action, String addr, int status) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, addr);
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
    }

    private void broadcastParcelableUpdate(
            final String action, BluetoothDevice device, int status) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS_DEVICE, device);
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
    }

    /**
     * Carries the characteristic's UUID text, current value and status.
     */
    private void broadcastUpdate(
            final String action, final BluetoothGattCharacteristic characteristic, int status) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
    }

    /**
     * The status is stored before blocking drops, so a waiter leaving its loop reads this status.
     */
    private void unlockBlockingThread(int status) {
        lastGattStatus = status;
        blocking = false;
    }

    /**
     * Refuses when the adapter or GATT is missing, or while a blocking operation is still waiting.
     */
    public boolean checkGatt() {
        if (mBluetoothAdapter == null) {
            Log.w("HummingBirdControllerService", "checkGatt() BluetoothAdapter not initialized");
            return false;
        }

        if (mBluetoothGatt == null) {
            Log.w("HummingBirdControllerService", "checkGatt() BluetoothGatt not initialized");
            return false;
        }

        if (blocking) {
            Log.d("HummingBirdControllerService", "checkGatt() Cannot start operation : Blocked");
            return false;
        }
        return true;
    }

    /**
     * Blocking read: raises blocking, issues the read and waits about 1 ms per pass for
     * onCharacteristicRead to clear the flag, giving up with -1 after 500 passes. Returns -2 when
     * checkGatt refuses, otherwise the status stored by the callback.
     */
    public int sendBlockingReadRequest(bleRequest request) {

        request.status = bleRequestStatus.processing;

        if (!checkGatt()) {
            request.status = bleRequestStatus.failed;
            return (-2);
        }

        blocking = true;
        mBluetoothGatt.readCharacteristic(request.characteristic);
        int j = 0;
        while (blocking) {

            j++;
            waitIdle(1);
            if (j > 500) {
                blocking = false;
                request.status = bleRequestStatus.timeout;
                return (-1);
            }
        }
        request.status = bleRequestStatus.done;
        return (lastGattStatus);
    }

    /**
     * Returns 0 once the write is issued, whatever writeCharacteristic returned. Completion is
     * recorded when onCharacteristicWrite finds the request in nonBlockQueue.
     */
    public int sendNonBlockingWriteRequest(bleRequest request) {
        request.status = bleRequestStatus.processing;

        if (!checkGatt()) {
            request.status = bleRequestStatus.failed;
            return (-2);
        }

        mBluetoothGatt.writeCharacteristic(request.characteristic);

        return (0);
    }

    public int sendBlockingWriteRequest(bleRequest request) {

        request.status = bleRequestStatus.processing;

        if (!checkGatt()) {
            request.status = bleRequestStatus.failed;
            return (-2);
        }

        // The caller waits here for about 500 waitIdle(1) rounds until unlockBlockingThread clears
        // blocking. It returns -1 on timeout, -2 when checkGatt refuses, and otherwise the GATT
        // status stored by the callback. blocking is raised before the write, so a callback that
        // comes at once is not missed.
        blocking = true;
        mBluetoothGatt.writeCharacteristic(request.characteristic);
        int i = 0;
        while (blocking) {

            i++;
            waitIdle(1);

            mWaitTimeoutLock.lock();
            if (i > 500 && blocking) {
                blocking = false;
                request.status = bleRequestStatus.timeout;
                mWaitTimeoutLock.unlock();
                return (-1);
            }
            mWaitTimeoutLock.unlock();
        }
        request.status = bleRequestStatus.done;
        return (lastGattStatus);
    }

    /**
     * One pass of the type-1 request queue, called every 500 ms by queueRunnable. While a request
     * is current, a pass only counts and sleeps 10 ms; after 500 such passes, about 255 s at 510
     * ms a pass, the request is marked timeout. Otherwise the next request runs while lock is
     * held, so a blocking request finishes before any poller can read its status.
     */
    private void executeQueue() {

        lock.lock();

        if (curBleRequest != null) {
            try {

                curBleRequest.curTimeout += 1;

                if (curBleRequest.curTimeout > 500) {
                    curBleRequest.status = bleRequestStatus.timeout;
                    curBleRequest = null;
                }
                Thread.sleep(10, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            lock.unlock();

            return;
        }

        if (procQueue == null) {
            lock.unlock();
            return;
        }

        if (procQueue.size() == 0) {
            lock.unlock();
            return;
        }

        final bleRequest request = procQueue.removeFirst();

        // The lock is released in finally, so a request that throws does not stall the queue.
        try {
            switch (request.operation) {
                case rdBlocking:
                    if (request.timeout == 0)
                        request.timeout = 500;
                    request.curTimeout = 0;
                    curBleRequest = request;
                    if (sendBlockingReadRequest(request) == -2)
                        Log.e("HummingBirdControllerService", "executeQueue rdBlocking: error, BLE was busy or device disconnected");
                    break;
                case wr:
                    // Added to nonBlockQueue before the write is issued, so the callback can find
                    // it even if it arrives at once.
                    nonBlockQueue.add(request);
                    sendNonBlockingWriteRequest(request);
                    break;
                case wrBlocking:
                    if (request.timeout == 0)
                        request.timeout = 500;
                    curBleRequest = request;
                    if (sendBlockingWriteRequest(request) == -2)
                        Log.e("HummingBirdControllerService", "executeQueue wrBlocking: error, BLE was busy or device disconnected");
                    break;
                case nsBlocking:
                    if (request.timeout == 0)
                        request.timeout = 500;
                    curBleRequest = request;
                    if (sendBlockingNotifySetting(request) == -2)
                        Log.e("HummingBirdControllerService", "executeQueue nsBlocking: error, BLE was busy or device disconnected");
                    break;
                default:
                    break;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Operation kinds: the blocking ones wait inside executeQueue for their GATT callback, while
     * wr returns once the write is issued.
     */
    public enum bleRequestOperation {
        wrBlocking,
        wr,
        rdBlocking,
        rd,
        nsBlocking
    }

    /**
     * Request lifecycle: not_queued when built, processing while sent, then done, timeout or
     * failed. queued is only the callers' starting value, and no_such_request is what
     * pollForStatusofRequest reports for a request that is not current, on which callers keep
     * polling.
     */
    public enum bleRequestStatus {
        not_queued,
        queued,
        processing,
        timeout,
        done,
        no_such_request,
        failed
    }

    /**
     * Returns -1 for a null characteristic or a timeout, -2 when the GATT is not ready, -3 when
     * notification setup fails or the config descriptor is missing, and otherwise lastGattStatus
     * once blocking clears. request.status becomes failed on every early return.
     */
    public int sendBlockingNotifySetting(bleRequest request) {
        request.status = bleRequestStatus.processing;
        if (request.characteristic == null) {
            request.status = bleRequestStatus.failed;
            return -1;
        } else if (!checkGatt()) {
            request.status = bleRequestStatus.failed;
            return -2;
        } else if (!this.mBluetoothGatt.setCharacteristicNotification(request.characteristic, request.notifyenable)) {
            request.status = bleRequestStatus.failed;
            return -3;
        } else {
            BluetoothGattDescriptor clientConfig = request.characteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
            if (clientConfig == null) {
                request.status = bleRequestStatus.failed;
                return -3;
            }
            if (request.notifyenable) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            // Same wait as sendBlockingWriteRequest: about 500 one-millisecond passes with the
            // timeout test under mWaitTimeoutLock, ended when onDescriptorWrite clears blocking.
            this.blocking = true;
            this.mBluetoothGatt.writeDescriptor(clientConfig);
            for (int i = 1; this.blocking; i++) {
                waitIdle(1);
                this.mWaitTimeoutLock.lock();
                if (i <= 500 || !this.blocking) {
                    this.mWaitTimeoutLock.unlock();
                } else {
                    this.blocking = false;
                    request.status = bleRequestStatus.timeout;
                    this.mWaitTimeoutLock.unlock();
                    return -1;
                }
            }
            request.status = bleRequestStatus.done;
            return this.lastGattStatus;
        }
    }

    /**
     * Sleeps about i milliseconds in 1 ms steps; zero or a negative value returns at once. An
     * interrupt is printed and the countdown continues.
     */
    public void waitIdle(int i) {
        while (true) {
            int next = i - 1;
            if (i <= 0) {
                return;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i = next;
        }
    }

    /**
     * Rejects a null request or characteristic. Ids count up from the last request still queued,
     * so they restart at 0 once the queue has drained.
     */
    public boolean addRequestToQueue(bleRequest request) {
        if (request == null || request.characteristic == null) {
            return false;
        }
        Log.e("HummingBirdControllerService", request.characteristic.getUuid().toString());
        this.lock.lock();
        if (this.procQueue.peekLast() != null) {
            request.id = this.procQueue.peekLast().id + 1;
        } else {
            request.id = 0;
        }
        this.procQueue.add(request);
        this.lock.unlock();
        return true;
    }

    /**
     * A request that is not current yet costs the caller a 1 ms sleep and a no_such_request
     * result, so caller loops do not spin at full speed.
     */
    private bleRequestStatus pollForStatusofRequest(bleRequest request) {
        this.lock.lock();
        // Only the current request reports its status; done, timeout or failed releases
        // curBleRequest so the next one can run.
        if (request == this.curBleRequest) {
            bleRequestStatus status = this.curBleRequest.status;
            if (status == bleRequestStatus.done) {
                this.curBleRequest = null;
            }
            if (status == bleRequestStatus.timeout || status == bleRequestStatus.failed) {
                this.curBleRequest = null;
            }
            this.lock.unlock();
            return status;
        }
        this.lock.unlock();
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return bleRequestStatus.no_such_request;
    }

    /**
     * Type-2 variant without the queue: turns local routing on or off and writes the matching
     * value to the client configuration descriptor, returning whether the descriptor write was
     * accepted. The characteristic must carry that descriptor.
     */
    public boolean setCharacteristicNotificationFinch2(BluetoothGattCharacteristic ch, boolean enable) {
        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
            Log.e("HummingBirdControllerService", ch.getUuid().toString());
            this.mBluetoothGatt.setCharacteristicNotification(ch, enable);
            BluetoothGattDescriptor descriptor = ch.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return this.mBluetoothGatt.writeDescriptor(descriptor);
            }
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return this.mBluetoothGatt.writeDescriptor(descriptor);
        }
        Log.w("HummingBirdControllerService", "BluetoothAdapter not initialized");
        return false;
    }

    /**
     * Queues an nsBlocking request and loops on pollForStatusofRequest: 0 when done, -3 on
     * timeout, failure or a rejected request. The calling thread blocks meanwhile, and the request
     * only starts if a queue thread is running.
     */
    public int setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean notifyenable) {
        bleRequest ble_request = new bleRequest();
        ble_request.status = bleRequestStatus.not_queued;
        ble_request.characteristic = characteristic;
        ble_request.operation = bleRequestOperation.nsBlocking;
        ble_request.notifyenable = notifyenable;
        if (addRequestToQueue(ble_request)) {
            bleRequestStatus pollForStatusofRequest = bleRequestStatus.queued;
            // Loops until the request is done, timed out or failed; no_such_request keeps it
            // polling.
            while (true) {
                if (pollForStatusofRequest == bleRequestStatus.done) {
                    return 0;
                }
                if (pollForStatusofRequest == bleRequestStatus.timeout || pollForStatusofRequest == bleRequestStatus.failed) {
                    return -3;
                }
                pollForStatusofRequest = pollForStatusofRequest(ble_request);
            }
        }
        return -3;
    }

    /**
     * Sets the characteristic to the single byte value, then does the same queued blocking write
     * as the overload below.
     */
    public int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte value) {
        characteristic.setValue(new byte[]{value});
        bleRequest ble_request = new bleRequest();
        ble_request.status = bleRequestStatus.not_queued;
        ble_request.characteristic = characteristic;
        ble_request.operation = bleRequestOperation.wrBlocking;
        ble_request.timeout = 500;
        if (addRequestToQueue(ble_request)) {
            bleRequestStatus pollForStatusofRequest = bleRequestStatus.queued;
            while (true) {
                if (pollForStatusofRequest == bleRequestStatus.done) {
                    return 0;
                }
                if (pollForStatusofRequest == bleRequestStatus.timeout || pollForStatusofRequest == bleRequestStatus.failed) {
                    return -3;
                }
                pollForStatusofRequest = pollForStatusofRequest(ble_request);
            }
        }
        return -3;
    }

    /**
     * Queues a wrBlocking request and polls it to the end: 0 when done, -3 on timeout, failure or
     * rejection.
     */
    public int writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        bleRequest ble_request = new bleRequest();
        ble_request.status = bleRequestStatus.not_queued;
        ble_request.characteristic = characteristic;
        ble_request.operation = bleRequestOperation.wrBlocking;
        ble_request.timeout = 500;
        if (addRequestToQueue(ble_request)) {
            bleRequestStatus pollForStatusofRequest = bleRequestStatus.queued;
            while (true) {
                if (pollForStatusofRequest == bleRequestStatus.done) {
                    return 0;
                }
                if (pollForStatusofRequest == bleRequestStatus.timeout || pollForStatusofRequest == bleRequestStatus.failed) {
                    return -3;
                }
                pollForStatusofRequest = pollForStatusofRequest(ble_request);
            }
        }
        return -3;
    }

    /**
     * Raises blocking and writes directly, bypassing the queue; programBlock then waits in
     * waitIdle2 for onCharacteristicWrite to lower the flag. Returns false when checkGatt refuses
     * or the write is rejected.
     */
    public boolean writeCharacteristicNonBlock(BluetoothGattCharacteristic characteristic) {
        if (!checkGatt()) {
            Log.e("HummingBirdControllerService", "Gatt is not ready");
            return false;
        }
        this.blocking = true;
        return this.mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Builds eight bytes: OAD_CONN_INTERVAL twice, two zero bytes, then OAD_SUPERVISION_TIMEOUT,
     * each 16-bit value low byte first. A -3 from the queued write clears iswritingdone so
     * beginupgrade does not start programming. Without a connection-request characteristic it only
     * logs.
     */
    private void setConnectionParameters() {
        byte[] value = {Conversion.loUint16(OAD_CONN_INTERVAL), Conversion.hiUint16(OAD_CONN_INTERVAL), Conversion.loUint16(OAD_CONN_INTERVAL), Conversion.hiUint16(OAD_CONN_INTERVAL), 0, 0, Conversion.loUint16(OAD_SUPERVISION_TIMEOUT), Conversion.hiUint16(OAD_SUPERVISION_TIMEOUT)};
        if (this.mCharConnReq != null) {
            this.mCharConnReq.setValue(value);
            if (writeCharacteristic(this.mCharConnReq) == -3) {
                this.iswritingdone = false;
                Log.e("HummingBirdControllerService", "setConnectionParameters The conditions are not ready");
                return;
            }
            // QueueThread, set true by beginupgrade before queueRunnable starts, is cleared 10 seconds
            // after the connection request is written.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    HummingBirdControllerService.QueueThread = false;
                }
            }).start();
            return;
        }
        Log.i("HummingBirdControllerService", "mCharConnReq==null");
    }

    /**
     * Cancels the progress timer and its task and clears mProgramming. When iBlocks differs from
     * nBlocks, meaning not every block was sent, an upgrade-failed broadcast goes out.
     */
    private void stopProgramming() {
        if (this.mProgInfo.iBlocks != this.mProgInfo.nBlocks && this.mProgramming) {
            Log.e("HummingBirdControllerService", "Programming cancelled\n");
            Intent failedIntent = new Intent(ACION_BLE_LARK2_OTA_FAILED);
            sendBroadcast(failedIntent);
        }
        if (this.mTimer != null) {
            this.mTimer.cancel();
            this.mTimer.purge();
        }
        if (this.mTimerTask != null) {
            this.mTimerTask.cancel();
        }
        this.mTimerTask = null;
        this.mProgramming = false;
        if (this.mProgInfo.iBlocks != this.mProgInfo.nBlocks) {
            Log.e("HummingBirdControllerService", "Programming cancelled\n");
            Intent failedIntent = new Intent(ACION_BLE_LARK2_OTA_FAILED);
            sendBroadcast(failedIntent);
        }
    }

    // 返回true表示写入在超时前完成
    public boolean waitIdle2(int ms) {
        // Each pass sleeps about 1 ms and the budget is ms passes, so waitIdle2(500) waits at most
        // about 500 ms. Any ms below 2 returns false without sleeping.
        int count = ms;
        boolean ret = true;
        while (true) {
            count--;
            if (count <= 0 || !this.blocking) {
                break;
            }
            // idle wait
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (count <= 0) {
            ret = false;
        }
        return ret;
    }

    /**
     * Reads up to FILE_BUFFER_SIZE bytes of the image in one read call, from the app's assets or
     * the file system, then parses the header: version from bytes 4-5, length from 6-7, uid from
     * 8-11. mReady becomes true only when the device's type is known and its letter differs from
     * the file's. Returns false only on an I/O error.
     */
    private boolean loadFile(String fileName, boolean assetFile) {
        this.mReady = false;
        try {
            InputStream is = null;
            if (assetFile) {
                is = getAssets().open(fileName);
            } else {
                File file = new File(fileName);
                is = new FileInputStream(file);
            }
            is.read(this.mFileBuffer, 0, this.mFileBuffer.length);
            is.close();
        } catch (IOException e) {
            Log.i("hbLoader", "error ");
            e.printStackTrace();
            return false;
        }
        this.mFileImgHdr.ver = Conversion.buildUint16(this.mFileBuffer[5], this.mFileBuffer[4]);
        this.mFileImgHdr.len = Conversion.buildUint16(this.mFileBuffer[7], this.mFileBuffer[6]);
        this.mFileImgHdr.imgType = (this.mFileImgHdr.ver & 1L) == 1L ? 'b' : 'a';// 如果ver的最后一位是1，img type为b，否则为a
        System.arraycopy(this.mFileBuffer, 8, this.mFileImgHdr.uid, 0, 4);
        this.mReady = this.mHummingBirdType != null && !this.mFileImgHdr.imgType.toString().equals(this.mHummingBirdType);
        return true;
    }

    /**
     * Writes the 12-byte header (version, length, uid, then four zero bytes) to the identify
     * characteristic through the blocking queue, up to two tries; two -3 results abort and clear
     * mProgramming. Then it starts the OadTask thread and the one-second progress timer and resets
     * the resend counters.
     */
    private void startProgramming() {
        this.mProgramming = true;
        byte[] header = new byte[12];
        header[0] = Conversion.loUint16(this.mFileImgHdr.ver);  /* 2字节ver、2字节len、4字节uid */
        header[1] = Conversion.hiUint16(this.mFileImgHdr.ver);
        header[2] = Conversion.loUint16(this.mFileImgHdr.len);
        header[3] = Conversion.hiUint16(this.mFileImgHdr.len);
        System.arraycopy(this.mFileImgHdr.uid, 0, header, 4, 4);
        StringBuilder sb = new StringBuilder(header.length);
        for (byte bs : header) {
            sb.append(String.format("%02x ", bs));
        }
        Log.e("HummingBirdControllerService", "first data for ffc1 " + sb.toString());
        this.mCharIdentify.setValue(header);
        int status = -3;
        int timeout = 0;
        // 最多写两次
        while (status == -3 && timeout <= 2) {
            if (timeout == 2) {
                Log.e("HummingBirdControllerService", "startProgramming The conditions are not ready");
                this.mProgramming = false;
                return;
            }
            status = writeCharacteristic(this.mCharIdentify);
            timeout++;
        }
        this.mReadyToUpdate = 1;
        Thread progThread = new Thread(new OadTask());
        progThread.start();
        this.mTimer = new Timer();
        this.mTimerTask = new ProgTimerTask();
        this.mTimer.scheduleAtFixedRate(this.mTimerTask, 0L, TIMER_INTERVAL);
        this.blockSet = 0L;
        this.iblockCount = 0;
    }

    // Compute program progress stats
    private void displayStats() {
        // Estimates total time from throughput. The image is len * 4 bytes, so with len 4096
        // (16384 bytes) and 4096 bytes sent after 8 s, the rate is 512 bytes per second and the
        // estimate 32 s.
        int i = this.mProgInfo.iTimeElapsed / 1000;
        if (i > 0) {
            int bytesPerSec = (int) (this.mProgInfo.iBytes / i);
            float est = ((float) (this.mFileImgHdr.len * 4L)) / this.mProgInfo.iBytes * i;
            String str = String.format("Time: %d / %d sec", i, (int) est)
                    + String.format("    Bytes: %d (%d/sec)", this.mProgInfo.iBytes, bytesPerSec);
        }
    }

    // 每个块20字节：2字节块号、16字节数据、2字节CRC
    // Sends one block to the OAD service
    private void programBlock() {
        // Sends block iBlocks while programming and blocks remain: its index low byte first, 16
        // bytes from mFileBuffer at iBytes, then calc_crc16 of those 18 bytes, low byte first.
        // Only a write that is accepted and completes within about 500 ms advances iBlocks and
        // iBytes; otherwise the next OadTask pass tries the same block again.
        if (this.mProgramming) {
            this.ifBlockSend = true;
            if (this.mProgInfo.iBlocks < this.mProgInfo.nBlocks) {
                this.mProgramming = true;
                this.mOadBuffer[0] = Conversion.loUint16(this.mProgInfo.iBlocks);
                this.mOadBuffer[1] = Conversion.hiUint16(this.mProgInfo.iBlocks);
                System.arraycopy(this.mFileBuffer, (int) this.mProgInfo.iBytes, this.mOadBuffer, 2, OAD_BLOCK_SIZE);
                int crc = calc_crc16(this.mOadBuffer, 18);
                this.mOadBuffer[18] = Conversion.loUint16(crc);
                this.mOadBuffer[19] = Conversion.hiUint16(crc);
                StringBuilder sb = new StringBuilder(this.mOadBuffer.length);
                for (byte b : this.mOadBuffer) {
                    sb.append(String.format("%02x ", b));
                }
                this.mCharBlock.setValue(this.mOadBuffer);
                boolean written = writeCharacteristicNonBlock(this.mCharBlock);
                Log.e("HummingBirdControllerService", "get back data blockReq: write " + this.mProgInfo.iBlocks);
                if (written) {
                    Log.e("HummingBirdControllerService", "test success");
                    if (waitIdle2(GATT_WRITE_TIMEOUT)) {
                        Log.e("HummingBirdControllerService", "GATT_WRITE_TIMEOUT else");
                        this.mProgInfo.iBlocks++;
                        this.mProgInfo.iBytes += OAD_BLOCK_SIZE;
                        // Percentage done, truncated: 512 of 1024 blocks gives 50. A progress
                        // broadcast goes out only when the percentage changes, and reaching 100
                        // sends the success broadcast instead.
                        short progress = (short) ((int) ((this.mProgInfo.iBlocks * 100) / this.mProgInfo.nBlocks));
                        if (progress >= 100 || this.mark == progress) {
                            if (progress >= 100) {
                                Intent intent = new Intent(ACION_BLE_OTA_SUCCESS);
                                intent.putExtra("progress",100);
                                sendBroadcast(intent);
                            }
                        } else {
                            this.mark = progress;
                            //刷写进度
                            Log.e("HummingBirdControllerService", "upgrade progress " + progress+"type :"+mHummingBirdType);
                            Intent intent = new Intent(ACION_BLE_OTA_UPGRADE_PROGRES);
                            intent.putExtra("progress",(int)progress);
                            sendBroadcast(intent);
                        }
                    }
                } else {
                    StringBuilder errString = new StringBuilder("GATT writeCharacteristic failed\n");
                    Log.e("HummingBirdControllerService", "gatt write fail " + errString.toString());
                }
            }
            this.ifBlockSend = false;
            if (!this.mProgramming) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HummingBirdControllerService.this.stopProgramming();
                    }
                }).start();
            }
        }
    }

    // 计算块数据的CRC16
    private int calc_crc16(byte[] addr, int len) {
        // Bitwise CRC-16 starting from 65535, taking each byte least significant bit first: when
        // bit 0 of the byte and of the CRC differ, the shifted CRC is XORed with 40961. The >> on
        // chr copies the sign bit in, but only bit 0 is read, so each original bit is used once.
        byte chr;
        int[] crc16TabH = {0, 40961};
        int crc16Xor = 1;
        int crc = 65535;
        for (int i = 0; i < len; i++) {
            chr = addr[i];
            for (int c = 0; c < 8; c++) {
                crc = crc16TabH[(chr ^ crc) & crc16Xor] ^ (crc >> 1);
                chr = (byte) (chr >> 1);
            }
        }
        return crc & 65535;
    }

    /**
     * Runs on the main thread 10 s after startUpgrade. It resets progress from mFileImgHdr, starts
     * a queue thread, enables block notifications and writes the connection parameters through the
     * queue. It then starts programming when mReady is true, or broadcasts that version or type
     * match. Returns false when the parameter write failed or the link is down.
     */
    private boolean beginupgrade() {
        // reset progInfo
        mProgInfo.reset();
        // QueueThread must be true before queueRunnable starts; setConnectionParameters clears it later.
        QueueThread = true;
        Thread programmingthread = new Thread(queueRunnable);
        programmingthread.start();
        Log.i("HummingBirdControllerService","get back data blockReq unlock mCharBlock notify "+setCharacteristicNotification(this.mCharBlock, true));
        this.iswritingdone = true;
        setConnectionParameters();
        if (this.iswritingdone && this.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            isDoingOTA = true;
            if (this.mReady) {
                startProgramming();
            }else{
               // 版本或类型相同，不刷写
                sendBroadcast(new Intent(ACION_BLE_OTA_VERSIONORTYPE));
            }
            return true;
        }else{
            return false;
        }
    }

    public class LocalBinder extends Binder {
        public HummingBirdControllerService getService() {
            return HummingBirdControllerService.this;
        }
    }

    private static void toggleGps(Context context, boolean enable) {

    }

    /**
     * Native entry points in the libraries loaded at class initialisation. Type-1 paths call
     * SetConnectState1, GetHBKeyState, GetHBSensorState and the other unsuffixed readers; type-2
     * paths call SetConnectState and the readers ending in 2.
     */
    public static native void DecodeMagCalibrationCoefficient(byte[] data, int destPos);

    public static native void DecodeMagCalibrationCoefficient2(float[] w);

    public static native void DecodeGyroCoefficient(byte[] data);

    public static native void DecodeGyroCoefficient2(float[] data);

    public static native void setFinch2SN(String sn);

    public static native void DestroyPvrInput();

    public static native void InitPvrInput();

    public static native void SetConnectState(boolean connect_state);

    public static native void DestroyPvrInput1();

    public static native void InitPvrInput1();

    public static native void SetConnectState1(boolean connect_state);

    public static native void FactoryCalibrationFlag(boolean flag);

    public static native void SetGyroYoffSet(float gyro_yoff_set_x, float gyro_yoff_set_y, float gyro_yoff_set_z, float temperature);

    public static native void nativeBleData(byte[] data);

    public static native void nativeSensorEvent(byte[] data);

    public static native void nativeLark2KeyEvent(
            int state0, int state1, int state2, int state3,
            int state4, int state5, int state6, int state7);

    public static native int[] GetHBKeyState();

    public static native int[] GetHBKeyState2();

    public static native int[] GetHBKeyStateForVolume();

    public static native int GetHBTriggerKeyState2();

    public static native float[] GetAngularVelocity2();

    public static native float[] GetAcceleration2();

    public static native float[] GetAngularVelocity();

    public static native float[] GetAcceleration();

    public static native float[] GetHBSensorState();

    public static native float[] GetHBSensorState2();

    public static native void ResetHBSensor();

    public static native void ResetHBSensor2();

    public static native int GetHBTemperature2();

    public static native void nativeIsEnbleHomeKey1(boolean state);

    public static native void nativeIsEnbleHomeKey2(boolean state);

    /**
     * Reports false without doing anything; the connect paths call it on every state change.
     */
    public boolean updateLarkStatus(String larkStatusName, int status) {
        return false;
    }

    public boolean updateLarkStatus(String larkStatusName, String str) {
        return false;
    }

    /**
     * Always null, which onCreate and onStartCommand treat as switched on.
     */
    public String getHBSwitchStatus() {
        return null;
    }

    /**
     * Enables notifications on both type-2 OTA characteristics in turn, pausing 30 ms after each
     * descriptor write. True only when both characteristics exist and both descriptor writes were
     * accepted.
     */
    public boolean setOTANotification() {
        boolean identifyNotified = false;
        boolean blockNotified = false;
        if (mOTACharIdentify != null) {
            identifyNotified = setCharacteristicNotificationFinch2(mOTACharIdentify, true);
            Log.i("HummingBirdControllerService", "setOTANotification identfy " + identifyNotified);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mOTACharBlock != null) {
            blockNotified = setCharacteristicNotificationFinch2(mOTACharBlock, true);
            Log.i("HummingBirdControllerService", "setOTANotification block " + blockNotified);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return (identifyNotified && blockNotified);
    }

    /**
     * Points txCharacteristic, the field doWrite also uses, at the OTA identify characteristic in
     * no-response mode and writes value, so later writeValues payloads also go there until
     * discovery assigns txCharacteristic again. False when the GATT, service or characteristic is
     * missing or the write is rejected.
     */
    public boolean writeOTAIdentfy(byte[] value) {
        if (mBluetoothGatt == null) {
            Log.e("HummingBirdControllerService", "mBluetoothGatt = = null");
            return false;
        }
        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(GattInfo.UUID_OTA_SERVICE);
        if (mBluetoothGattService == null) {
            Log.e("HummingBirdControllerService", "get service fail");
            return false;
        }
        txCharacteristic = mBluetoothGattService.getCharacteristic(GattInfo.UUID_IDENTFY);
        if (txCharacteristic == null) {
            Log.e("HummingBirdControllerService", "mBluetoothGattCharateristic is null");
            return false;
        }
        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        txCharacteristic.setValue(value);
        boolean result = mBluetoothGatt.writeCharacteristic(txCharacteristic);
        if (!result) {
            Log.e("HummingBirdControllerService", "writeOTAIdentfy false write");
            return false;
        }
        return true;
    }

    /**
     * Same as writeOTAIdentfy, for the OTA block characteristic.
     */
    public boolean writeOTABlock(byte[] value) {
        if (mBluetoothGatt == null) {
            return false;
        }
        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(GattInfo.UUID_OTA_SERVICE);
        if (mBluetoothGattService == null) {
            Log.e("HummingBirdControllerService", "get service fail");
            return false;
        }
        txCharacteristic = mBluetoothGattService.getCharacteristic(GattInfo.UUID_BLOCK);
        if (txCharacteristic == null) {
            Log.e("HummingBirdControllerService", "mBluetoothGattCharateristic is null");
            return false;
        }
        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        txCharacteristic.setValue(value);
        boolean result = mBluetoothGatt.writeCharacteristic(txCharacteristic);
        if (!result) {
            return false;
        }
        return true;
    }

    /* 处理 OAD 任务*/
    private class OadTask implements Runnable {
        /**
         * Sends one block per pass, sleeping 5 ms between passes, while mProgramming stays true.
         * mLock is held across programBlock, so a block-request rewind waits until the send
         * completes.
         */
        @Override
        public void run() {
            while (mProgramming) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < 1 && mProgramming; i++) {
                    mLock.lock();
                    programBlock();
                    mLock.unlock();
                }
                // True when iBlocks is a multiple of 100. If iBlocks stays at such a value, stats
                // are shown again on every pass.
                // True when iBlocks is a multiple of 100, including 0.
                if (mProgInfo.iBlocks % 100 < 1) {
                    displayStats();
                }
            }
        }
    }

    /* 计时器任务*/
    private class ProgTimerTask extends TimerTask {
        /**
         * Adds one second of elapsed time per run, used by displayStats.
         */
        @Override
        public void run() {
            mProgInfo.iTimeElapsed += 1000;
        }
    }

    // utility functions for converting floats to and from little-endian bytes
    static public byte[] float2byte(float f) {
        // Writes the float's IEEE bits big-endian and then reverses them, giving little-endian:
        // 1.0f (0x3F800000) becomes {0x00, 0x00, 0x80, 0x3F}.
        byte[] tmp = new byte[4];
        int len = tmp.length;
        int bits = Float.floatToIntBits(f);
        for (int i = 0; i < 4; i++) {
            tmp[i] = (byte) (bits >> (24 - i * 8));
        }
        byte[] ret = new byte[len];
        System.arraycopy(tmp, 0, ret, 0, len);
        byte temp;
        for (int i = 0; i < len / 2; ++i) {
            temp = ret[i];
            ret[i] = ret[len - i - 1];
            ret[len - i - 1] = temp;
        }
        return ret;
    }

    /**
     * Reverse of float2byte: four little-endian bytes from index form the bits, so {0x00, 0x00,
     * 0x80, 0x3F} gives 1.0f. index + 3 must lie inside b.
     */
    static public float byte2float(byte[] b, int index) {
        long bits = 0x0000000000000000l;
        bits |= (((long) (b[index + 3]) & 0xff) << 24);
        bits |= (((long) (b[index + 2]) & 0xff) << 16);
        bits |= (((long) (b[index + 1]) & 0xff) << 8);
        bits |= (((long) (b[index]) & 0xff) << 0);
        return Float.intBitsToFloat((int) bits);
    }

    /**
     * Captures display 1 when a presentation display exists, otherwise display 0, with the
     * screencap shell command into a timestamp-named PNG under ScreenShot on external storage.
     * exec returns without waiting, so a step 1 s later loads the PNG, rotates it by 270 degrees
     * and overwrites it; if the file is not there yet, nothing more happens.
     */
    public static void screenCapture() {


        String path = Environment.getExternalStorageDirectory().getPath() +
                File.separator + "ScreenShot";
        final File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            if (!dir.mkdirs()) {
                Log.d("HummingBirdControllerService", "mkdir failed!");
            }
        }
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHH:mm:ss");
        String date = sDateFormat.format(new java.util.Date());
        date = date.replace(":", "");
        Log.d("HummingBirdControllerService", date);

        final String filePath = dir + File.separator + date + ".png";
        DisplayManager dm = (DisplayManager) mContext.getSystemService(
                Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Log.i("HummingBirdControllerService", "presentationDisplays.length = " + displays.length);
        int id = displays.length > 0 ? 1 : 0;
        String cmd = "screencap -d " + id + " -p " + filePath;
        Log.d("HummingBirdControllerService", "takeScreenshotByShell cmd: " + cmd);
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (id == 0) {
            Log.d("HummingBirdControllerService", "retrun0 -------");
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                File bitmapFile = new File(filePath);
                Log.d("HummingBirdControllerService", "exist? = " + bitmapFile.exists());

                Bitmap bitmap = (bitmapFile.exists()) ? BitmapFactory.decodeFile(filePath) : null;
                if (bitmap == null) {
                    Log.d("HummingBirdControllerService", "retrun -------");
                    return;
                }

                Matrix mtx = new Matrix();
                mtx.setRotate(270);
                Bitmap modBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), mtx, true);

                FileOutputStream out;
                try {
                    out = new FileOutputStream(bitmapFile);
                    modBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Package name of the top activity from getRunningTasks(1); null when the list is empty.
     */
    public static String getTopActivity() {
        String[] topActivity = new String[2];
        ActivityManager am = (ActivityManager) mContext.getSystemService(
                Context.ACTIVITY_SERVICE);
        ComponentName componentName;
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);

        if (list != null && list.size() > 0) {
            for (ActivityManager.RunningTaskInfo info : list) {
                componentName = info.topActivity;
                topActivity[0] = componentName.getClassName();
                topActivity[1] = componentName.getPackageName();
                Log.i("HummingBirdControllerService", "getTopActivity# " + topActivity[0] + "," + topActivity[1]);
            }
        }
        return topActivity[1];
    }

    /**
     * True when any display's name equals the literal in the check; onStartCommand uses the result
     * to choose between only closing mirroring and starting the launcher.
     */
    public static boolean isExit_VR_Screen() {
        DisplayManager dm = (DisplayManager) mContext.getSystemService(
                Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays();
        if (displays != null) {
            for (int i = 0; i < displays.length; i++) {
                if (displays[i].getName().equals("PvrDisplay")) {
                    Log.d("HummingBirdControllerService", "mirroring exist");
                    return true;
                }
            }
        }
        Log.d("HummingBirdControllerService", "mirroring is not exist");

        return false;
    }

    /**
     * Unless OnBootReceiver.upvrResumed is set, starts this service again with the "startUVR"
     * extra so onStartCommand handles the launcher.
     */
    public static void startVrLauncher() {
        if (OnBootReceiver.upvrResumed) {
            Log.d("HummingBirdControllerService", "U+VR activated,return");
            return;
        }

        Intent i = new Intent(mContext, HummingBirdControllerService.class);
        i.putExtra("startUVR", true);
        Log.d("HummingBirdControllerService", "START u+vr");
        mContext.startService(i);
    }

    /**
     * Two filters, each matching one 16-bit service UUID exactly (all-ones mask); the scanner
     * reports a device matching either. The builder is reused, so the second setServiceUuid
     * replaces the first before the second build.
     */
    private List<ScanFilter> buildScanFilters() {
        scanFilterList = new ArrayList<ScanFilter>();
        scanFilterBuilder = new ScanFilter.Builder();

        ParcelUuid mask = ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
        ParcelUuid uuid = ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
        scanFilterBuilder.setServiceUuid(uuid, mask);
        ScanFilter scanfilter = scanFilterBuilder.build();
        scanFilterList.add(scanfilter);

        mask = ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
        uuid = ParcelUuid.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
        scanFilterBuilder.setServiceUuid(uuid, mask);
        scanfilter = scanFilterBuilder.build();
        scanFilterList.add(scanfilter);

        return scanFilterList;
    }

    /**
     * Low-latency scanning, aggressive matching and a callback for every advertisement, so the
     * name and RSSI checks run on each one.
     */
    private ScanSettings buildScanSettings() {
        scanSettingBuilder = new ScanSettings.Builder();
        scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettingBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        scanSettingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        return scanSettingBuilder.build();
    }

    /**
     * No zero padding: {0x01, 0x0a} gives "0x1a", the same text as {0x1a}.
     */
    public static String printHexString(byte[] b) {
        String a = "0x";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            a += hex;
        }
        return (a.toLowerCase());
    }


    /**
     * Cancels every notification this app posted; onStartCommand calls it before startForeground.
     */
    public void clearAllNotifiication() {
        // cancel all notification
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Polls the controller's volume keys about every 15 ms and adjusts the music stream. A held
     * key changes the volume on its first frame and then once every KEY_FRAME_COUNT frames,
     * roughly every 300 ms.
     */
    class ColltrollerKeyThread extends Thread {
        public static final int VOLUME_UP = 0;
        public static final int VOLUME_DOWN = 1;
        public static final int KEY_FRAME_COUNT = 20;
        private int[] keyStatesForVolume;
        public volatile boolean quit;

        public ColltrollerKeyThread() {
            this.quit = false;
        }

        /**
         * Raises or lowers STREAM_MUSIC by one step with flags 0, so no volume UI is requested.
         */
        public void adjustPhoneVolume(int direction) {
            AudioManager am = (AudioManager) mContext.getSystemService(
                    Context.AUDIO_SERVICE);
            am.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    direction == VOLUME_UP ?
                            AudioManager.ADJUST_RAISE :
                            AudioManager.ADJUST_LOWER,
                    0);
        }

        @Override
        public void run() {
            long currentTick;
            long lastTick = 0;
            int keyFrameCountForVolumeUp = 0;
            int keyFrameCountForVolumeDown = 0;
            while (!quit) {
                currentTick = System.currentTimeMillis();
                long deltaTick = currentTick - lastTick;

                // When a pass took 30 ms or more, the frames that should have happened are added
                // to both counters, so a 45 ms gap adds 45 / 15 - 1 = 2. This keeps the repeat
                // rate tied to wall time. On the first pass lastTick is 0, so a large count is
                // added there.
                if(deltaTick >= 30) {
                    // makeup time loss
                    long missingFrames = deltaTick / 15 - 1;
                    keyFrameCountForVolumeUp += missingFrames;
                    keyFrameCountForVolumeDown += missingFrames;
                }
                // 2: connected; device type 1 and 2 read the volume keys differently
                if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    if (device_type == 1) {
                        keyStatesForVolume = GetHBKeyState();
                    } else if (device_type == 2) {
                        keyStatesForVolume = GetHBKeyStateForVolume();
                    }
                } else {
                    keyStatesForVolume = null;
                }

                // When device_type is neither 1 nor 2, the last array read is checked again; a
                // disconnected controller holds no key.
                if (keyStatesForVolume != null) {
                    // Volume up needs element 5 pressed with element 4 released. Releasing a key
                    // resets its counter, so the next press acts at once.
                    if ((keyStatesForVolume[5] == 1) &&
                            (keyStatesForVolume[4] == 0)) {
                        if (keyFrameCountForVolumeUp % KEY_FRAME_COUNT == 0) {
                            adjustPhoneVolume(VOLUME_UP);
                        }
                        keyFrameCountForVolumeUp++;
                    } else {
                        keyFrameCountForVolumeUp = 0;
                    }
                    // Volume down needs only element 6, with the same repeat rule as volume up.
                    if (keyStatesForVolume[6] == 1) {
                        if (keyFrameCountForVolumeDown % KEY_FRAME_COUNT == 0) {
                            Log.d("HummingBirdControllerService", "volume -");
                            adjustPhoneVolume(VOLUME_DOWN);
                        }
                        keyFrameCountForVolumeDown++;
                    } else {
                        keyFrameCountForVolumeDown = 0;
                    }
                }
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                lastTick = currentTick;
            }
        }
    }
}
