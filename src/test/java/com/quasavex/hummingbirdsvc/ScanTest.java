/*
 * Checks scanning on the controller service and the RSSI bookkeeping of the auto-connect service's
 * device list. The first test advertises three devices, scans through the AIDL binder and checks
 * which one reaches the device-info broadcast and the auto-connect service. The second times the
 * permission fallback, and the third feeds HbDeviceInfo entries straight into addToDeviceList and
 * prunes them.
 */
package com.quasavex.hummingbirdsvc;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: scanning, the device-info broadcasts and the device list they fill. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Test
    public void scanReportsStrongKnownControllersToTheDeviceList() throws Exception {
        grantAllPermissions();
        HummingBirdAIDLService binder = binder(controllerService());
        advertise(controller(FINCH, "AA:BB:CC:DD:EE:01"), -50);
        advertise(controller(FINCH, "AA:BB:CC:DD:EE:02"), -70);
        advertise(controller("Headphones", "AA:BB:CC:DD:EE:03"), -40);
        // Result ignored: called before the scan so the later call counts only the starts the scan
        // itself causes.
        startedServices(AutoConnectService.class);

        binder.scanBleDevice(true);
        idle();
        assertEquals(HummingBirdControllerService.STATE_SCANING, binder.getScanState());
        List<Intent> info = broadcasts(HummingBirdControllerService.ACTION_BLE_DEVICE_INFO);
        // Only the first advertiser qualifies: the second is a FINCH but weaker at -70, the third
        // is stronger at -40 but not named FINCH.
        assertEquals(1, info.size());
        assertEquals("AA:BB:CC:DD:EE:01", info.get(0).getStringExtra("DeviceMac"));

        List<Intent> added = startedServices(AutoConnectService.class);
        assertEquals(1, added.size());
        assertEquals(-50, added.get(0).getIntExtra("DeviceRssi", 0));

        binder.scanBleDevice(false);
        idle();
        assertEquals(HummingBirdControllerService.STATE_SCAN_STOPED, binder.getScanState());
    }

    @Test
    public void scanWithoutPermissionsOpensPermissionActivityAfterTwoSeconds() throws Exception {
        HummingBirdAIDLService binder = binder(controllerService());
        binder.scanBleDevice(true);
        // Nothing is started at 1.9 s, but an activity is by 2.1 s, bracketing the two-second
        // delay.
        idleFor(1900);
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        idleFor(200);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(HummingBirdControllerService.STATE_SCAN_STOPED, binder.getScanState());
    }

    @Test
    public void deviceListAveragesRssiPerMacAndDropsWeakDevices() {
        AutoConnectService service = Robolectric.buildService(AutoConnectService.class).create().get();
        service.addToDeviceList(device("AA:BB:CC:DD:EE:01", -40));
        // Same MAC as above, so no new entry: the stored RSSI becomes the integer average (-40 +
        // -61) / 2, which Java truncates toward zero to -50.
        service.addToDeviceList(device("AA:BB:CC:DD:EE:01", -61));
        service.addToDeviceList(device("AA:BB:CC:DD:EE:02", -50));
        service.addToDeviceList(device("AA:BB:CC:DD:EE:03", -51));
        // An RSSI of 0 is refused with -1 and not added, leaving three entries.
        assertEquals(-1, service.addToDeviceList(device("AA:BB:CC:DD:EE:04", 0)));
        assertEquals(3, service.scannedDevices.size());
        assertEquals(-50, service.scannedDevices.get(0).getDeviceRssi());

        // Drops entries below -50 but keeps one at exactly -50: 03 at -51 goes, 02 at -50 stays
        // and moves to index 1 behind 01.
        service.removeInvalidDevice(service.scannedDevices, -50);
        assertEquals(2, service.scannedDevices.size());
        assertEquals(1, service.isContained(device("AA:BB:CC:DD:EE:02", -1), service.scannedDevices));
        assertEquals(-1, service.isContained(device("AA:BB:CC:DD:EE:03", -1), service.scannedDevices));
    }

    static HbDeviceInfo device(String mac, int rssi) {
        HbDeviceInfo info = new HbDeviceInfo();
        info.setDeviceName(FINCH);
        info.setDeviceMacAddress(mac);
        info.setDeviceRssi(rssi);
        return info;
    }
}
