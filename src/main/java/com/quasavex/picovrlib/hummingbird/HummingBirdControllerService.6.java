package com.quasavex.picovrlib.hummingbird;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.Display;

import com.quasavex.hummingbirdsvc.OnBootReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

@SuppressLint("NewApi")
public class HummingBirdControllerService extends Service {
    public static Context mContext;
    public static int i = 1;

    private static int device_type;

    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic txCharacteristic;
    private ScanFilter.Builder scanFilterBuilder;
    private List<ScanFilter> scanFilterList;
    private ScanSettings.Builder scanSettingBuilder;
    private static Handler mHandler;

    private int mConnectionState = 0;
    private final Lock lock;


    public class bleRequest {
        public BluetoothGattCharacteristic characteristic;
        public int id;
        public boolean notifyenable;
        public bleRequestOperation operation;
        /**
         * Volatile, so a status written on one thread is seen by another thread waiting on the
         * request.
         */
        public volatile bleRequestStatus status;
        public int curTimeout;
        public int timeout;
    }

    public enum bleRequestStatus {
        not_queued, queued, processing, timeout, done, no_such_request, failed;
    }

    public enum bleRequestOperation {
        wrBlocking, wr, rdBlocking, rd, nsBlocking;
    }

    public class LocalBinder extends Binder {
        public HummingBirdControllerService getService() {
            return HummingBirdControllerService.this;
        }
    }

    private static void toggleGps(Context context, boolean enable) {

    }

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

    public boolean updateLarkStatus(String larkStatusName, int status) {
        return false;
    }

    public boolean updateLarkStatus(String larkStatusName, String str) {
        return false;
    }

    public String getHBSwitchStatus() {
        return null;
    }

    //DFU related
    private boolean mProgramming;
    private final Lock mLock;
    private ProgInfo mProgInfo;
    private BluetoothGattCharacteristic mOTAUUID1;
    private BluetoothGattCharacteristic mOTAUUID2;
    private ImgHdr mFileImgHdr;

    /**
     * Returns true only when both OTA characteristics exist and notifications were enabled on
     * both. A missing characteristic makes the result false.
     */
    public boolean setOTANotification() {
        boolean bret1 = false;
        boolean bret2 = false;
        if (mOTAUUID1 != null) {
            bret1 = setCharacteristicNotificationFinch2(mOTAUUID1, true);
            Log.i("HummingBirdControllerService", "setOTANotification identfy " + bret1);
            try {
                // Short pause after each enable, because Android's BluetoothGatt handles one
                // outstanding operation at a time.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mOTAUUID2 != null) {
            bret2 = setCharacteristicNotificationFinch2(mOTAUUID2, true);
            Log.i("HummingBirdControllerService", "setOTANotification block " + bret2);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return (bret1 && bret2);
    }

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
        // No-response write: a true result only means the stack accepted the write, not that the
        // device got it. This also replaces the shared txCharacteristic field.
        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        txCharacteristic.setValue(value);
        boolean result = mBluetoothGatt.writeCharacteristic(txCharacteristic);
        if (!result) {
            Log.e("HummingBirdControllerService", "writeOTAIdentfy false write");
            return false;
        }
        return true;
    }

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
        // Same no-response write as writeOTAIdentfy, but aimed at the block characteristic. It
        // overwrites txCharacteristic again.
        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        txCharacteristic.setValue(value);
        boolean result = mBluetoothGatt.writeCharacteristic(txCharacteristic);
        if (!result) {
            return false;
        }
        return true;
    }

    private class ImgHdr {
        Character imgType;     /*! Firmware image type */
        long ver;              /*! Version number of the firmware */
        long len;              /*! Length of the firmware code */
        byte[] uid = new byte[4];

        /**
         * -1 for ver and len marks a header that has not been filled in yet.
         */
        public ImgHdr() {
            ver = -1;
            len = -1;
        }
    }

    private class ProgInfo {
        long iBytes;         //!< Total number of bytes programmed
        long iBlocks;        //!< Current write block request index
        long nBlocks;        //!< Total number of blocks to be programmed
        int iTimeElapsed;    //!< Time elapsed in milliseconds

        void reset() {
            iBytes = 0;
            iBlocks = 0;
            iTimeElapsed = 0;
            // Requires mFileImgHdr to be set first. A 4096-byte image gives 1024 blocks. The short
            // cast keeps only the low 16 bits, so len / 4 has to stay within 32767 for the count
            // to come through unchanged.
            nBlocks = (short) (mFileImgHdr.len / 4); // 4 bytes per block
        }
    }

    private class OadTask implements Runnable {
        @Override
        public void run() {
            // Each pass waits 5 ms and then programs at most one block under mLock. The inner loop
            // checks mProgramming again, so it stops right after programming is cleared.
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
                if (mProgInfo.iBlocks % 100 < 1) {
                    displayStats();
                }
            }
        }
    }

    private class ProgTimerTask extends TimerTask {
        @Override
        public void run() {
            // Adds a full second on every run, so the elapsed time is right only when this task is
            // scheduled with a 1000 ms period.
            mProgInfo.iTimeElapsed += 1000;
        }
    }

    // utility functions for converting floats to and from little-endian bytes
    static public byte[] float2byte(float f) {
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
     * Inverse of float2byte: reads four little-endian bytes starting at index, so b must hold at
     * least index + 4 bytes. The & 0xff stops negative bytes from sign-extending into the higher
     * bytes.
     */
    static public float byte2float(byte[] b, int index) {
        long bits = 0x0000000000000000l;
        bits |= (((long) (b[index + 3]) & 0xff) << 24);
        bits |= (((long) (b[index + 2]) & 0xff) << 16);
        bits |= (((long) (b[index + 1]) & 0xff) << 8);
        bits |= (((long) (b[index]) & 0xff) << 0);
        return Float.intBitsToFloat((int) bits);
    }

    public static void screenCapture() {


        // Needs mContext and mHandler to be set before it is called.
        String path = Environment.getExternalStorageDirectory().getPath() +
                File.separator + "ScreenShot";
        final File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            if (!dir.mkdirs()) {
                Log.d("HummingBirdControllerService", "mkdir failed!");
            }
        }
        // With the colons removed, the name is 14 digits down to the second, so two captures in
        // the same second write to the same file.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHH:mm:ss");
        String date = sDateFormat.format(new java.util.Date());
        date = date.toString().replace(":", "");
        Log.d("HummingBirdControllerService", date);

        final String filePath = dir + File.separator + date + ".png";
        DisplayManager dm = (DisplayManager) mContext.getSystemService(
                Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Log.i("HummingBirdControllerService", "presentationDisplays.length = " + displays.length);
        // Captures display 1 when any presentation display exists, otherwise display 0.
        int id = displays.length > 0 ? 1 : 0;
        String cmd = "screencap -d " + id + " -p " + filePath;
        Log.d("HummingBirdControllerService", "takeScreenshotByShell cmd: " + cmd);
        try {
            // exec does not wait for screencap to finish. The 1000 ms delay below gives it time to
            // write the file.
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (id == 0) {
            Log.d("HummingBirdControllerService", "retrun0 -------");
        }

        // If the file is still missing or cannot be decoded after one second, nothing is rotated.
        // Otherwise it is rotated by 270 degrees and written back over the same path.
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
     * Returns the package name of the top task, or null when no task is reported.
     * getRunningTasks(1) yields at most one entry.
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
     * True as soon as any display is named exactly "PvrDisplay".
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
     * Does nothing while OnBootReceiver.upvrResumed is set. Otherwise it starts this service again
     * with the "startUVR" extra.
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
     * Two filters on the 16-bit service UUIDs 0xFFF0 and 0xFFE0 in the Bluetooth base UUID. The
     * all-ones mask demands an exact match. A scan result passes if it matches either filter. The
     * builder is reused, and the second setServiceUuid replaces the first one before the second
     * build.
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
     * Low latency, aggressive matching and all matches give a callback for every matching
     * advertisement, at the highest power cost.
     */
    private ScanSettings buildScanSettings() {
        scanSettingBuilder = new ScanSettings.Builder();
        scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettingBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        scanSettingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        return scanSettingBuilder.build();
    }

    /**
     * toHexString drops leading zeros, so the output is not fixed width: {0x01,0xAB} gives
     * "0x1ab", and an empty array gives "0x".
     */
    public static String printHexString(byte[] b) {
        String a = "0x";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            a += hex;
        }
        return (a.toLowerCase());
    }


    public void clearAllNotifiication() {
        // cancel all notification
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    class ColltrollerKeyThread extends Thread {
        public static final int VOLUME_UP = 0;
        public static final int VOLUME_DOWN = 1;
        /**
         * The loop polls about every 15 ms, so a held key repeats every 20 frames, about 300 ms.
         * It fires on the first frame, because the count starts at 0.
         */
        public static final int KEY_FRAME_COUNT = 20;
        private int[] keyStatesForVolume;
        public boolean quit;

        public ColltrollerKeyThread() {
            this.quit = false;
        }

        public void adjustPhoneVolume(int direction) {
            AudioManager am = (AudioManager) mContext.getSystemService(
                    Context.AUDIO_SERVICE);
            // Flag 0 changes the music stream volume without showing the system volume panel.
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

                if(deltaTick >= 30) {
                    // makeup time loss
                    long missingFrames = deltaTick / 15 - 1;
                    keyFrameCountForVolumeUp += missingFrames;
                    keyFrameCountForVolumeDown += missingFrames;
                }
                // 2: connected; device type 1 and 2 read the volume keys differently
                if (mConnectionState == 2) {
                    if (device_type == 1) {
                        keyStatesForVolume = GetHBKeyState();
                    } else if (device_type == 2) {
                        keyStatesForVolume = GetHBKeyStateForVolume();
                    }
                }

                // When the controller is not connected, or device_type is neither 1 nor 2, the
                // last array read is checked again.
                if (keyStatesForVolume != null) {
                    // Volume up needs index 5 pressed while index 4 is released. Volume down only
                    // checks index 6. Releasing a key resets its counter, so the next press fires
                    // at once.
                    if ((keyStatesForVolume[5] == 1) &&
                            (keyStatesForVolume[4] == 0)) {
                        if (keyFrameCountForVolumeUp % KEY_FRAME_COUNT == 0) {
                            adjustPhoneVolume(VOLUME_UP);
                        }
                        keyFrameCountForVolumeUp++;
                    } else {
                        keyFrameCountForVolumeUp = 0;
                    }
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
                // Updated only after the sleep, so the next deltaTick includes the 15 ms sleep
                // plus any time the loop body took.
                lastTick = currentTick;
            }
        }
    }
}
