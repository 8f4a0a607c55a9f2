/*
 * Follows the start-up chain. The boot broadcast starts the controller service, which sends its
 * created broadcast and asks for AutoConnectService with AutoStart. That service binds the
 * controller service and gets Bluetooth switched on. A second test has the application restore the
 * stored MAC, and an HMD disconnect broadcast then stops both services after a delay.
 */
package com.quasavex.hummingbirdsvc;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: boot start, app start and HMD disconnect. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootStartsControllerServiceWhichStartsAutoConnectWhichTurnsBluetoothOn() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<Intent> started = startedServices(HummingBirdControllerService.class);
        // The boot broadcast sends exactly one controller-service start.
        assertEquals(1, started.size());

        // Bluetooth is switched off first, so the wait at the end shows that the started chain
        // turns it on.
        shadowOf(adapter()).setEnabled(false);
        HummingBirdControllerService service = Robolectric.buildService(HummingBirdControllerService.class, started.get(0))
                .create().startCommand(0, 1).get();
        // The created broadcast carries ServiceState 1.
        assertEquals(1, broadcasts(HummingBirdControllerService.ACTION_HUMMINGBIRD_CREATED).get(0).getIntExtra("ServiceState", 0));

        idle();
        List<Intent> autoStart = startedServices(AutoConnectService.class);
        assertTrue(autoStart.get(0).getBooleanExtra("AutoStart", false));
        // Binds to the controller service are answered with that service's real binder;
        // AutoConnectService, started with AutoStart, makes exactly one bind.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app(), HummingBirdControllerService.class), null, service.onBind(null));
        Robolectric.buildService(AutoConnectService.class, autoStart.get(0)).create().startCommand(0, 1);
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
        // waitUntil pumps the main looper and sleeps for up to 10 seconds until the adapter
        // reports enabled.
        waitUntil(() -> BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void appRestoresStoredMacAndHmdDisconnectStopsBothServices() {
        app().getSharedPreferences("HbServiceData", Context.MODE_PRIVATE).edit()
                .putString("ConnectedMacAddress", "AA:BB:CC:DD:EE:01").commit();
        ((MyApplication) app()).onCreate();
        assertEquals("AA:BB:CC:DD:EE:01", OnBootReceiver.sharedMacAddress);
        assertTrue(OnBootReceiver.hasSharedMac);

        controllerService();
        app().sendBroadcast(new Intent(OnBootReceiver.ACTION_HMD_DISCONNECTED));
        // The stops come between 1900 and 2100 ms: there are none by 1900, and by 2100
        // AutoConnectService is stopped, then the controller service.
        idleFor(1900);
        assertEquals(null, shadowOf(app()).getNextStoppedService());
        idleFor(200);
        assertEquals(AutoConnectService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(HummingBirdControllerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
