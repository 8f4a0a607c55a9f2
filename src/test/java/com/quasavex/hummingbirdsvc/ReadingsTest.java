/*
 * Checks the readings and settings the controller binder exposes before a controller connects,
 * while it is connected, and after it disconnects. It also checks that calls and callbacks survive
 * Parcel marshalling through a forwarding Binder. Finally it checks how the private
 * decodeByteArray splits a 20-byte packet and what the two checksum routines return.
 */
package com.quasavex.hummingbirdsvc;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: readings and settings through the binder. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {
    @Test
    public void readingsOfAConnectedControllerAndTheHomeKeySwitch() throws Exception {
        HummingBirdAIDLService binder = binder(controllerService());
        assertEquals(0, binder.getDeviceType());
        assertEquals("", binder.getConnectDeviceMac());
        // Before any connection the key event array is eight zeros, the MAC is empty and the type
        // is 0.
        assertArrayEquals(new int[8], binder.getHBKeyEvent());

        BluetoothGatt gatt = connect(binder, controller(FINCH, "AA:BB:CC:DD:EE:01"));
        // nativeLark2KeyEvent is static, and its eight values come back unchanged from
        // getHBKeyEvent.
        HummingBirdControllerService.nativeLark2KeyEvent(120, 80, 1, 0, 1, 0, 0, 3);
        assertArrayEquals(new int[]{120, 80, 1, 0, 1, 0, 0, 3}, binder.getHBKeyEvent());
        binder.setIsEnbleHomeKey(false);
        // Turning the home key off changes only index 2 of what is returned, from 1 to 0.
        assertArrayEquals(new int[]{120, 80, 0, 0, 1, 0, 0, 3}, binder.getHBKeyEvent());
        // With no motion data received, the sensor state reads {1, 0, 0, 0}, and angular velocity
        // and acceleration are zero.
        assertArrayEquals(new float[]{1, 0, 0, 0}, binder.getHBSensorState(), 0);
        assertArrayEquals(new float[3], binder.getAngularVelocity(), 0);
        assertArrayEquals(new float[3], binder.getAcceleration(), 0);
        assertEquals(2, binder.getDeviceType());
        assertTrue(binder.isEnbleTrigger());
        assertEquals(0, binder.getTriggerKeyEvent());
        assertEquals(0, binder.getTemperature());
        assertEquals("0.0,0.0", binder.getControllerVersion());
        assertEquals("", binder.getBLEImageType());

        // The disconnection resets the device type to 0, turns the trigger off and clears the
        // static key state to eight zeros.
        shadowOf(gatt).notifyDisconnection("AA:BB:CC:DD:EE:01");
        idle();
        assertEquals(0, binder.getDeviceType());
        assertFalse(binder.isEnbleTrigger());
        assertArrayEquals(new int[8], HummingBirdControllerService.GetHBKeyState2());
    }

    @Test
    public void settingsStatesAndFlagsThroughTheBinder() throws Exception {
        grantAllPermissions();
        HummingBirdAIDLService binder = binder(controllerService());
        assertEquals(Process.myPid(), binder.getServicePID());
        assertEquals("2.2.2.0", binder.getHBServiceVersion());
        assertEquals(1, binder.getHBServiceVersionCode());

        // Handedness reads -1 until the pvr_handness global setting exists and then returns its
        // value; the shared-preference copy is kept apart and defaults to 0.
        assertEquals(-1, binder.getHbHandness());
        Settings.Global.putInt(app().getContentResolver(), "pvr_handness", 1);
        assertEquals(1, binder.getHbHandness());
        assertEquals(0, binder.getHbHandednessBySharedPref());
        binder.setHbHandednessInSharedPref(2);
        assertEquals(2, binder.getHbHandednessBySharedPref());

        // setBootReconnect puts the service into the scanning state, and a successful connect
        // moves it to scan stopped.
        binder.setBootReconnect();
        idle();
        assertEquals(HummingBirdControllerService.STATE_SCANING, binder.getScanState());

        BluetoothGatt gatt = connect(binder, controller(FINCH, "AA:BB:CC:DD:EE:01"));
        assertEquals(HummingBirdControllerService.STATE_SCAN_STOPED, binder.getScanState());
        // Setting the manual flag before a disconnection that comes from the controller side still
        // marks the broadcast as manual.
        binder.setDisconnectManuallyFlag(true);
        shadowOf(gatt).notifyDisconnection("AA:BB:CC:DD:EE:01");
        idle();
        assertTrue(broadcasts(HummingBirdControllerService.ACTION_GATT_DISCONNECTED).get(0).getBooleanExtra("isDisconnectManually", false));
    }

    @Test
    public void binderMarshalsCallsAndCallbacksBetweenProcesses() throws Exception {
        HummingBirdControllerService service = controllerService();
        IBinder stub = service.onBind(null);
        // The plain Binder only forwards transact, so it has no local interface; asInterface
        // therefore returns a proxy, and every call is marshalled through Parcels as it would be
        // across processes.
        HummingBirdAIDLService remote = HummingBirdAIDLService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        });
        assertFalse(remote instanceof HummingBirdControllerService);
        assertEquals("2.2.2.0", remote.getHBServiceVersion());
        assertArrayEquals(new float[]{1, 0, 0, 0}, remote.getHBSensorState(), 0);
        // In this state startUpgrade returns false and getFileVersion returns 0.
        assertFalse(remote.startUpgrade());
        assertEquals(0L, remote.getFileVersion());

        List<Integer> statuses = new ArrayList<>();
        // The callback is also registered through the proxy, so the connect status reaches the
        // recorder as a marshalled call.
        remote.registerCallback(statusRecorder(statuses));
        connect(remote, controller(FINCH, "AA:BB:CC:DD:EE:01"));
        assertEquals(HummingBirdControllerService.STATE_CONNECTED, remote.getConnectionState());
        assertEquals(List.of(HummingBirdControllerService.CONNECTE_SUCCESS), statuses);
    }

    @Test
    public void keyByteDecodesBatteryKeysAndTouchpadBitsAndChecksums() throws Exception {
        // 0x81 sets the first and last of the eight entries; since the pattern is symmetric, it
        // does not fix the bit order.
        assertArrayEquals(new boolean[]{true, false, false, false, false, false, false, true},
                HummingBirdControllerService.getBooleanArray((byte) 0x81));
        HummingBirdControllerService service = controllerService();
        byte[] packet = new byte[20];
        packet[15] = (byte) 0x80;
        packet[16] = (byte) 0x80;
        packet[17] = 0x10;
        // Bytes 15 to 18 are 0x80, 0x80, 0x10 and 0b11101011. The private decodeByteArray, reached
        // by reflection, yields battery 3, volume-down, click and home pressed, volume-up and app
        // not pressed, and touchpad X 257 (0x101) and Y 272 (0x110).
        packet[18] = (byte) 0b11101011;
        Method decode = HummingBirdControllerService.class.getDeclaredMethod("decodeByteArray", byte[].class);
        decode.setAccessible(true);
        decode.invoke(service, (Object) packet);
        assertEquals(3, field(service, "BatteryLevel"));
        assertEquals(1, field(service, "VolumeDownKeyPress"));
        assertEquals(0, field(service, "VolumeUpKeyPress"));
        assertEquals(1, field(service, "ClickKeyPress"));
        assertEquals(0, field(service, "AppKeyPress"));
        assertEquals(1, field(service, "HomeKeyPress"));
        assertEquals(272, field(service, "TouchpadY"));
        assertEquals(257, field(service, "TouchpadX"));

        // the packet checksums shift right as unsigned bytes (CRC-8/MAXIM and its 0x30 twin)
        assertEquals((byte) 0xA1, service.crc8_xCal("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        assertEquals((byte) 0x30, service.crc6_xCal(new byte[]{(byte) 0x80}, 1));
    }

    /**
     * getDeclaredField sees only fields declared on the service class itself, and setAccessible
     * lets private int fields be read.
     */
    static int field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(owner);
    }
}
