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
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;

// Manages the BLE connection to a HummingBird controller: connection setup, scanning,
// GATT read/write handling and broadcasting state changes.
@SuppressLint({"NewApi"})
public class HummingBirdControllerService extends Service {
    public enum bleRequestStatus {
        not_queued,
        queued,
        processing,
        timeout,
        done,
        no_such_request,
        failed
    }

    // One queued GATT operation. status is volatile so a change made by the executing thread is
    // seen by other threads.
    public class bleRequest {
        public BluetoothGattCharacteristic characteristic;
        public int curTimeout;
        public int id;
        public boolean notifyenable;
        public bleRequestOperation operation;
        public volatile bleRequestStatus status;
        public int timeout;
    }

    private final Lock lock;
    private final Lock mWaitTimeoutLock;
    public static Context mContext;
    private static boolean mIsDisconnectManually;
    private byte[] magData;
    private byte[] mdeviceSN;
    private byte[] mdeviceVersion;
    private byte[] mgsensor;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private Handler handler;
    private int mScanState = 0;
    private int mConnectionState = 0;
    private String mBluetoothDeviceAddress = null;
    private String mDeviceName;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic txCharacteristic;
    private boolean isWriting;
    private Queue<byte[]> writeQueue;
    private int mHummingBirdVersion = 0;
    private String mHummingBirdType;
    private volatile boolean blocking;
    private volatile int lastGattStatus;
    private volatile LinkedList<bleRequest> procQueue;
    private volatile LinkedList<bleRequest> nonBlockQueue;
    private volatile bleRequest curBleRequest;
    private final BluetoothGattCallback mGattCallback;
    private ScanCallback mScanCallback;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    // Resetting isWriting as well lets the next writeValues write at once instead of queueing
    // behind a write that will never finish.
    private void clearWriteQueue() {
        writeQueue.clear();
        isWriting = false;
    }

    // Returns false if no BluetoothManager or adapter is available. The data buffers are
    // reallocated on every call.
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
        handler.sendEmptyMessageDelayed(1024, 10000L);
        // Scanning stops before connecting, and any pending restart-scan message is dropped so
        // scanning does not start again mid-connect.
        scanBleDevice(false);
        handler.removeMessages(113);
        Log.i("HummingBirdControllerService", "removeMessages MSG_RESTART_SCAN");
        // The same address, compared case-insensitively, reuses the existing BluetoothGatt. Any
        // other address closes the old one and opens a fresh one with autoConnect false.
        if (address.equalsIgnoreCase(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.w("HummingBirdControllerService", "mBluetoothGatt.connect().");
            mBluetoothGatt.connect();
        } else {
            // Cleared first so that, if connectGatt throws, the next call does not try to reuse a
            // stale BluetoothGatt for this address.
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
        // The state is set to connecting even when an existing BluetoothGatt was reused. It is
        // mirrored to LarkStatus and broadcast.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;

        LarkStatus.connectStatus = mConnectionState;
        updateLarkStatus("larkStatus",mConnectionState);
        return true;
    }

    private boolean stringIsMac(String address) {
        // Six colon-separated hex pairs in either case. For example "00:1a:2B:3c:4D:5e" matches,
        // while dash-separated or 12-digit forms do not.
        String macRegex = "([A-Fa-f0-9]{2}:){5}[A-Fa-f0-9]{2}";
        String input = address;
        if (!input.matches(macRegex)) {
            return false;
        }
        return true;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("HummingBirdControllerService", "Can not disconnect because BluetoothAdapter not initialized");
            return;
        }
        // This all-zero key event is sent whenever an adapter and a BluetoothGatt exist, even if
        // the state is already disconnected.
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

    public void scanBleDevice(final boolean enable) {
        if (mBluetoothAdapter == null || mLeScanCallback == null) {
            Log.w("HummingBirdControllerService", "BluetoothAdapter or mLeScanCallback not initialized.");
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Log.d("HummingBirdControllerService", "mBluetoothAdapter isEnabled false");
            // With the adapter off, the state drops back to idle, so the next enable call takes
            // the start path rather than the restart path.
            if (mScanState == 1) {
                Log.d("HummingBirdControllerService", "mScanState scaning => stoped");
                mScanState = 0;
            }
            return;
        }
        Log.d("HummingBirdControllerService", "BluetoothAdapter enable: " + mBluetoothAdapter.isEnabled());
        // mScanState: 0 means idle and 1 means scanning. Enabling while scanning stops the scan,
        // waits, and starts again.
        if (enable) {
            if (mScanState == 0) {
                Log.d("HummingBirdControllerService", "start scanLeDevice");
                // Before Lollipop the legacy LeScanCallback API is used. From Lollipop on,
                // BluetoothLeScanner is used with filters and settings. Both callbacks must be set
                // because of the guard above.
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
                mScanState = 1;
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
                // Blocks the calling thread for 3 s between stop and restart.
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
                mScanState = 1;
            }
        } else {
            if (mScanState == 1) {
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
                mScanState = 0;
            }
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("HummingBirdControllerService", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    // Only one characteristic write is in flight at a time. Others wait in writeQueue until
    // nextWrite picks them up.
    private synchronized void writeValues(byte[] values) {
        if (writeQueue.isEmpty() && !isWriting) {
            Log.d("HummingBirdControllerService", "writeCharacteristic writeValues");
            doWrite(values);
        } else {
            Log.d("HummingBirdControllerService", "writeCharacteristic writeQueue.add");
            writeQueue.add(values);
        }
    }

    private void doWrite(byte[] values) {
        if (values == null || mBluetoothGatt == null || txCharacteristic == null) {
            Log.d("HummingBirdControllerService", "writeCharacteristic null");
            return;
        }

        // values must hold at least 3 bytes, or this log line throws
        // ArrayIndexOutOfBoundsException.
        Log.d("HummingBirdControllerService", "writeCharacteristic doWrite =" + values[2]);
        txCharacteristic.setValue(values);
        // Set before the call so a concurrent writeValues queues instead of writing. It is cleared
        // again if the stack refuses the write.
        isWriting = true;
        boolean result = mBluetoothGatt.writeCharacteristic(txCharacteristic);
        if (!result) {
            isWriting = false;
            Log.d("HummingBirdControllerService", "writeCharacteristic failed");
        }
    }

    // Starts the oldest queued write, but only when no write is in flight.
    private synchronized void nextWrite() {
        if (!writeQueue.isEmpty() && !isWriting) {
            Log.d("HummingBirdControllerService", "writeCharacteristic nextWrite");
            doWrite(writeQueue.poll());
        }
    }

    private void broadCastUpdate(final String action) {
        Log.d("HummingBirdControllerService", "Broadcast Update: " + action);
        Intent intent = new Intent(action);
        // The manual-disconnect flag is reported once, then reset, so only the next disconnect
        // broadcast carries true.
        if (action.equals("com.quasavex.wing.ble.picobroadcast.disconnected")) {
            Log.d("HummingBirdControllerService", "mIsDisconnectManually: " + mIsDisconnectManually);
            intent.putExtra("isDisconnectManually", mIsDisconnectManually);
            sendBroadcast(intent);
            mIsDisconnectManually = false;
        } else if (action.equals("com.quasavex.hummingbird.service.picobroadcast.created")) {
            intent.putExtra("ServiceState", 1);
            sendBroadcast(intent);
        } else if (action.equals("com.quasavex.hummingbird.ble.device.version")) {
            // Both values are sent as strings. A null mHummingBirdType arrives as the text "null".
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
        final Intent intent = new Intent("com.quasavex.wing.ble.lark2.broadcast.device.info");
        intent.putExtra("DeviceName", name);
        intent.putExtra("DeviceMac", mac);
        intent.putExtra("DeviceRssi", rssi);
        sendBroadcast(intent);
    }

    private void broadCastBootReconnect() {
        final Intent intent = new Intent("com.quasavex.wing.ble.lark2.broadcast.boot.reconnect");
        sendBroadcast(intent);
    }

    // null before any connection has created a BluetoothGatt.
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }

        return mBluetoothGatt.getServices();
    }

    // Returns null when getName throws, as well as when the device has no name.
    private String DeviceName(BluetoothDevice device) {
        String deviceName = null;
        try {
            deviceName = device.getName();
        } catch (Exception e) {
            Log.e("HummingBirdControllerService", "try device.getName catch Exception " + e.toString());
        }
        return deviceName;
    }

    private void broadcastUpdate(final String action, String addr, int status) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.quasavex.wing.ble.common.EXTRA_ADDRESS", addr);
        intent.putExtra("com.quasavex.wing.ble.common.EXTRA_STATUS", status);
        sendBroadcast(intent);
    }

    private void broadcastParcelableUpdate(
            final String action, BluetoothDevice device, int status) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.quasavex.wing.ble.common.EXTRA_ADDRESS_DEVICE", device);
        intent.putExtra("com.quasavex.wing.ble.common.EXTRA_STATUS", status);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(
            final String action, final BluetoothGattCharacteristic characteristic, int status) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.quasavex.wing.ble.common.EXTRA_UUID", characteristic.getUuid().toString());
        intent.putExtra("com.quasavex.wing.ble.common.EXTRA_DATA", characteristic.getValue());
        intent.putExtra("com.quasavex.wing.ble.common.EXTRA_STATUS", status);
        sendBroadcast(intent);
    }

    private void unlockBlockingThread(int status) {
        // The status is written before blocking is cleared, so a thread leaving its wait loop on
        // blocking == false already sees the new status in lastGattStatus.
        lastGattStatus = status;
        blocking = false;
    }

    public boolean checkGatt() {
        if (mBluetoothAdapter == null) {
            Log.w("HummingBirdControllerService", "checkGatt() BluetoothAdapter not initialized");
            return false;
        }

        if (mBluetoothGatt == null) {
            Log.w("HummingBirdControllerService", "checkGatt() BluetoothGatt not initialized");
            return false;
        }

        // A blocking read, write or notify setting is still waiting for its callback, so no new
        // operation may start.
        if (blocking) {
            Log.d("HummingBirdControllerService", "checkGatt() Cannot start operation : Blocked");
            return false;
        }
        return true;
    }

    public int sendBlockingReadRequest(bleRequest request) {

        request.status = bleRequestStatus.processing;

        mBluetoothGatt.readCharacteristic(request.characteristic);

        // Same wait as the blocking write: about 500 waitIdle(1) rounds, then -1 and status
        // timeout. Otherwise the result is lastGattStatus.
        blocking = true;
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

    public int sendNonBlockingWriteRequest(bleRequest request) {
        request.status = bleRequestStatus.processing;

        if (!checkGatt()) {
            request.status = bleRequestStatus.failed;
            return (-2);
        }

        // The result of writeCharacteristic is not checked here. The request stays processing and
        // only checkGatt can fail it.
        mBluetoothGatt.writeCharacteristic(request.characteristic);

        return (0);
    }

    public int sendBlockingWriteRequest(bleRequest request) {

        request.status = bleRequestStatus.processing;

        if (!checkGatt()) {
            request.status = bleRequestStatus.failed;
            return (-2);
        }

        mBluetoothGatt.writeCharacteristic(request.characteristic);

        // The caller waits here for about 500 waitIdle(1) rounds until unlockBlockingThread clears
        // blocking. It returns -1 on timeout, -2 when checkGatt refuses, and otherwise the GATT
        // status stored by the callback.
        blocking = true;
        int i = 0;
        while (blocking) {

            i++;
            waitIdle(1);

            // The count check and the reset both run under mWaitTimeoutLock, so a request is
            // marked timeout only if blocking is still set inside the lock.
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

    private void executeQueue() {

        // Every return path below must unlock; the early returns each do so.
        lock.lock();

        // While a request is in flight, each call only counts one tick and sleeps 10 ms while
        // holding lock. After 500 calls the request is marked timeout and dropped, so the queue
        // can move on.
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

        // Requests run in FIFO order, one per call, and only when no request is current.
        final bleRequest request = procQueue.removeFirst();

        switch (request.operation) {
            case rdBlocking:
                // A timeout of 0 means "unset" and becomes 500.
                if (request.timeout == 0)
                    request.timeout = 500;
                // Only the read path resets curTimeout before counting starts.
                request.curTimeout = 0;
                curBleRequest = request;
                if (sendBlockingReadRequest(request) == -2)
                    Log.e("HummingBirdControllerService", "executeQueue rdBlocking: error, BLE was busy or device disconnected");
                break;
            // A plain write never becomes curBleRequest, so the next call can take the following
            // request at once. The request is tracked in nonBlockQueue instead.
            case wr:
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

        lock.unlock();
    }
}
