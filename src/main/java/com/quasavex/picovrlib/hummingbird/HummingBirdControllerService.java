package com.quasavex.picovrlib.hummingbird;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteCallbackList;
import android.util.Log;

import com.quasavex.hummingbirdsvc.OnBootReceiver;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * Lint's API-level check is off for the whole class. Calls to newer APIs such as the
 * android.bluetooth.le scanner classes (API 21) are not flagged, so any SDK-version guard has to
 * be written by hand.
 */
@SuppressLint("NewApi")
public class HummingBirdControllerService extends Service {

    private static final int BLOCKS_PER_CONNECTION = 1;
    private static final int HAL_FLASH_WORD_SIZE = 4;
    private static final int OAD_BLOCK_SIZE = 16;
    /**
     * One block plus 4 extra bytes, 16 + 4 = 20. This matches the 20-byte payload left by the
     * default 23-byte ATT MTU after its 3-byte header.
     */
    private static final int OAD_BUFFER_SIZE = OAD_BLOCK_SIZE + 4;
    private static final int SEND_INTERVAL = 5;
    private static final int FILE_BUFFER_SIZE = HAL_FLASH_WORD_SIZE
            * (0x2000 * 8);
    private static final int OAD_IMG_HDR_SIZE = 8;
    private static final String OTA_FILE_PATH = "/quasavex/ota.bin";
    private static final String USER_KEY_CONFIG_PATH = "data/local/tmp/SystemKeyConfig.prop";
    private static final String USER_KEY_CONFIG_PATH_DEFAULT = "system/etc/SystemKeyConfig.prop";
    private static final String CHANNEL_ID_STRING = "50";
    public static boolean QueueThread = true;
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
    public static final String ACION_BLE_HUMMINGBIRD_SWICH_STATE = "quasavex.intent.action.hummingbirdState";
    public static final String ACTION_GATT_CONNECTED = "com.quasavex.wing.ble.common.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.quasavex.wing.ble.common.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.quasavex.wing.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_NOTIFY = "com.quasavex.wing.ble.common.ACTION_DATA_NOTIFY";
    public static final String ACTION_GATT_SERVICES_DISCOVERED_DEVICE = "com.quasavex.wing.ble.common.ACTION_GATT_SERVICES_DISCOVERED_DEVICE";
    public static final String ACTION_DATA_WRITE = "com.quasavex.wing.ble.common.ACTION_DATA_WRITE";
    public static final String ACTION_DATA_READ = "com.quasavex.wing.ble.common.ACTION_DATA_READ";
    public static final String ACTION_BLE_DEVICEREADY = "com.quasavex.picovrlib.ble.broadcast.deviceready";
    public static final String ACTION_BLE_WING_DEVICE = "com.quasavex.picovrlib.ble.wing.device";
    public static final String ACTION_BLE_TIMEOUT = "com.quasavex.wing.bluetooth.ble.broadcast.timeout";
    public static final String EXTRA_DATA = "com.quasavex.wing.ble.common.EXTRA_DATA";

    public static final String EXTRA_STATUS = "com.quasavex.wing.ble.common.EXTRA_STATUS";

    public static final String ACTION_BLEPICO_DISCONNECTED = "com.quasavex.wing.ble.picobroadcast.disconnected";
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
    /**
     * SERVICE_STARTED and SERVICE_NOT_READY are both 0, so the two cannot be told apart by value.
     */
    public static final int SERVICE_STARTED = 0;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_SCAN_STOPED = 0;
    public static final int STATE_SCANING = 1;

    private List<BluetoothGattCharacteristic> mCharListOad;
    BluetoothGattService mOadService;

    static {
        Log.d(TAG, "LoadLibrary");
        System.loadLibrary("HummingBird");
        System.loadLibrary("decode-jni");
    }

    /**
     * Created during class initialisation. It binds to the Looper of whichever thread first loads
     * the class, so that thread must have one.
     */
    private static Handler mHandler = new Handler();

    public static Context mContext;
    public static OnBootReceiver bootReceiver;


    private static HummingBirdControllerService mThis = null;
    public static boolean isBleConnected = false;

    private static boolean mIsDisconnectManually = false;
    private static boolean msIsBootConnect;
    private static boolean isBootDataSucess1 = false;
    private static boolean isBootDataSucess2 = false;
    private static long lastTime;
    private static long currentTime;
    private static long lastTime1 = 0L;
    private static long currentTime1 = 0L;
    private static int device_type = 0;
    private static final short OAD_CONN_INTERVAL = 12;
    private static final short OAD_SUPERVISION_TIMEOUT = 50;
    private static String finch2BleName = "Finch Controller";
    private static String finch2BleName2 = "Pico Controller2";
    private static String finchBleName = "Pico Controller";
    public static String stackVersion;
    public static String appVersion;
    public static String finch2SN;
    public static BluetoothGattCharacteristic mCharIdentify;
    public static BluetoothGattCharacteristic mCharBlock;
    private String version = "2.2.2.0";
    private int versionCode = 1;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService mConnControlService;
    private String mBluetoothDeviceAddress = null;
    /**
     * Both start at 0, which means disconnected and not scanning.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private int mScanState = STATE_SCAN_STOPED;
    private int mHummingBirdVersion = 0;
    private String mVersion = "unknown";

    /**
     * Result codes 1 to 4 overlap the STATE_ values, for example CONNECTE_SUCCESS ==
     * STATE_CONNECTING == 1. A value from one set must not be compared against the other.
     */
    public static final int NO_DEVICE = 4;
    public static final int CONNECTE_FAILED = 3;
    public static final int DISCONNECTE = 2;
    public static final int CONNECTE_SUCCESS = 1;

    /**
     * 131 leaves a 128-byte payload after the 3-byte ATT header. The default of 23 leaves 20.
     */
    private static final int MTU_LENGTH_LARGE = 131;
    private static final int MTU_LENGTH_DEFAULT = 23;
    /**
     * Starts at the BLE default and is static, so the value is shared by every instance of the
     * service.
     */
    private static int MTU_LENGTH_STATE = MTU_LENGTH_DEFAULT;
    public static int i = 1;
    /**
     * Message codes 111 to 124 must stay distinct from one another so that a handler switching on
     * what can tell them apart.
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
    private static final int MSG_BLE_VERSION = 122;
    private static final int MSG_PERMISSION_REQUEST = 123;
    private static final int MSG_DISCOVER_SERVICE = 124;
    /**
     * 30 * 60 * 1000 = 1,800,000, which is 30 minutes when read as milliseconds.
     */
    private static final int MSG_RESTART_TIME = 30 * 60 * 1000;
    /**
     * 16 * 64 = 1024.
     */
    private static final int MSG_CONNECT_TIMEOUT = 16 * 64;
    private static final long TIMER_INTERVAL = 1000;
    public static final int GATT_TIMEOUT = 500;
    private static final int GATT_WRITE_TIMEOUT = 500;
    private List<BluetoothGattCharacteristic> mCharListCc;
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic mOTAUUID1;
    private BluetoothGattCharacteristic mOTAUUID2;
    private BluetoothGattCharacteristic mCharConnReq;
    private String mHummingBirdType;
    boolean isHomeKeyEnable = true;
    private String mDeviceName;
    private ArrayList<BluetoothDevice> mLeDevices;
    private static boolean mIsHummingBirdSwichOn;
    private ScanFilter.Builder scanFilterBuilder;
    private List<ScanFilter> scanFilterList;
    private ScanSettings.Builder scanSettingBuilder;
    List<BluetoothGattService> serviceList;
    private Handler handler;

    public class bleRequest {

        public bleRequestOperation operation;

        public volatile bleRequestStatus status;

        public BluetoothGattCharacteristic characteristic;

        public int id;

        public int timeout;

        public int curTimeout;

        public boolean notifyenable;
    };

    private int[] keyStates;

    private float[] quatf = null;
    private float[] gyrof = null;
    private int ClickKeyPress = 0;
    private int TouchpadY = 0;
    private int mark = 0;
    private int BatteryLevel = 0;
    private int TouchpadX = 0;
    private float[] accf = null;
    private int AppKeyPress = 0;
    private byte[] magData = null;
    private int pid = 0;
    private int HomeKeyPress = 0;
    private int trigger = 0;
    private int VolumeUpKeyPress = 0;
    private int VolumeDownKeyPress = 0;
    private byte[] mgsensor = null;
    private byte[] mdeviceSN = null;
    private byte[] mdeviceVersion = null;

    private boolean isDisconnectA2dp = false;
    private boolean iswritingdone = false;
    public Timer disconnectionTimer = null;
    private List<BluetoothGattCharacteristic> characteristiclist;
    private boolean isFirst = true;
    private boolean isNewMagDevice = false;

    private ColltrollerKeyThread mVolumeKeyThread = null;

    //Throughput Calculation
    private long otaStartTime = 0;
    private int fileLength = 0;
    private int fileCheckSum = 0;
    private int PacakgeNum = 0;

    private String lastHummingBirdData = "";

    /**
     * Blank finals, like lock, mWaitTimeoutLock, mLock, mCallbacks, mFileBuffer, mOadBuffer and
     * mGattCallback. Each must be assigned exactly once in every constructor, or the class does
     * not compile.
     */
    private final int SEND_TIME_INTERVAL;
    private Queue<byte[]> writeQueue;
    private boolean isWriting;
    private int reSendCnt = 0;
    private boolean isDoingOTA = false;
    private boolean isAppStart = false;
    private byte[] audioMacAddr;
    Runnable runn;

    private final Lock lock;
    private final Lock mWaitTimeoutLock;
    /**
     * volatile so that a write on one thread is seen by reads on other threads without taking a
     * lock.
     */
    private volatile boolean mBusy = false;
    private volatile boolean blocking = false;
    private volatile int lastGattStatus = 0;
    private boolean mReady;
    private BluetoothDevice mBluetoothDevice;

    /**
     * volatile covers only the list reference, not the list's contents.
     */
    private volatile LinkedList<bleRequest> nonBlockQueue;
    private volatile LinkedList<bleRequest> procQueue;
    private volatile bleRequest curBleRequest;

    private long blockSet;
    private int iblockCount;
    List<BluetoothGattCharacteristic> charList;

    private class ImgHdr {
        Character imgType;
        /**
         * ver and len start at -1 until a header is read into them.
         */
        long ver = -1;
        long len = -1;
        byte[] uid = new byte[4];
    };

    public ImgHdr mTargImgHdr;
    private ImgHdr mFileImgHdr;

    private class ProgInfo {

        long iBytes = 0;
        long iBlocks = 0;
        long nBlocks = 0;
        int iTimeElapsed = 0;

        void reset() {
            iBytes = 0L;
            iBlocks = 0L;
            iTimeElapsed = 0;
            // nBlocks is the image length divided by 4, the number of 4-byte flash words in one
            // 16-byte block, so len is treated as a count of words. For example, len 4096 gives
            // 1024 blocks. mFileImgHdr must be set before reset() runs. A len still at -1 gives 0,
            // because long division truncates toward zero. The short cast keeps only the low 16
            // bits, so a quotient above 32767 wraps.
            nBlocks = (short) (mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
        }
    };

    private long lastBlockReq;

    private long lark2version = 0;
    private boolean mProgramming;
    private boolean ifBlockSend;
    private final Lock mLock;

    private ProgInfo mProgInfo;
    private boolean mServiceOk, needCloseGPS;

    final RemoteCallbackList<IHBAIDLServiceCallback> mCallbacks;
    private int mReadyToUpdate = 0;

    private final byte[] mFileBuffer;

    private final byte[] mOadBuffer;

    private Timer mTimer = null;

    private TimerTask mTimerTask = null;
    private final BluetoothGattCallback mGattCallback;

    private ScanCallback mScanCallback;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver bleReceiver;

    public Runnable vrLauncherRunnable = null;
    Runnable startBlackActivityRunnable;

    public HummingBirdAIDLService.Stub mBinder;

    private String absolutePath;
    private boolean isAssetfile;

}
