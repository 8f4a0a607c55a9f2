package com.quasavex.picovrlib.hummingbird;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.hummingbirdsvc.OnBootReceiver;
import com.quasavex.hummingbirdsvc.PermissionActivity;
import com.quasavex.hummingbirdsvc.R;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class HummingBirdControllerService extends Service {

    private final static String TAG = "HummingBirdControllerService";

    private String mBluetoothDeviceAddress = null;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;
    private Handler handler;
    public static Context mContext;
    private static boolean mIsHummingBirdSwichOn;
    private boolean mServiceOk;
    private boolean mProgramming;
    public static boolean QueueThread = true;
    public static OnBootReceiver bootReceiver;
    private TimerTask mTimerTask;
    private Timer mTimer;
    private int pid;
    private int BatteryLevel;
    private int VolumeDownKeyPress;
    private int VolumeUpKeyPress;
    private int ClickKeyPress;
    private int AppKeyPress;
    private int HomeKeyPress;
    private int TouchpadX;
    private int TouchpadY;
    private ColltrollerKeyThread mVolumeKeyThread = null;
	private boolean isAppStart;
    public static boolean isBleConnected;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver bleReceiver;
    public static int i = 1;
    private volatile LinkedList<bleRequest> procQueue;
    private volatile LinkedList<bleRequest> nonBlockQueue;
    Runnable runn;
    private volatile boolean blocking;

    public static final int MSG_HUMMINGBIRD_CONNECT = 116;
    public static final int MSG_HUMMINGBIRD_DISCONNECT = 117;
    public static final int MSG_BLE_TEST = 120;
	public static final int MSG_ONBOOT_BLE_SET_MTU = 121;
    public static final int MSG_DISCOVER_SERVICE = 124;
	private static final int MSG_RESTART_SCAN = 113;
    public static final int MSG_DISCOVER_TIMEOUT = 1024;
    public static final int MSG_BLE_VERSION = 119;

    private final static int MSG_FINISH_SERVICE = 10000;

    public final static int STATE_DISCONNECTED = 0; // Disconnected State
    public final static String ACTION_GATT_CONNECTED = "com.quasavex.wing.ble.picobroadcast.connected";
    public final static String ACTION_GATT_DISCONNECTED = "com.quasavex.wing.ble.picobroadcast.disconnected";
    public final static String ACTION_BLE_DEVICE_INFO = "com.quasavex.wing.ble.lark2.broadcast.device.info";
    public final static String ACTION_BOOT_RECONNECT = "com.quasavex.wing.ble.lark2.broadcast.boot.reconnect";
    public static final String ACTION_BLE_SCAN_TIMEOUT = "com.quasavex.wing.bluetooth.ble.broadcast.timeout";

    // where service is created
    public final static String ACTION_HUMMINGBIRD_CREATED = "com.quasavex.hummingbird.service.picobroadcast.created";

    final RemoteCallbackList<IHBAIDLServiceCallback> mCallbacks;
    public Runnable vrLauncherRunnable;

    HummingBirdAIDLService.Stub mBinder;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    /**
     * Every beginBroadcast must be matched by finishBroadcast, or the next broadcast cannot start.
     * One failing callback does not stop delivery to the rest.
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

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean setMTU(int mtu){
        // 20 bytes is the default BLE attribute payload, so anything at or below it is not
        // requested. This also returns false before API 21 or when there is no GATT connection.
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
    @Override
    public void onCreate() {
        super.onCreate();

        // 10 is Thread.MAX_PRIORITY.
        Thread.currentThread().setPriority(10);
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
                        // A null mac never connects. The same mac reconnects only when
                        // disconnected, so repeat requests do not tear down a live link.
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
					// Re-posts itself every 500 ms for as long as mBluetoothGatt is non-null.
					// close() clearing the field is what ends the loop.
					case MSG_DISCOVER_SERVICE:
						if(mBluetoothGatt != null)
						{
							mBluetoothGatt.discoverServices();
							Log.i(TAG,"MSG_DISCOVER_SERVICE+++++++++++++++++");
							handler.sendEmptyMessageDelayed(MSG_DISCOVER_SERVICE, 500);
						}
						break;
					case MSG_RESTART_SCAN:
						// obj must be a Boolean. A null obj fails on unboxing.
						boolean enable=(boolean)msg.obj;
						Log.d(TAG, "Scan enable = "+enable);
						scanBleDevice(enable);
						// While enabled, the scan restarts every 30 * 60 * 1000 = 1,800,000 ms.
						// Disabling drops any pending restart so the cycle stops.
						if (enable) {
							Log.i(TAG,"sendMessage MSG_RESTART_SCAN");
							Message msg2 = handler.obtainMessage();
							msg2.what = MSG_RESTART_SCAN;
							msg2.obj = true;
							handler.sendMessageDelayed(msg2, 30*60*1000);//30 min
						}else{
						    handler.removeMessages(MSG_RESTART_SCAN);
							Log.i(TAG,"removeMessages MSG_RESTART_SCAN");
                        }
						break;
                    case MSG_DISCOVER_TIMEOUT:
                        {
                            // State is cleared before the timeout broadcast so receivers already
                            // see it as disconnected. disconnect() runs before close(), because
                            // close() discards the GATT object.
                            if(mConnectionState != STATE_DISCONNECTED) {
                                mConnectionState = STATE_DISCONNECTED;
                                isBleConnected = false;
                            }
							broadCastUpdate(ACTION_BLE_SCAN_TIMEOUT);
							disconnect();
							close();
						}
						break;
                    case MSG_BLE_VERSION:
                        broadCastUpdate("com.quasavex.hummingbird.ble.device.version");
                        if(!mServiceOk){
                            Log.i(TAG, "do not write setting========");
                        }
                        break;
					case 122:
						Log.i(TAG, "getBLEVersion writeOTAIdentfy " + writeOTAIdentfy(new byte[]{0x00}));
						break;
					case 123:
						Intent startIntent = new Intent("pvr.com.hummingbirdsvc.permission");
                        Log.d(TAG, " start PermissionActivity");
                        startIntent.setClass(mContext, PermissionActivity.class);
                        // Required because the activity is started from a service context, which
                        // has no task of its own.
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(startIntent);
						break;
                    default:
                        break;
				}
			}

		};
        bootReceiver = new OnBootReceiver();
        IntentFilter mainfilter = new IntentFilter();
        mainfilter.addAction(ACTION_GATT_CONNECTED);
        mainfilter.addAction(ACTION_GATT_DISCONNECTED);
        mainfilter.addAction(ACTION_BOOT_RECONNECT);
        mainfilter.addAction(ACTION_BLE_SCAN_TIMEOUT);
        mainfilter.addAction(ACTION_BLE_DEVICE_INFO);
        mainfilter.addAction(ACTION_HUMMINGBIRD_CREATED);
        mainfilter.addAction("pvr.action.intent.hmd.disconnected");
        mainfilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bootReceiver, mainfilter);
		BleOTA.setService(this);
		IntentFilter stateFilter = new IntentFilter();
		stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothReceiver, stateFilter);

		IntentFilter deviceReadyFilter = new IntentFilter();
		deviceReadyFilter.addAction("com.quasavex.picovrlib.ble.broadcast.deviceready");
		deviceReadyFilter.addAction("com.quasavex.picovrlib.ble.wing.device");
		deviceReadyFilter.addAction("quasavex.intent.action.hummingbirdState");
		registerReceiver(bleReceiver, deviceReadyFilter);

        initialize();
        // Set before onStartCommand runs, which uses mContext for the notification and broadcasts.
        mContext=HummingBirdControllerService.this;
        broadCastUpdate(ACTION_HUMMINGBIRD_CREATED);
        procQueue = new LinkedList<bleRequest>();
        nonBlockQueue = new LinkedList<bleRequest>();
        // Polls the request queues every 500 ms until the static QueueThread flag goes false in
        // onDestroy. An interrupted sleep is logged and the loop goes on.
        runn = new Runnable() {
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
        String swithStatus = getHBSwitchStatus();
        Log.d(TAG,"swithStatusCreat = " + swithStatus);
        // Only a non-null value other than "1" turns the switch off. A null status counts as on.
        if (swithStatus != null && !"1".equalsIgnoreCase(swithStatus)) {
            mIsHummingBirdSwichOn = false;
        } else {
            mIsHummingBirdSwichOn = true;
        }
        Log.d(TAG,"mIsHummingBirdSwichOn = " + mIsHummingBirdSwichOn);
        
        mVolumeKeyThread = new ColltrollerKeyThread();
        mVolumeKeyThread.start();

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        if (mVolumeKeyThread != null) {
        	// The key thread ends through its quit flag, not through an interrupt.
        	mVolumeKeyThread.quit = true;
        	mVolumeKeyThread = null;
        }
		handler.removeMessages(123);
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
        // QueueThread is static, so clearing it ends the queue loop of any running instance.
        QueueThread = false;
    }
    
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand " + mConnectionState);
        // From API 26 the service must go to the foreground with a notification.
        // MSG_FINISH_SERVICE drops that state again 10 s later.
        if (Build.VERSION.SDK_INT >= 26) {

            String CHANNEL_ONE_ID = "channel_1";
            String CHANNEL_ONE_NAME = "autoservice";
            NotificationChannel notificationChannel = null;
            notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(NotificationManager.class);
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
        // Extras are checked in priority order: app, ble_mac_addr, startUVR, then rescan. A null
        // intent from a sticky restart skips straight to rereading the switch status.
        if (intent != null && mContext != null) {
            if (intent.hasExtra("app")) {
                isAppStart = true;
            } else if (intent.hasExtra("ble_mac_addr")) {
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
                    // Removing first keeps at most one vrLauncherRunnable pending.
                    handler.removeCallbacks(vrLauncherRunnable);
                    // When mirroring is active it is closed instead, and the launcher runnable is
                    // not posted.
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
                    // Returns early, so the switch status below is not reread on a rescan.
                    return START_STICKY;
                }
            }
        }
        // A missing property defaults to "1", which counts as switched on. Any other value turns
        // the switch off, ignoring case.
        String swithStatus = System.getProperty("persist.pvrcon.config.status", "1");
        Log.d(TAG,"swithStatusStart = " + swithStatus);
        if (swithStatus != null && !"1".equalsIgnoreCase(swithStatus)) {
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
     * Safe to call repeatedly: after the first call the field is null and later calls return at
     * once.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Big-endian, and the result is 0 for any length other than exactly 4. Masking each byte stops
     * sign extension, so {0x00, 0x00, 0x01, 0x02} gives 258 and not a negative value.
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
     * Processes the first length bytes, low bit first, starting from 0 and folding in the constant
     * 0x8c. length must not exceed data.length.
     */
    public byte crc8_xCal(byte[] data, int length) {

        byte crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i];

            for (int j = 0; j < 8; j++) {
                if ((crc & 0x1) != 0) {
                    crc = (byte) ((crc >> 1) ^ 0x8c);
                } else {
                    crc = (byte) (crc >> 1);
                }
            }
        }

        return crc;

    }

    /**
     * Same shift-and-xor loop as crc8_xCal but with the constant 0x30. Only the first length bytes
     * are read.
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
                    crc = (byte) ((crc >> 1) ^ 0x30);
                } else {
                    crc = (byte) (crc >> 1);
                }
            }

        }
        return crc;
    }
	/**
	 * Reads indexes 15 to 18, so recvByte needs at least 19 bytes. Byte 18 carries the battery
	 * level and key flags, and also the ninth touchpad Y bit.
	 */
	private void decodeByteArray(byte[] recvByte)
    {
		boolean[] booleanType =getBooleanArray(recvByte[18]);

        // Battery is built from the top two bits of byte 18, giving 0 to 3. With both bits set it
        // is 2 + 1 = 3.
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

        // Y takes nine bits: byte 17 is the low eight, and bit 0 of byte 18 is bit 8. So 0 to 511,
        // and byte 17 = 0x10 with that bit set gives 16 + 256 = 272.
        TouchpadY = (0xff&(int)recvByte[17]) ;
		if (booleanType[7] == true)
        {
            TouchpadY += (1<<8);
        }

        // X also takes nine bits: byte 16 shifted left one, plus bit 7 of byte 15 as the lowest
        // bit. Byte 16 = 0x80 with that bit set gives 128 * 2 + 1 = 257.
        int touchY = ((recvByte[15] >> 7) & 1);
        TouchpadX = (0xff&(int)recvByte[16]) * 2 + touchY;

    }
	/**
	 * Bits are stored most significant first: array[0] is bit 7 and array[7] is bit 0. For 0x81,
	 * only array[0] and array[7] are true. Only the low bit is tested on each pass, so sign
	 * extension from the shift never shows up in the result.
	 */
	public static boolean[] getBooleanArray(byte b) {

        boolean[] array = new boolean[8];
        for (int i = 7; i >= 0; i--) {
            array[i] = (b & 1) == 1 ? true : false;
            b = (byte) (b >> 1);
        }
        return array;
    }

}
