package com.quasavex.picovrlib.hummingbird;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

/* 定义 HummingBird 控制服务，管理 BLE 通信和数据传输*/
@SuppressLint("NewApi")
public class HummingBirdControllerService extends Service {
    private boolean ifBlockSend;
    private ProgInfo mProgInfo;
    private int mark;
    public static int i = 1;
    private int mConnectionState = 0;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private final Lock mWaitTimeoutLock;
    private final Lock lock;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private final byte[] mFileBuffer;
    private final byte[] mOadBuffer;
    private BluetoothGattCharacteristic mCharConnReq;
    public static BluetoothGattCharacteristic mCharIdentify;
    public static BluetoothGattCharacteristic mCharBlock;
    private boolean iswritingdone;
    private String mHummingBirdType;
    private volatile boolean blocking;
    private volatile int lastGattStatus;
    private long blockSet;
    private int iblockCount;
    private boolean isDoingOTA;
    private volatile LinkedList<bleRequest> procQueue;
    private volatile bleRequest curBleRequest;
    Runnable runn;

    private ImgHdr mFileImgHdr;
    private int mReadyToUpdate;
    private boolean mReady;
    private boolean mProgramming;
    public static boolean QueueThread = true;

    public class bleRequest {
        /* 蓝牙特征*/
        public BluetoothGattCharacteristic characteristic;
        public bleRequestOperation operation;
        /**
         * Written by the processing side and read by pollers on other threads, hence volatile.
         */
        public volatile bleRequestStatus status;
        public int id;
        public int timeout;
        public int curTimeout;
        public boolean notifyenable;
    }

    public enum bleRequestOperation {
        wrBlocking,
        wr,
        rdBlocking,
        rd,
        nsBlocking
    }

    public enum bleRequestStatus {
        not_queued,
        queued,
        processing,
        timeout,
        done,
        no_such_request,
        failed
    }

    /* 处理 OAD 任务*/
    private class OadTask implements Runnable {
        @Override
        public void run() {
            while (HummingBirdControllerService.this.mProgramming) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int i = 0;
                // Sends one block per outer pass, each pass first sleeping 5 ms; the block is
                // built and written under mLock.
                while (i < 1 & HummingBirdControllerService.this.mProgramming) {
                    HummingBirdControllerService.this.mLock.lock();
                    HummingBirdControllerService.this.programBlock();
                    i++;
                    HummingBirdControllerService.this.mLock.unlock();
                }
                // True when iBlocks is a multiple of 100, including 0.
                if (HummingBirdControllerService.this.mProgInfo.iBlocks % 100 < 1) {
                    HummingBirdControllerService.this.displayStats();
                }
            }
        }
    }

    /* 计时器任务*/
    private class ProgTimerTask extends TimerTask {
        @Override
        public void run() {
            HummingBirdControllerService.this.mProgInfo.iTimeElapsed += 1000;
        }
    }

    /**
     * Returns -1 for a null characteristic or a timeout, -2 when the GATT is not ready, -3 when
     * notification setup fails or the config descriptor is missing, and otherwise lastGattStatus
     * once blocking clears. request.status stays processing on every early return.
     */
    public int sendBlockingNotifySetting(bleRequest request) {
        request.status = bleRequestStatus.processing;
        if (request.characteristic == null) {
            return -1;
        } else if (!checkGatt()) {
            return -2;
        } else if (!this.mBluetoothGatt.setCharacteristicNotification(request.characteristic, request.notifyenable)) {
            return -3;
        } else {
            BluetoothGattDescriptor clientConfig = request.characteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
            if (clientConfig == null) {
                return -3;
            }
            if (request.notifyenable) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            this.mBluetoothGatt.writeDescriptor(clientConfig);
            this.blocking = true;
            for (int i = 1; this.blocking; i++) {
                waitIdle(1);
                this.mWaitTimeoutLock.lock();
                // About 500 passes of waitIdle(1), roughly half a second. The timeout branch
                // rechecks blocking while holding mWaitTimeoutLock before marking the request
                // timed out.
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
     * Sleeps about i milliseconds, 1 ms at a time; i of zero or less returns at once.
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

    public boolean addRequestToQueue(bleRequest request) {
        // A null request or characteristic is rejected before the lock is taken.
        if (request == null || request.characteristic == null) {
            return false;
        }
        Log.e("HummingBirdControllerService", request.characteristic.getUuid().toString());
        this.lock.lock();
        if (this.procQueue.peekLast() != null) {
            request.id = this.procQueue.peek().id++;
        } else {
            request.id = 0;
            this.procQueue.add(request);
        }
        this.lock.unlock();
        return true;
    }

    private bleRequestStatus pollForStatusofRequest(bleRequest request) {
        this.lock.lock();
        // Only the current request reports its status; done or timeout releases curBleRequest so
        // the next one can run. A failed status is returned but keeps it as current.
        if (request == this.curBleRequest) {
            bleRequestStatus status = this.curBleRequest.status;
            if (status == bleRequestStatus.done) {
                this.curBleRequest = null;
            }
            if (status == bleRequestStatus.timeout) {
                this.curBleRequest = null;
            }
            this.lock.unlock();
            return status;
        }
        // Any other request gets no_such_request after a 1 ms sleep, which paces the callers'
        // polling loops.
        this.lock.unlock();
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return bleRequestStatus.no_such_request;
    }

    public boolean setCharacteristicNotificationFinch2(BluetoothGattCharacteristic ch, boolean z) {
        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
            Log.e("HummingBirdControllerService", ch.getUuid().toString());
            this.mBluetoothGatt.setCharacteristicNotification(ch, z);
            // Writing this descriptor is what turns notifications on or off on the device;
            // setCharacteristicNotification alone only affects local delivery.
            BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (z) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return this.mBluetoothGatt.writeDescriptor(descriptor);
            }
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return this.mBluetoothGatt.writeDescriptor(descriptor);
        }
        Log.w("HummingBirdControllerService", "BluetoothAdapter not initialized");
        return false;
    }

    public int setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean notifyenable) {
        bleRequest ble_request = new bleRequest();
        ble_request.status = bleRequestStatus.not_queued;
        ble_request.characteristic = characteristic;
        ble_request.operation = bleRequestOperation.nsBlocking;
        ble_request.notifyenable = notifyenable;
        if (addRequestToQueue(ble_request)) {
            bleRequestStatus pollForStatusofRequest = bleRequestStatus.queued;
            // Loops until the request is done or timed out; failed and no_such_request keep it
            // polling.
            while (true) {
                if (pollForStatusofRequest == bleRequestStatus.done) {
                    return 0;
                }
                if (pollForStatusofRequest == bleRequestStatus.timeout) {
                    return -3;
                }
                pollForStatusofRequest = pollForStatusofRequest(ble_request);
            }
        }
        return -3;
    }

    public int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte value) {
        // The single byte replaces the characteristic's value before queuing, so this overload
        // always sends one byte.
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
                if (pollForStatusofRequest == bleRequestStatus.timeout) {
                    return -3;
                }
                pollForStatusofRequest = pollForStatusofRequest(ble_request);
            }
        }
        return -3;
    }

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
                if (pollForStatusofRequest == bleRequestStatus.timeout) {
                    return -3;
                }
                pollForStatusofRequest = pollForStatusofRequest(ble_request);
            }
        }
        return -3;
    }

    public boolean writeCharacteristicNonBlock(BluetoothGattCharacteristic characteristic) {
        if (!checkGatt()) {
            Log.e("HummingBirdControllerService", "Gatt is not ready");
            return false;
        }
        // blocking is raised before the write so waitIdle2 can wait for it to clear; when the GATT
        // is not ready it is left untouched and false is returned.
        this.blocking = true;
        return this.mBluetoothGatt.writeCharacteristic(characteristic);
    }

    private void setConnectionParameters() {
        // Eight bytes built from four 16-bit values: 12, 12, 0 and 50.
        byte[] value = {Conversion.loUint16(12L), Conversion.hiUint16(12L), Conversion.loUint16(12L), Conversion.hiUint16(12L), 0, 0, Conversion.loUint16(50L), Conversion.hiUint16(50L)};
        if (this.mCharConnReq != null) {
            this.mCharConnReq.setValue(value);
            // -3 clears iswritingdone, which beginupgrade checks before starting the transfer.
            if (writeCharacteristic(this.mCharConnReq) == -3) {
                this.iswritingdone = false;
                Log.e("HummingBirdControllerService", "setConnectionParameters The conditions are not ready");
                return;
            }
            // QueueThread, set true by beginupgrade before runn starts, is cleared 10 seconds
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

    private void stopProgramming() {
        if (this.mProgInfo.iBlocks != this.mProgInfo.nBlocks && this.mProgramming) {
            Log.e("HummingBirdControllerService", "Programming cancelled\n");
            Intent failedIntent = new Intent("com.quasavex.wing.ble.updatefailed");
            sendBroadcast(failedIntent);
        }
        // Cancelling and purging the timer stops the elapsed-time count; clearing mProgramming
        // ends the OadTask loop.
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
            Intent failedIntent = new Intent("com.quasavex.wing.ble.updatefailed");
            sendBroadcast(failedIntent);
        }
    }

    // 返回true表示写入在超时前完成
    public boolean waitIdle2(int ms) {
        // Each pass sleeps about 1 ms, but the budget is ms/20 passes, so waitIdle2(500) gives
        // count 25 and waits at most 24 ms. Any ms below 40 returns false without sleeping.
        int count = ms / 20;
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
        // Timeout is judged by count alone, so a write that finishes on the very last pass still
        // reports false.
        if (count <= 0) {
            ret = false;
        }
        return ret;
    }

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
            // A single read fills at most the buffer; a shorter file leaves the rest of
            // mFileBuffer as it was.
            is.read(this.mFileBuffer, 0, this.mFileBuffer.length);
            is.close();
        } catch (IOException e) {
            Log.i("hbLoader", "error ");
            e.printStackTrace();
            return false;
        }
        // Header fields come from fixed offsets: ver from bytes 4 and 5, len from 6 and 7, uid
        // from 8 to 11.
        this.mFileImgHdr.ver = Conversion.buildUint16(this.mFileBuffer[5], this.mFileBuffer[4]);
        this.mFileImgHdr.len = Conversion.buildUint16(this.mFileBuffer[7], this.mFileBuffer[6]);
        this.mFileImgHdr.imgType = (this.mFileImgHdr.ver & 1L) == 1L ? 'b' : 'a';// 如果ver的最后一位是1，img type为b，否则为a
        System.arraycopy(this.mFileBuffer, 8, this.mFileImgHdr.uid, 0, 4);
        // mReady is true only when the device type is known and differs from the image type;
        // beginupgrade broadcasts "same" otherwise.
        this.mReady = this.mHummingBirdType != null && !this.mFileImgHdr.imgType.equals(this.mHummingBirdType);
        return false;
    }

    private void startProgramming() {
        this.mProgramming = true;
        // 12 bytes are sent but only the first 8 are filled; the last 4 stay zero.
        byte[] buf2 = new byte[12];
        buf2[0] = Conversion.loUint16(this.mFileImgHdr.ver);  /* 2字节ver、2字节len、4字节uid */
        buf2[1] = Conversion.hiUint16(this.mFileImgHdr.ver);
        buf2[2] = Conversion.loUint16(this.mFileImgHdr.len);
        buf2[3] = Conversion.hiUint16(this.mFileImgHdr.len);
        System.arraycopy(this.mFileImgHdr.uid, 0, buf2, 4, 4);
        StringBuilder sb = new StringBuilder(buf2.length);
        for (byte bs : buf2) {
            sb.append(String.format("%02x ", Byte.valueOf(bs)));
        }
        Log.e("HummingBirdControllerService", "first data for ffc1 " + sb.toString());
        this.mCharIdentify.setValue(buf2);
        int status = -3;
        int timeout = 0;
        // 最多写两次
        while (status == -3 && timeout <= 2) {
            if (timeout == 2) {
                Log.e("HummingBirdControllerService", "startProgramming The conditions are not ready");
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
        // Adds 1000 to iTimeElapsed every second from the start, which displayStats divides back
        // into seconds.
        this.mTimer.scheduleAtFixedRate(this.mTimerTask, 0L, 1000L);
        this.blockSet = 0L;
        this.iblockCount = 0;
    }

    // Compute program progress stats
    private void displayStats() {
        int i = this.mProgInfo.iTimeElapsed / 1000;
        // Guards the integer division below during the first second.
        if (i > 0) {
            int bytesPerSec = (int) (this.mProgInfo.iBytes / i);
            // len times 4 is taken as the image size in bytes; with len 4096 and 4096 bytes sent
            // in 8 s the estimate is 16384 / 4096 * 8 = 32 s. An iBytes of 0 gives Infinity in
            // float, not an exception.
            float est = ((float) (this.mFileImgHdr.len * 4L)) / this.mProgInfo.iBytes * i;
            String str = String.format("Time: %d / %d sec", new Object[]{Integer.valueOf(i), Integer.valueOf((int) est)})
                    + String.format("    Bytes: %d (%d/sec)", new Object[]{Long.valueOf(this.mProgInfo.iBytes), Integer.valueOf(bytesPerSec)});
        }
    }

    // 每个块20字节：2字节块号、16字节数据、2字节CRC
    // Sends one block to the OAD service
    private void programBlock() {
        if (this.mProgramming) {
            this.ifBlockSend = true;
            if (this.mProgInfo.iBlocks < this.mProgInfo.nBlocks) {
                this.mProgramming = true;
                new String();
                this.mOadBuffer[0] = Conversion.loUint16(this.mProgInfo.iBlocks);
                this.mOadBuffer[1] = Conversion.hiUint16(this.mProgInfo.iBlocks);
                // The file offset is iBytes, which grows by 16 per sent block, so after
                // mProgInfo.reset block n reads bytes 16n to 16n+15.
                System.arraycopy(this.mFileBuffer, (int) this.mProgInfo.iBytes, this.mOadBuffer, 2, 16);
                int crc = calc_crc16(this.mOadBuffer, 18);
                this.mOadBuffer[18] = Conversion.loUint16((long) crc);
                this.mOadBuffer[19] = Conversion.hiUint16((long) crc);
                StringBuilder sb = new StringBuilder(this.mOadBuffer.length);
                for (byte b : this.mOadBuffer) {
                    sb.append(String.format("%02x ", Byte.valueOf(b)));
                }
                this.mCharBlock.setValue(this.mOadBuffer);
                boolean written = writeCharacteristicNonBlock(this.mCharBlock);
                Log.e("HummingBirdControllerService", "get back data blockReq: write " + this.mProgInfo.iBlocks);
                if (written) {
                    Log.e("HummingBirdControllerService", "test success");
                    if (waitIdle2(500)) {
                        Log.e("HummingBirdControllerService", "GATT_WRITE_TIMEOUT else");
                        // iBlocks and iBytes advance only when the write was accepted and blocking
                        // cleared within waitIdle2; otherwise the next pass resends the same
                        // block.
                        this.mProgInfo.iBlocks++;
                        this.mProgInfo.iBytes += 16L;
                        // Integer percent: with nBlocks 4096, block 41 is the first to give 1. A
                        // progress broadcast goes out only when the value differs from mark. 100
                        // is reached only when iBlocks equals nBlocks, so success is sent once.
                        short progress = (short) ((int) ((this.mProgInfo.iBlocks * 100) / this.mProgInfo.nBlocks));
                        if (progress >= 100 || this.mark == progress) {
                            if (progress >= 100) {
                                Intent intent = new Intent("com.quasavex.wing.ble.broadcast.ota.success");
                                intent.putExtra("progress",100);
                                sendBroadcast(intent);
                            }
                        } else {
                            this.mark = progress;
                            //刷写进度
                            Log.e("HummingBirdControllerService", "upgrade progress " + progress+"type :"+mHummingBirdType);
                            Intent intent = new Intent("com.quasavex.wing.ble.broadcast.otaupgrade.progress");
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
            // Reached only when another thread cleared mProgramming while this block was being
            // sent.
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
        byte chr;
        int[] crc16TabH = {0, 40961};
        int crc16Xor = 1;
        int crc = 65535;
        for (int i = 0; i < len; i++) {
            chr = addr[i];
            for (int c = 0; c < 8; c++) {
                // Only bit 0 of chr ^ crc is used, and eight shifts bring only the original eight
                // bits of chr into bit 0, so sign extension of the byte does not change the
                // result.
                crc = crc16TabH[(chr ^ crc) & crc16Xor] ^ (crc >> 1);
                chr = (byte) (chr >> 1);
            }
        }
        return crc & 65535;
    }

    private boolean beginupgrade() {
        // reset progInfo
        mProgInfo.reset();
        // QueueThread must be true before runn starts; setConnectionParameters clears it later.
        QueueThread = true;
        Thread programmingthread = new Thread(runn);
        programmingthread.start();
        // Notifications on mCharBlock are enabled before the connection parameters are written.
        Log.i("HummingBirdControllerService","get back data blockReq unlock mCharBlock notify "+setCharacteristicNotification(this.mCharBlock, true));
        // Set true first so that only a failed connection-parameter write clears it.
        this.iswritingdone = true;
        setConnectionParameters();
        // Programming starts only in connection state 2; a matching version or type still returns
        // true.
        if (this.iswritingdone && this.mConnectionState == 2) {
            isDoingOTA = true;
            if (this.mReady) {
                startProgramming();
            }else{
               // 版本或类型相同，不刷写
                sendBroadcast(new Intent("com.quasavex.wing.ble.versionortype.same"));
            }
            return true;
        }else{
            return false;
        }
    }
}
