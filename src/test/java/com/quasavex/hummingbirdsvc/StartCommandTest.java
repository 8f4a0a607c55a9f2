/*
 * Sends start intents with different extras to a created HummingBirdControllerService and checks
 * the effect of each: app and ble_mac_addr lead to GATT connections, rescan to scanning, startUVR
 * to a mirroring close plus possibly a launcher start, startBlackScreen to TranslucentActivity.
 * The first test gives one service several starts in turn, so later starts meet the state the
 * earlier ones left.
 */
package com.quasavex.hummingbirdsvc;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Handler;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDisplayManager;

/** Job 11: the start commands of the controller service. */
@RunWith(RobolectricTestRunner.class)
public class StartCommandTest {
    ServiceController<HummingBirdControllerService> service() {
        // Called before create so the service is built with the Bluetooth adapter already
        // prepared.
        adapter();
        return Robolectric.buildService(HummingBirdControllerService.class).create();
    }

    void start(ServiceController<HummingBirdControllerService> service, Intent extras) {
        // The start id is 1 each time; the idle after it lets posted work finish before the caller
        // asserts.
        service.withIntent(extras).startCommand(0, 1);
        idle();
    }

    @Test
    public void macAndAppStartsConnectRescanScansAndDestroyStopsRescanning() throws Exception {
        grantAllPermissions();
        ServiceController<HummingBirdControllerService> service = service();
        BluetoothDevice first = controller(FINCH, "AA:BB:CC:DD:EE:01");
        start(service, new Intent().putExtra("app", true));
        // After the app start, the device-ready broadcast supplies the address; exactly one GATT
        // to first is expected from it.
        app().sendBroadcast(new Intent(HummingBirdControllerService.ACTION_BLE_DEVICEREADY).putExtra("DeviceMacAddr", first.getAddress()));
        idle();
        assertEquals(1, shadowOf(first).getBluetoothGatts().size());

        BluetoothDevice second = controller(FINCH, "AA:BB:CC:DD:EE:02");
        // A MAC in the start intent is enough to connect, with no broadcast needed.
        start(service, new Intent().putExtra("ble_mac_addr", second.getAddress()));
        assertEquals(1, shadowOf(second).getBluetoothGatts().size());

        HummingBirdAIDLService binder = binder(service.get());
        binder.disconnectHummingBird();
        idle();
        // The rescan start is sent after the disconnect and must put the scan state at scanning.
        start(service, new Intent().putExtra("rescan", true));
        assertEquals(HummingBirdControllerService.STATE_SCANING, binder.getScanState());

        // destroying the service drops the scan restart due in 30 minutes
        service.destroy();
        // Reads the private handler field by reflection; renaming that field makes
        // getDeclaredField throw NoSuchFieldException here.
        Field handler = HummingBirdControllerService.class.getDeclaredField("handler");
        handler.setAccessible(true);
        assertFalse(((Handler) handler.get(service.get())).hasMessages(113));
    }

    @Test
    public void startUvrOpensTheLauncherOrClosesMirroring() {
        ServiceController<HummingBirdControllerService> service = service();
        start(service, new Intent().putExtra("startUVR", true));
        assertEquals(1, broadcasts("pvr.intent.action.CLOSE_MIRRORING").size());
        assertEquals(HummingBirdControllerService.PICOU_LAUNCHER_CLASS_NAME,
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        int id = ShadowDisplayManager.addDisplay("");
        DisplayManager displays = (DisplayManager) app().getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(displays.getDisplay(id)).setName("PvrDisplay");
        // Once a display named PvrDisplay exists, the same start still sends the close-mirroring
        // broadcast (two in total) but starts no activity.
        start(service, new Intent().putExtra("startUVR", true));
        assertEquals(2, broadcasts("pvr.intent.action.CLOSE_MIRRORING").size());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void startBlackScreenStartsTranslucentActivity() {
        start(service(), new Intent().putExtra("startBlackScreen", true));
        assertEquals(TranslucentActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
