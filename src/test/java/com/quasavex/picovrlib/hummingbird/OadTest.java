/*
 * Covers the OAD upgrade path for a PICO controller, which the binder reports as device type 1: an
 * OAD service is offered on the GATT shadow, an image file is loaded through setBinPath, and after
 * startUpgrade the clock is advanced past ten seconds. It also checks the request queue's id
 * numbering and the block CRC.
 */
package com.quasavex.picovrlib.hummingbird;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the firmware upgrade of a type-1 controller (OAD). */
@RunWith(RobolectricTestRunner.class)
public class OadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * mCharBlock outlives the test as a static, so it is cleared to keep the next test from
     * starting with this test's characteristic.
     */
    @After
    public void forgetTheStaticOadCharacteristic() {
        HummingBirdControllerService.mCharBlock = null;
    }

    @Test
    public void binPathLoadsTheHeaderAndUpgradeBeginsTenSecondsLater() throws Exception {
        HummingBirdAIDLService binder = binder(controllerService());
        BluetoothGatt gatt = connect(binder, controller(PICO, "AA:BB:CC:DD:EE:01"));
        assertEquals(1, binder.getDeviceType());
        // False before any image has been loaded.
        assertFalse(binder.startUpgrade());

        BluetoothGattCharacteristic block = new BluetoothGattCharacteristic(GattInfo.UUID_BLOCK, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        block.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG, 0));
        // This block has both a client-config descriptor and permission to notify; the second test
        // drops both.
        shadowOf(gatt).allowCharacteristicNotification(block);
        offerOadService(gatt, block);

        byte[] image = new byte[64];
        image[4] = 0x07;
        image[6] = 0x00;
        image[7] = 0x04;
        System.arraycopy("BKUP".getBytes(StandardCharsets.US_ASCII), 0, image, 8, 4);
        loadImage(binder, image);
        // The header written above must read back as version 3 and image type b.
        assertEquals(3, binder.getFileVersion());
        assertEquals("b", binder.getFileImageType());

        assertTrue(binder.startUpgrade());
        // Nothing at 9.9 s, the broadcast by 10.1 s: the upgrade waits about ten seconds after
        // startUpgrade.
        idleFor(9900);
        assertTrue(broadcasts("com.quasavex.wing.ble.versionortype.same").isEmpty());
        idleFor(200);
        // the controller's image type comes only through its hidden data path, so nothing is flashed
        assertEquals(1, broadcasts("com.quasavex.wing.ble.versionortype.same").size());

        assertTrue(binder.stopUpgrade());
        // Stopping succeeds and is reported as exactly one update-failed broadcast.
        assertEquals(1, broadcasts("com.quasavex.wing.ble.updatefailed").size());
    }

    @Test
    public void upgradeGoesOnWhenTheBlockNotificationCannotBeSet() throws Exception {
        HummingBirdAIDLService binder = binder(controllerService());
        BluetoothGatt gatt = connect(binder, controller(PICO, "AA:BB:CC:DD:EE:01"));
        // No descriptor and no notification permission, yet the same broadcast arrives after 10.1
        // s.
        offerOadService(gatt, new BluetoothGattCharacteristic(GattInfo.UUID_BLOCK, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        loadImage(binder, new byte[64]);

        assertTrue(binder.startUpgrade());
        idleFor(10100);
        assertEquals(1, broadcasts("com.quasavex.wing.ble.versionortype.same").size());
    }

    /** The controller offers an OAD service with this block characteristic; waits until the service takes it. */
    static void offerOadService(BluetoothGatt gatt, BluetoothGattCharacteristic block) {
        BluetoothGattService oad = new BluetoothGattService(GattInfo.UUID_OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        oad.addCharacteristic(new BluetoothGattCharacteristic(GattInfo.UUID_IDENTFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        oad.addCharacteristic(block);
        shadowOf(gatt).addDiscoverableService(oad);
        try {
            idleFor(1000);
        } catch (IllegalArgumentException blocked) {
            // the GATT setup after discovery stops at the hidden UUID
        }
        // Waits on reference identity, so the service must have stored this very characteristic
        // object.
        waitUntil(() -> HummingBirdControllerService.mCharBlock == block);
    }

    void loadImage(HummingBirdAIDLService binder, byte[] image) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        binder.setBinPath(file.getPath(), false);
    }

    @Test
    public void aSecondQueuedRequestJoinsTheQueueWithTheNextId() {
        HummingBirdControllerService service = controllerService();
        HummingBirdControllerService.bleRequest first = service.new bleRequest();
        first.characteristic = new BluetoothGattCharacteristic(GattInfo.UUID_IDENTFY, 0, 0);
        HummingBirdControllerService.bleRequest second = service.new bleRequest();
        second.characteristic = new BluetoothGattCharacteristic(GattInfo.UUID_BLOCK, 0, 0);
        // Ids follow queue order, starting at 0 for the first request.
        assertTrue(service.addRequestToQueue(first));
        assertTrue(service.addRequestToQueue(second));
        assertEquals(0, first.id);
        assertEquals(1, second.id);
    }

    @Test
    public void blockCrcIsCrc16Modbus() throws Exception {
        Method crc = HummingBirdControllerService.class.getDeclaredMethod("calc_crc16", byte[].class, int.class);
        crc.setAccessible(true);
        // Only the first 9 bytes, 123456789, are hashed; the trailing xx checks that the length
        // argument is honoured.
        byte[] data = "123456789xx".getBytes(StandardCharsets.US_ASCII);
        // 0x4B37 is the standard CRC-16/MODBUS check value for 123456789, and a length of 0
        // returns the 0xFFFF start value untouched.
        assertEquals(0x4B37, crc.invoke(controllerService(), data, 9));
        assertEquals(0xFFFF, crc.invoke(controllerService(), data, 0));
    }
}
