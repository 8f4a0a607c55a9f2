/*
 * Runs the BleOTA firmware upgrade against a connected FINCH controller whose GATT shadow offers
 * an OTA service with identify and block characteristics. Image files are built in a temporary
 * folder with a type tag and a version string. upgrade() starts the upgrade on a second thread,
 * answers the version query and reads the error code from the update-failed broadcasts. Block
 * requests are then played in by hand and progress is read from the progress broadcasts.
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
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the firmware upgrade of a type-2 controller (BleOTA). */
@RunWith(RobolectricTestRunner.class)
public class BleOtaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    HummingBirdAIDLService binder;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic identify;
    BluetoothGattCharacteristic block;

    /** A fresh process: BleOTA keeps the first service it is given. */
    @Before
    public void connectTypeTwoController() throws Exception {
        // mBluetoothLeService is static, so it is cleared by reflection; set(null, null) is the
        // static form of Field.set.
        Field service = BleOTA.class.getDeclaredField("mBluetoothLeService");
        service.setAccessible(true);
        service.set(null, null);
        BleOTA.stopProgramming();
        // The controller versions are static too; null makes each test start without an answered
        // version.
        HummingBirdControllerService.stackVersion = null;
        HummingBirdControllerService.appVersion = null;

        binder = binder(controllerService());
        gatt = connect(binder, controller(FINCH, "AA:BB:CC:DD:EE:01"));
        BluetoothGattService ota = new BluetoothGattService(GattInfo.UUID_OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        identify = characteristic(ota, GattInfo.UUID_IDENTFY);
        block = characteristic(ota, GattInfo.UUID_BLOCK);
        shadowOf(gatt).addDiscoverableService(ota);
        try {
            idleFor(1000);
        } catch (IllegalArgumentException blocked) {
            // the GATT setup after discovery stops at the hidden UUID; the OTA characteristics are kept
        }
    }

    /**
     * Each characteristic carries a client-config descriptor, which setting up notification on it
     * needs.
     */
    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, java.util.UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG, 0));
        service.addCharacteristic(c);
        return c;
    }

    /** An image of the given type whose version string carries the ROM and app versions. */
    String image(String type, String rom, String app, int length) throws Exception {
        byte[] file = new byte[0x20100];
        // Length low byte first: 400 gives 0x90 at offset 6 and 0x01 at offset 7.
        file[6] = (byte) length;
        file[7] = (byte) (length >> 8);
        // Copies exactly four bytes, so type must be at least four ASCII characters or arraycopy
        // throws.
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, file, 8, 4);
        byte[] version = ("Finch2C_BK3431Q_st" + rom + "_ap" + app).getBytes(StandardCharsets.US_ASCII);
        // BBBB images carry the version string at 0x2100, all other types at 0x20030; the
        // 0x20100-byte file holds either.
        System.arraycopy(version, 0, file, type.equals("BBBB") ? 0x2100 : 0x20030, version.length);
        File f = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(file);
        }
        return f.getPath();
    }

    /** The controller answers the version query: app 0.23, ROM 0.45. */
    void controllerAnswersVersion() {
        identify.setValue(new byte[]{0x23, 0x01, 0, 0, 0, 0, 0, 0, 0x45, 0x01});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, identify);
    }

    void controllerRequestsBlock(int index) {
        // Index low byte first, as in the image length; 100 is sent as {100, 0}.
        block.setValue(new byte[]{(byte) index, (byte) (index >> 8)});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, block);
    }

    int upgrade(String path) throws Exception {
        binder.setBinPath(path, false);
        // startUpgrade runs on its own thread because the version answer has to arrive while that
        // call is still in progress.
        Thread remote = new Thread(() -> {
            try {
                binder.startUpgrade();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        remote.start();
        Thread.sleep(150);
        controllerAnswersVersion();
        remote.join();
        idle();
        List<Intent> failed = broadcasts("com.quasavex.wing.ble.updatefailed");
        // Update-failed broadcasts gather over the whole test, so the newest one is read; with
        // none at all the result is 0.
        return failed.isEmpty() ? 0 : failed.get(failed.size() - 1).getIntExtra("erroCode", 0);
    }

    @Test
    public void upgradeSendsTheImageAsTheControllerAsksAndReportsProgress() throws Exception {
        assertEquals(0, upgrade(image("SSSS", "0.46", "0.24", 400)));
        assertTrue(BleOTA.mProgramming);
        // Starting succeeds with programming on and a first progress value of 0 before any block
        // is asked for.
        assertEquals(List.of(0), progress());

        controllerRequestsBlock(0);
        Thread.sleep(50);
        controllerRequestsBlock(50);
        waitUntil(() -> progress().contains(50));
        controllerRequestsBlock(100);
        assertFalse(BleOTA.mProgramming);
        assertEquals(0, upgrade(image("SSSS", "0.46", "0.24", 400)));
        assertTrue(binder.stopUpgrade());
        assertFalse(BleOTA.mProgramming);
    }

    @Test
    public void fileAndVersionChecksReportTheirErrorCodes() throws Exception {
        assertEquals(12, upgrade(folder.getRoot() + "/missing.bin"));
        assertEquals(8, upgrade(image("XXXX", "0.46", "0.24", 400)));
        // The image for 9 carries the controller's answered ROM 0.45 and the one for 10 its app
        // 0.23; a type tag other than SSSS or BBBB gives 8, a missing file 12.
        assertEquals(9, upgrade(image("SSSS", "0.45", "0.24", 400)));
        assertEquals(10, upgrade(image("BBBB", "0.45", "0.23", 400)));
        assertEquals(11, upgrade(image("BBBB", "0.46", "0.24", 400)));
        assertFalse(BleOTA.mProgramming);
    }

    @Test
    public void withoutControllerVersionsTheUpgradeStopsWithErrorSix() throws Exception {
        binder.setBinPath(image("SSSS", "0.46", "0.24", 400), false);
        binder.startUpgrade();
        idle();
        // Called on this thread with no version answer played in, so the versions stay null and
        // code 6 results.
        assertEquals(6, broadcasts("com.quasavex.wing.ble.updatefailed").get(0).getIntExtra("erroCode", 0));

        HummingBirdControllerService.stackVersion = "0.46";
        HummingBirdControllerService.appVersion = "0.23";
        binder.startUpgrade();
        idle();
        // Index 1 is this second failure; the image ROM 0.46 now equals the set stackVersion,
        // giving the same 9 as in the test above.
        assertEquals(9, broadcasts("com.quasavex.wing.ble.updatefailed").get(1).getIntExtra("erroCode", 0));
    }

    List<Integer> progress() {
        List<Integer> values = new ArrayList<>();
        for (Intent i : broadcasts("com.quasavex.wing.ble.broadcast.otaupgrade.progress")) {
            values.add(i.getIntExtra("progress", -1));
        }
        return values;
    }
}
