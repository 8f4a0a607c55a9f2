/*
 * Tests connecting and disconnecting through the controller binder with a status recorder
 * registered, the refusal of a malformed MAC, and the connect timeout. Each test creates the
 * service, registers the recorder, and then inspects connection state, status callbacks,
 * broadcasts and the starts sent to AutoConnectService.
 */
package com.quasavex.hummingbirdsvc;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.quasavex.picovrlib.hummingbird.GattInfo;
import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4 and the status callbacks: connect, disconnect, the MAC check and the connect timeout. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * Collects, in order, every connection status the service reports to the registered callback.
     */
    final List<Integer> statuses = new ArrayList<>();

    HummingBirdAIDLService binderWithCallback() throws Exception {
        HummingBirdAIDLService binder = binder(controllerService());
        binder.registerCallback(statusRecorder(statuses));
        return binder;
    }

    @Test
    public void connectStoresTheControllerAndManualDisconnectDoesNotRescan() throws Exception {
        HummingBirdAIDLService binder = binderWithCallback();
        BluetoothGatt gatt = connect(binder, controller(FINCH, MAC));
        assertEquals(HummingBirdControllerService.STATE_CONNECTED, binder.getConnectionState());
        assertEquals(2, binder.getDeviceType());
        assertEquals(MAC, binder.getConnectDeviceMac());
        assertEquals(List.of(HummingBirdControllerService.CONNECTE_SUCCESS), statuses);

        // Offering the OTA service lets the post-discovery setup run. It throws while the looper
        // idles, yet ConnectedMacAddress is still written, which the poll below confirms.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(GattInfo.UUID_OTA_SERVICE, 0));
        try {
            idleFor(1000);
            fail("the GATT setup goes on past the hidden UUID");
        } catch (IllegalArgumentException expected) {
            // the setup after service discovery stops at UUID.fromString("")
        }
        waitUntil(() -> MAC.equals(app().getSharedPreferences("HbServiceData", Context.MODE_PRIVATE).getString("ConnectedMacAddress", null)));

        // Draining earlier starts leaves only what the manual disconnect triggers for the check
        // below, which must be empty.
        startedServices(AutoConnectService.class);
        binder.disconnectHummingBird();
        idle();
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, binder.getConnectionState());
        // The statuses are now CONNECTE_SUCCESS, whose value is 1, then DISCONNECTE; the manual
        // disconnect broadcasts isDisconnectManually as true and starts no rescan.
        assertEquals(List.of(1, HummingBirdControllerService.DISCONNECTE), statuses);
        assertTrue(broadcasts(HummingBirdControllerService.ACTION_GATT_DISCONNECTED).get(0).getBooleanExtra("isDisconnectManually", false));
        assertTrue(startedServices(AutoConnectService.class).isEmpty());
    }

    @Test
    public void malformedMacIsRefusedAndUnansweredConnectTimesOutAndRescans() throws Exception {
        HummingBirdAIDLService binder = binderWithCallback();
        BluetoothDevice device = controller(FINCH, MAC);
        // A dash-separated MAC is refused: the state stays disconnected and no GATT is opened.
        binder.connectHummingBird("AA-BB-CC-DD-EE-01");
        idle();
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, binder.getConnectionState());
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());

        binder.connectHummingBird(MAC);
        // The timeout falls between 9900 and 10100 ms. At 9900 the state is still connecting and
        // there is no scan-timeout broadcast. By 10100 the state is disconnected, one timeout
        // broadcast has been sent, CONNECTE_FAILED has been reported, and AutoConnectService has
        // been started with StartScan.
        idleFor(9900);
        assertEquals(HummingBirdControllerService.STATE_CONNECTING, binder.getConnectionState());
        assertTrue(broadcasts(HummingBirdControllerService.ACTION_BLE_SCAN_TIMEOUT).isEmpty());
        // Draining earlier starts here leaves the rescan as the only new start to read afterwards.
        startedServices(AutoConnectService.class);
        idleFor(200);
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, binder.getConnectionState());
        assertEquals(1, broadcasts(HummingBirdControllerService.ACTION_BLE_SCAN_TIMEOUT).size());
        assertEquals(List.of(HummingBirdControllerService.CONNECTE_FAILED), statuses);
        List<Intent> rescans = startedServices(AutoConnectService.class);
        assertTrue(rescans.get(0).getBooleanExtra("StartScan", false));
    }
}
