package com.quasavex.picovrlib.hummingbird;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import com.quasavex.hummingbirdsvc.OnBootReceiver;
import com.quasavex.hummingbirdsvc.PermissionActivity;
import com.quasavex.hummingbirdsvc.TranslucentActivity;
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

@SuppressLint("NewApi")
public class HummingBirdControllerService extends Service {

    public ImgHdr mTargImgHdr = new ImgHdr();
    private ImgHdr mFileImgHdr = new ImgHdr();
    private long lark2version = 0;
    boolean isHomeKeyEnable = true;
    private int pid;
    private Handler handler;
    private ProgInfo mProgInfo = new ProgInfo();
    private boolean mProgramming = false;
    private long lastBlockReq = 0;
    private int iblockCount = 0;
    private long blockSet = 0;
    private String version = "2.2.2.0";
    private int versionCode = 1;
    List<BluetoothGattCharacteristic> charList = new ArrayList<BluetoothGattCharacteristic>();
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress = null;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private int mScanState = BluetoothProfile.STATE_DISCONNECTED;
    private boolean mServiceOk = false;
    private int mHummingBirdVersion = 0;
    private String mHummingBirdType;
    private String mDeviceName;
    private BluetoothGattCharacteristic txCharacteristic;
    private volatile boolean mBusy = false;
    private byte[] audioMacAddr = null;
    private boolean isNewMagDevice = false;

    private float[] gyrof;
    private float[] accf;
    private float[] quatf;
    private int trigger;
    private int HomeKeyPress;
    private int TouchpadX;
    private int TouchpadY;
    private int AppKeyPress;
    private int ClickKeyPress;
    private int VolumeUpKeyPress;
    private int VolumeDownKeyPress;
    private int BatteryLevel;
    private int[] keyStates;
    public static boolean QueueThread = true;
    public static boolean isBleConnected;
    private int PacakgeNum = 0;
    private String lastHummingBirdData = "";
    private static long currentTime;
    private static long lastTime;

    private static boolean isBootDataSucess1;
    private static boolean isBootDataSucess2;
    private static boolean msIsBootConnect;

    private static int MTU_LENGTH_STATE = 23;
    private static long currentTime1;
    private static long lastTime1;
    private static int device_type = 0;
    public static int CONNECT_STATUS = -1;
    public static int i = 1;

    private BluetoothGattCharacteristic mCharConnReq = null;
    private BluetoothGattCharacteristic mOTAUUID1 = null;
    private BluetoothGattCharacteristic mOTAUUID2 = null;
    private BluetoothDevice mBluetoothDevice = null;

    private BluetoothGattService mConnControlService;
    BluetoothGattService mOadService;
    private List<BluetoothGattCharacteristic> mCharListCc;
    private List<BluetoothGattCharacteristic> mCharListOad;
    public static BluetoothGattCharacteristic mCharIdentify = null;
    public static BluetoothGattCharacteristic mCharBlock = null;
    List<BluetoothGattService> serviceList;

    private volatile boolean blocking = false;
    private volatile int lastGattStatus = BluetoothGatt.GATT_SUCCESS;
    private boolean iswritingdone = false;
    private volatile bleRequest curBleRequest = null;
    private volatile LinkedList<bleRequest> nonBlockQueue;


    private boolean needCloseGPS = false;

    private static String finchBleName = "Pico Controller";
    private static String finch2BleName = "Finch Controller";
    private static String finch2BleName2 = "Pico Controller2";
    public static String finch2SN;

    public static String stackVersion;
    public static String appVersion;

    private int reSendCnt = 0;
    private final int SEND_TIME_INTERVAL = 30;
    private final Lock lock = new ReentrantLock();
    private final Lock mWaitTimeoutLock = new ReentrantLock();
    private Queue<byte[]> writeQueue = new ConcurrentLinkedQueue<byte[]>();
    private boolean isWriting = false;
    private boolean isDoingOTA = false;
    private boolean isAppStart = false;

    public static Context mContext;
    private byte[] magData;
    private byte[] mgsensor;
    private byte[] mdeviceSN;
    private byte[] mdeviceVersion;
    Runnable runn = null;

    private static boolean mIsDisconnectManually = false;
    private static boolean mIsHummingBirdSwichOn = false;

    private final Lock mLock = new ReentrantLock();
    private boolean ifBlockSend = false;
    final RemoteCallbackList<IHBAIDLServiceCallback> mCallbacks = new RemoteCallbackList<IHBAIDLServiceCallback>();
    private int mReadyToUpdate = 0;
    private final byte[] mFileBuffer = new byte[262144];
    private final byte[] mOadBuffer = new byte[20];
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private boolean mReady = false;
    private int mark = 0;
    private String absolutePath = null;
    private boolean isAssetfile = false;

    private class ImgHdr {
        Character imgType;
        long ver = -1;
        long len = -1;
        byte[] uid = new byte[4];
    }

    private class ProgInfo {
        long iBytes = 0;
        long iBlocks = 0;
        long nBlocks = 0;
        int iTimeElapsed = 0;

        void reset() {
            iBytes = 0;
            iBlocks = 0;
            iTimeElapsed = 0;
            nBlocks = (short) (mFileImgHdr.len / 4);
        }
    }

    public HummingBirdControllerService() {
    }

    /********  binder   *******/
    HummingBirdAIDLService.Stub mBinder = new HummingBirdAIDLService.Stub() {

        @Override
        public void scanBleDevice(boolean scan) {
            if (!mIsHummingBirdSwichOn) {
                return;
            }
            if (scan && !PermissionActivity.checkAllPermissions(HummingBirdControllerService.mContext)) {
                handler.removeMessages(123);
                handler.sendEmptyMessageDelayed(123, 2000);
            } else {
                if (handler != null) {
                    Log.d("HummingBirdControllerService", "scanBleDevice remote " + scan);
                    Message message = handler.obtainMessage();
                    message.what = 113;
                    message.obj = scan;
                    handler.sendMessage(message);
                }

            }
        }

        @Override
        public void connectHummingBird(String mac) {
            if (!mIsHummingBirdSwichOn) {
                return;
            }
            if (handler != null) {
                Log.d("HummingBirdControllerService", "connectBleDevice remote");
                Message message = handler.obtainMessage();
                message.what = 116;
                message.obj = mac;
                handler.sendMessage(message);
            }
        }

        @Override
        public void disconnectHummingBird() {
            if (handler != null) {
                Log.d("HummingBirdControllerService", "disconnectBleDevice remote");
                Message message = handler.obtainMessage();
                message.what = 117;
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

        @Override
        public int getDeviceType() throws RemoteException {
            if (CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED) {
                return device_type;
            } else {
                return 0;
            }
        }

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

        @Override
        public boolean isEnbleTrigger() throws RemoteException {
            if ((CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED)
                    && (device_type == 2)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void setIsEnbleHomeKey(boolean isEnble) throws RemoteException {
            nativeIsEnbleHomeKey1(isEnble);
            nativeIsEnbleHomeKey2(isEnble);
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

        @Override
        public int getHbHandness() {
            return Settings.Global.getInt(getContentResolver(), "pvr_handness", -1);
        }

        @Override
        public void setDisconnectManuallyFlag(boolean flag) throws RemoteException {
            mIsDisconnectManually = flag;
        }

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

        @Override
        public boolean startUpgrade() throws RemoteException {
            if (device_type == 1) {
                if (mProgramming || mCharBlock == null) {
                    Log.e("HummingBirdControllerService", "OTA is running or mCharBlock is null");
                    return false;
                }
                handler.sendEmptyMessageDelayed(120, 10000);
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

        @Override
        public boolean stopUpgrade() throws RemoteException {
            if (device_type == 1) {
                stopProgramming();
            } else if (device_type == 2) {
                BleOTA.stopProgramming();
            }
            return true;
        }

        @Override
        public String getBLEImageType() throws RemoteException {
            if (mHummingBirdType != null && device_type == 1) {
                return mHummingBirdType;
            }
            return "";
        }

        @Override
        public String getFileImageType() throws RemoteException {
            if (device_type == 1) {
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

        @Override
        public long getFileVersion() throws RemoteException {
            if (device_type == 1) {
                return mFileImgHdr.ver >> 1;
            }
            return 0;
        }

        @Override
        public String getHummingBird2SN() throws RemoteException {
            if (CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED && device_type == 2) {
                return finch2SN;
            }
            return "";
        }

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

        @Override
        public void setHbHandednessInSharedPref(int hand) {
            Log.d("HummingBirdControllerService", "setHbHandednessInSharedPref hand=" + hand);
            SharedPreferences preferences = getSharedPreferences("HbServiceData", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("Handedness", hand);
            editor.commit();
            Log.d("HummingBirdControllerService", "setHbHandednessInSharedPref hand=" + hand);
        }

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
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (mBluetoothGatt == null) {
                return;
            }

            BluetoothDevice currentDevice = gatt.getDevice();
            currentDevice.getAddress();

            if (newState == 0) {
                try {
                    Log.e("HummingBirdControllerService", "disconnect ooooooo");
                    CONNECT_STATUS = BluetoothProfile.STATE_DISCONNECTED;
                    if (device_type == 1) {

                        SetConnectState1(false);

                        if (mProgramming) {
                            mProgramming = false;
                        }
                        iswritingdone = false;
                        QueueThread = false;
                        stopProgramming();
                    } else if (device_type == 2) {
                        SetConnectState(false);
                        if (BleOTA.mProgramming) {
                            BleOTA.stopProgramming();
                            BleOTA.broadcastOTAErrocode(3);
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    CONNECT_STATUS = BluetoothProfile.STATE_CONNECTED;
                    String deviceName = DeviceName(currentDevice);
                    if (deviceName.equals(finchBleName)) {
                        Log.i("HummingBirdControllerService", "device_type = 1");
                        device_type = 1;
                        QueueThread = true;
                        SetConnectState1(true);
                        new Thread(runn).start();
                    } else if (deviceName.equals(finch2BleName) || deviceName.equals(finch2BleName2)) {
                        SetConnectState(true);
                        Log.i("HummingBirdControllerService", "device_type = 2");
                        device_type = 2;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            clearWriteQueue();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("HummingBirdControllerService", "Connected to GATT server. states = " + status);
                Log.d("HummingBirdControllerService", "connect to " + mDeviceName + " " + mBluetoothDeviceAddress);
                if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                    mConnectionState = BluetoothProfile.STATE_CONNECTED;
                    mIsDisconnectManually = false;
                    handler.removeMessages(1024);
                    msIsBootConnect = false;
                    scanBleDevice(false);
                }

                if (handler != null) {
                    handler.sendEmptyMessageDelayed(124, 1000);
                }
                LarkStatus.connectStatus = BluetoothProfile.STATE_CONNECTED;
                updateLarkStatus("larkStatus", BluetoothProfile.STATE_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("HummingBirdControllerService", "Disconnected from GATT server. status = " + status);
                nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 0, 0);
                if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                    isBleConnected = false;

                    broadCastUpdate("com.quasavex.wing.ble.picobroadcast.disconnected");
                    if (handler != null) {
                        handler.sendEmptyMessage(117);
                    }
                    mHummingBirdVersion = 0;
                    mHummingBirdType = null;
                    quatf = null;
                    gyrof = null;
                    keyStates = null;
                    device_type = 0;
                    stackVersion = null;
                    appVersion = null;
                    finch2SN = null;
                    trigger = 0;
                    mOTAUUID1 = null;
                    mOTAUUID2 = null;
                    close();
                }
                LarkStatus.connectStatus = BluetoothProfile.STATE_DISCONNECTED;
                updateLarkStatus("larkStatus", BluetoothProfile.STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            charList.clear();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.removeMessages(124);
                Log.i("HummingBirdControllerService", "BluetoothGatt.GATT_SUCCESS+++++++++++++++");
                mBluetoothDevice = gatt.getDevice();
                serviceList = getSupportedGattServices();
                if (serviceList.size() > 0) {
                    for (int i = 0; i < serviceList.size(); i++) {
                        List<BluetoothGattCharacteristic> novalue = serviceList.get(i).getCharacteristics();
                        if (novalue.size() > 0) {
                            for (int j = 0; j < novalue.size(); j++) {
                                charList.add(novalue.get(j));
                            }
                        }
                    }
                }

                if (device_type == 2) {
                    Iterator<BluetoothGattService> iter = serviceList.iterator();
                    while (iter.hasNext()) {
                        BluetoothGattService service = iter.next();
                        List<BluetoothGattCharacteristic> GattCharacteristics = service.getCharacteristics();
                        for (int i = 0; i < GattCharacteristics.size(); i++) {
                            BluetoothGattCharacteristic BGattCharacteristic = GattCharacteristics.get(i);
                            String uuidee = BGattCharacteristic.getUuid().toString();
                            if (uuidee.equals(GattInfo.UUID_IDENTFY.toString())) {
                                mOTAUUID1 = BGattCharacteristic;
                            } else if (uuidee.equals(GattInfo.UUID_BLOCK.toString())) {
                                mOTAUUID2 = BGattCharacteristic;
                            }
                        }
                    }
                }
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
                                    return;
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

                    Timer timer1 = new Timer();
                    timer1.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            broadCastSaveDevice("com.quasavex.wing.ble.picobroadcast.connected", mBluetoothDeviceAddress);
                            Log.i("boot", "ACTION_BLEPICO_CONNECTED");
                        }
                    }, 400);

                    // get all UUIDs on device
                    List<BluetoothGattService> services = mBluetoothGatt.getServices();
                    if (services == null) {
                        return;
                    }
                    isBleConnected = true;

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
                                isBootDataSucess1 = false;
                                isBootDataSucess2 = false;

                                // request the large MTU
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message message = handler.obtainMessage();
                                        message.what = 121;
                                        message.arg1 = 131;
                                        handler.sendMessage(message);
                                        Log.i("boot", "MTU_LENGTH_LARGE");
                                    }
                                }, 80);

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
                Log.e("HummingBirdControllerService", "Service discovery failed");
                Intent intent = new Intent("com.quasavex.wing.ble.broadcast.ota.fail");
                sendBroadcast(intent);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d("boot", mtu + "" + "");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MTU_LENGTH_STATE = mtu;
                if (MTU_LENGTH_STATE == 131) {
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
                            if (MTU_LENGTH_STATE == 131
                                    && (!isBootDataSucess1)) {
                                MTU_LENGTH_STATE = 23;
                                Message message = handler.obtainMessage();
                                message.what = 121;
                                message.arg1 = 23;
                                handler.sendMessage(message);
                                Log.i("boot", "MTU_LENGTH_DEFAULT");
                            }
                        }
                    }, 300);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MTU_LENGTH_STATE == 131
                                    && (!isBootDataSucess2)) {
                                MTU_LENGTH_STATE = 23;
                                Message message = handler.obtainMessage();
                                message.what = 121;
                                message.arg1 = 23;
                                handler.sendMessage(message);
                                Log.i("boot", "MTU_LENGTH_DEFAULT");
                            }
                        }
                    }, 500);
                }
            }

        }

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


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("HummingBirdControllerService", "onDescriptorWrite");
            if (blocking) {
                unlockBlockingThread(status);
            }
        }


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
                    PacakgeNum++;
                    currentTime1 = System.nanoTime();
                    byte[] value = characteristic.getValue();
                    int head = value[0] & 0xff;
                    if (null == value || value.length < 20) {
                        Log.e("HummingBirdControllerService", "data missed!");
                        return;
                    }
                    if (0xa8 == head) {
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
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (MTU_LENGTH_STATE == 131) {
                                            MTU_LENGTH_STATE = 23;
                                            Message message = handler.obtainMessage();
                                            message.what = 121;
                                            message.arg1 = 23;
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
                                byte type = (byte) value[3];
                                if (device_type != type) {
                                    disconnect();
                                    close();
                                    mBluetoothGatt = null;
                                    device_type = 0;
                                }
                                break;
                            case 0x02:
                                Log.i("boot", "");
                                byte len1 = value[1];
                                copyPayload(value, len1 - 2, magData, 0);
                                StringBuilder time = new StringBuilder("");
                                for (int i = 0; i < value.length; i++) {
                                    String hex = Integer.toHexString(value[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        time.append(0);
                                    }
                                    time.append(hex);
                                }
                                Log.d("boot", "" + time.toString());
                                break;
                            case 0x03:
                                Log.i("boot", "");
                                byte len2 = value[1];
                                copyPayload(value, len2 - 2, magData, 16);
                                StringBuilder time1 = new StringBuilder("");
                                for (int i = 0; i < value.length; i++) {
                                    String hex = Integer.toHexString(value[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        time1.append(0);
                                    }
                                    time1.append(hex);
                                }
                                Log.d("boot", "" + time1.toString());
                                break;
                            case 0x04:
                                Log.i("boot", "");
                                byte len3 = value[1];
                                copyPayload(value, len3 - 2, magData, 32);
                                StringBuilder time2 = new StringBuilder("");
                                for (int i = 0; i < value.length; i++) {
                                    String hex = Integer.toHexString(value[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        time2.append(0);
                                    }
                                    time2.append(hex);
                                }
                                Log.d("boot", "" + time2.toString());
                                break;
                            case 0x05:
                                Log.i("boot", "");
                                byte len4 = value[1];
                                copyPayload(value, len4 - 2, magData, 48);
                                StringBuilder time3 = new StringBuilder("");
                                for (int i = 0; i < value.length; i++) {
                                    String hex = Integer.toHexString(value[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        time3.append(0);
                                    }
                                    time3.append(hex);
                                }
                                Log.d("boot", "" + time3.toString());

                                StringBuilder builder1 = new StringBuilder("");
                                for (int i = 0; i < magData.length; i++) {
                                    String hex = Integer.toHexString(magData[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        builder1.append(0);
                                    }
                                    builder1.append(hex);
                                }
                                Log.d("boot", "" + builder1.toString());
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
                                StringBuilder data1 = new StringBuilder("");
                                for (int i = 0; i < mgsensor.length; i++) {
                                    String hex = Integer.toHexString(mgsensor[i] & 0xFF);
                                    if (hex.length() < 2) {
                                        data1.append(0);
                                    }
                                    data1.append(hex);
                                }
                                Log.d("boot", "mgsensor = " + data1.toString());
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
                            case 0x0e:
                                Log.i("boot", "");
                                byte len11 = value[1];
                                copyPayload(value, len11 - 2, mdeviceSN, 0);
                                break;
                            case 0x0f:
                                Log.i("boot", "");
                                mdeviceSN[16] = value[3];
                                StringBuilder mSN = new StringBuilder("");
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
                                if (value[3] == (byte) 0xff) {
                                    Log.d("boot", "");
                                    break;
                                }
                                int iTemperature1 = (((value[4] & 0xFF) << 8) & 0x0000FF00) | (value[3] & 0xFF);
                                float temperature = (float) iTemperature1 * 1 / 326.8f + 25;
                                float offsetX = (short) (value[12] << 8 | value[11]) * 0.061035156f;
                                float offsetY = (short) (value[14] << 8 | value[13]) * 0.061035156f;
                                float offsetZ = (short) (value[16] << 8 | value[15]) * 0.061035156f;
                                SetGyroYoffSet(temperature, offsetX, offsetY, offsetZ);
                                Log.i("boot", "temperature1 = " + temperature + "" + offsetX + "," + offsetY + "," + offsetZ);
                                break;
                            case 0x16:
                                Log.i("boot", "");
                                if (value[3] == (byte) 0xff) {
                                    Log.d("boot", "");
                                    break;
                                }
                                int iTemperature2 = (((value[4] & 0xFF) << 8) & 0x0000FF00) | (value[3] & 0xFF);
                                float temperature1 = (float) iTemperature2 * 1 / 326.8f + 25;
                                float offsetX1 = (short) (value[12] << 8 | value[11]) * 0.061035156f;
                                float offsetY1 = (short) (value[14] << 8 | value[13]) * 0.061035156f;
                                float offsetZ1 = (short) (value[16] << 8 | value[15]) * 0.061035156f;
                                SetGyroYoffSet(temperature1, offsetX1, offsetY1, offsetZ1);
                                Log.i("boot", "temperature2 = " + temperature1 + "" + offsetX1 + "," + offsetY1 + "," + offsetZ1);
                                break;
                            case 0x17:
                                Log.i("boot", "");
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

                    lastTime1 = currentTime1;
                    nativeBleData(characteristic.getValue());
                }
            }
            if (device_type == 1) {
                if (uuid.equals(mCharIdentify.getUuid().toString())) {
                    mTargImgHdr.ver = Conversion.buildUint16(data[1], data[0]);
                    mTargImgHdr.imgType = ((mTargImgHdr.ver & 1L) == 1) ? 'b' : 'a';
                    mTargImgHdr.len = Conversion.buildUint16(data[3], data[2]);
                    lark2version = mTargImgHdr.ver >> 1;
                } else if (uuid.equals(mCharBlock.getUuid().toString())) {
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
                                mProgInfo.iBytes = mProgInfo.iBlocks * 16;
                            } else {
                                mProgInfo.iBlocks = blockReq;
                                mProgInfo.iBytes = mProgInfo.iBlocks * 16;
                            }
                            blockSet = blockReq;
                            iblockCount = 0;
                            mLock.unlock();
                        }
                    }
                }
                if (characteristic.getUuid().equals(UUID.fromString(""))) {
                    currentTime = System.currentTimeMillis();
                    byte[] value = characteristic.getValue();
                    int head = value[0] & 0xff;
                    if (0xa8 == head) {
                        Log.d("HummingBirdControllerService", "received commands from HB");
                        switch (value[2]) {
                            case 0x02://get gyro matrix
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
                                if (isNewMagDevice) {
                                    DecodeMagCalibrationCoefficient(magData, 1);
                                } else {
                                    DecodeMagCalibrationCoefficient(magData, 0);
                                }
                                break;
                            case 0x08:
                                int cmdLen = (value[3] & 0xff) + (value[4] & 0xff) * 256;
                                mHummingBirdVersion = cmdLen / 2;
                                if (cmdLen % 2 == 0) {
                                    mHummingBirdType = "";
                                } else {
                                    mHummingBirdType = "";
                                }

                                if (handler != null) {
                                    handler.sendEmptyMessage(119);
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
                    StringBuilder time = new StringBuilder("");
                    for (int i = 0; i < value.length; i++) {
                        String hex = Integer.toHexString(value[i] & 0xFF);
                        if (hex.length() < 2) {
                            time.append(0);
                        }
                        time.append(hex);
                    }

                    if (null != lastHummingBirdData &&
                            time.toString().equalsIgnoreCase(lastHummingBirdData)) {
                        Log.e("HummingBirdControllerService", "data duplicate!");
                        return;
                    }
                    lastHummingBirdData = time.toString();
                    if (null != value && value.length == 20) {
                        byte crcData = value[value.length - 1];
                        crc8_xCal(value, value.length - 1);
                        decodeByteArray(value);

                    } else {
                        Log.e("HummingBirdControllerService", "data missed!");
                        return;
                    }

                    PacakgeNum++;
                    if (currentTime - lastTime > 5000) {
                        lastTime = currentTime;
                        Log.d("", "5s receive package number : " + PacakgeNum);
                        Message message = handler.obtainMessage();
                        message.what = 115;
                        message.arg1 = PacakgeNum;
                        handler.sendMessage(message);
                        PacakgeNum = 0;
                    }
                    nativeSensorEvent(characteristic.getValue());
                    nativeLark2KeyEvent(TouchpadX, TouchpadY, HomeKeyPress, AppKeyPress,
                            ClickKeyPress, VolumeUpKeyPress, VolumeDownKeyPress, BatteryLevel);
                }

            }

        }

        private void copyPayload(byte[] value, int count, byte[] dest, int destPos) {
            int n = Math.min(count, Math.min(value.length - 3, dest.length - destPos));
            for (int a = 0; a < n; a++) {
                dest[destPos + a] = value[a + 3];
            }
        }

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
                short iTemperature1 = (short) (((value[33] & 0xFF) << 8) | (value[32] & 0xFF));
                float temperature = (float) iTemperature1 * 1 / 326.8f + 25;
                float offsetX = (short) (value[41] << 8 | value[40]) * 0.061035156f;
                float offsetY = (short) (value[43] << 8 | value[42]) * 0.061035156f;
                float offsetZ = (short) (value[45] << 8 | value[44]) * 0.061035156f;
                SetGyroYoffSet(temperature, offsetX, offsetY, offsetZ);
                Log.i("boot", "temperature1 = " + temperature + "" + offsetX + "," + offsetY + "," + offsetZ);

                short iTemperature2 = (short) (((value[47] & 0xFF) << 8) | (value[46] & 0xFF));
                float temperature1 = (float) iTemperature2 * 1 / 326.8f + 25;
                float offsetX1 = (short) (value[55] << 8 | value[54]) * 0.061035156f;
                float offsetY1 = (short) (value[57] << 8 | value[56]) * 0.061035156f;
                float offsetZ1 = (short) (value[59] << 8 | value[58]) * 0.061035156f;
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
                        if (msIsBootConnect && device.getAddress().equals(OnBootReceiver.bootDeviceAddress)) {
                            HummingBirdControllerService.this.scanBleDevice(false);
                            HummingBirdControllerService.this.connect(OnBootReceiver.bootDeviceAddress);
                        } else {
                            HummingBirdControllerService.this.broadCastDeviceInfo(dName, device.getAddress(), rssi);
                        }
                    }
                }
            }
        }
    };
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
                            HummingBirdControllerService.this.broadCastDeviceInfo(dName, device.getAddress(), result.getRssi());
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
                            broadCastUpdate("com.quasavex.wing.ble.picobroadcast.disconnected");
                            if (handler != null) {
                                handler.sendEmptyMessage(117);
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

    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String DeviceMacAddr = null;
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.quasavex.picovrlib.ble.broadcast.deviceready")) {
                    if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (intent != null) {
                            DeviceMacAddr = intent.getStringExtra("DeviceMacAddr");
                            Log.d("HummingBirdControllerService", "DeviceMacAddr = " + DeviceMacAddr);
                            if (DeviceMacAddr != null && isAppStart) {
                                connect(DeviceMacAddr);
                            }
                        }
                    }
                } else if (action.equals("com.quasavex.picovrlib.ble.wing.device")) {
                    if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (intent != null) {
                            DeviceMacAddr = intent.getStringExtra("DeviceMacAddr");
                            Log.d("HummingBirdControllerService", "DeviceMacAddr = " + DeviceMacAddr);
                            if (DeviceMacAddr != null && !isAppStart) {
                                connect(DeviceMacAddr);
                            }
                        }
                    }
                } else if (action.equals("quasavex.intent.action.hummingbirdState")) {
                    int swich = intent.getIntExtra("state", 1);
                    Log.d("HummingBirdControllerService", "swichStateBroadcast = " + swich);
                    if (swich == 0) {
                        mIsHummingBirdSwichOn = false;
                    } else {
                        mIsHummingBirdSwichOn = true;
                    }
                }
            }
        }

    };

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
}
