/*
 * Drives a stored-controller reconnect three ways under Robolectric: a boot-reconnect broadcast to
 * the controller service, the client library's boot-reconnect call, and Bluetooth being switched
 * off and back on. Each test first stores the controller's address in preferences, reruns
 * application startup and advertises that controller. It then counts the GATT connections opened
 * to that controller or reads the client's connection state.
 */
package com.quasavex.hummingbirdsvc;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 6: rescan and connect the stored controller when it is seen again, also when a VR app asks. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * The static reconnect flags keep their values between tests in the same run, so they are
     * reset before each one to keep an earlier test's reconnect from steering the next.
     */
    @Before
    public void freshProcess() {
        OnBootReceiver.needReconnect = false;
        OnBootReceiver.lastReconnectMac = "";
    }

    BluetoothDevice storedController() {
        // commit writes synchronously, so the address is stored before the application's onCreate
        // is run again and can read it.
        app().getSharedPreferences("HbServiceData", Context.MODE_PRIVATE).edit()
                .putString("ConnectedMacAddress", MAC).commit();
        ((MyApplication) app()).onCreate();
        grantAllPermissions();
        BluetoothDevice device = controller(FINCH, MAC);
        advertise(device, -50);
        return device;
    }

    /**
     * Two rounds of start delivery with idling after each; the assertions expect exactly one
     * connection once both rounds have run.
     */
    void scanAndConnect(ServiceController<AutoConnectService> auto) {
        deliverStarts(auto);
        idle();
        deliverStarts(auto);
        idle();
    }

    @Test
    public void bootReconnectBroadcastConnectsTheStoredController() {
        BluetoothDevice device = storedController();
        controllerService();
        ServiceController<AutoConnectService> auto = autoConnectService();
        app().sendBroadcast(new Intent(HummingBirdControllerService.ACTION_BOOT_RECONNECT));
        idle();
        scanAndConnect(auto);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void bootReconnectThroughTheClientConnectsTheStoredControllerWhenSeen() {
        BluetoothDevice device = storedController();
        controllerService();
        HbClientActivity.bindHbService(app());
        idle();
        HbClientActivity.setBootReconnect();
        idle();
        // get(0) expects setBootReconnect to have opened a GATT already; the shadow then reports
        // that connection for the stored address.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(MAC);
        idle();
        assertEquals(1, HbClientActivity.getHbConnectionState());
    }

    @Test
    public void bluetoothTurnedBackOnRescansAndConnectsTheStoredController() {
        BluetoothDevice device = storedController();
        controllerService();
        shadowOf(adapter()).setEnabled(false);
        app().sendBroadcast(new Intent(HummingBirdControllerService.ACTION_GATT_DISCONNECTED));
        idle();
        // Bluetooth disabled plus a disconnect broadcast must clear the ready flag before the
        // STATE_ON broadcast, which the rest of the test relies on to bring the rescan and
        // connection.
        assertFalse(OnBootReceiver.bluetoothReady);

        shadowOf(adapter()).setEnabled(true);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        scanAndConnect(autoConnectService());
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }
}
