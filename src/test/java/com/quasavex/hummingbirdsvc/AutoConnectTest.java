/*
 * Tests the controller AutoConnectService picks when auto-connecting. A proxy around the real
 * controller binder blocks the worker inside scanBleDevice(true). While it is blocked, the test
 * delivers scan results as AddDevice start intents, then releases the worker and reads
 * AutoConnectState from the newest auto-connect broadcast. The two tests map the stored MAC and
 * the count and signal strength of the controllers to states, and check which controller got a
 * GATT connection.
 */
package com.quasavex.hummingbirdsvc;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 5: auto-connect for a caller, its choice and the states it reports. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {
    /**
     * LAST is the MAC one test stores as last connected; OTHER is a second controller with the
     * same name.
     */
    static final String LAST = "AA:BB:CC:DD:EE:01";
    static final String OTHER = "AA:BB:CC:DD:EE:02";

    ServiceController<AutoConnectService> auto;
    String first = LAST;
    /**
     * Fresh latches are made for each autoConnect call: scanning opens when the worker enters the
     * scan window, and windowOver lets it leave.
     */
    CountDownLatch scanning;
    CountDownLatch windowOver;

    /**
     * Robolectric's SystemClock.sleep returns at once, so the bound binder holds the worker in
     * scanBleDevice(true) while the controllers advertise: that is the scan window.
     */
    @Before
    public void bindThroughScanWindow() {
        grantAllPermissions();
        HummingBirdAIDLService real = binder(controllerService());
        HummingBirdAIDLService window = (HummingBirdAIDLService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HummingBirdAIDLService.class}, (proxy, method, args) -> {
                    // The real call runs first, so the scan has started before the worker blocks.
                    // The wait is capped at 10 seconds, after which the worker goes on even if the
                    // window was never opened.
                    Object result = method.invoke(real, args);
                    if (method.getName().equals("scanBleDevice") && (Boolean) args[0]) {
                        scanning.countDown();
                        windowOver.await(10, TimeUnit.SECONDS);
                    }
                    return result;
                });
        Binder binder = new Binder();
        // attachInterface makes queryLocalInterface return the proxy, so AIDL's asInterface on
        // this binder yields the proxy instead of the service's own stub.
        binder.attachInterface(window, HummingBirdAIDLService.class.getName());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app(), HummingBirdControllerService.class), null, binder);
        auto = autoConnectService();
    }

    int autoConnect(int... rssiOfLastAndOther) throws Exception {
        scanning = new CountDownLatch(1);
        windowOver = new CountDownLatch(1);
        // Counting earlier broadcasts lets the wait below detect the state from this call, not one
        // left by an earlier call in the same test.
        int sent = broadcasts(AutoConnectService.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE).size();
        auto.withIntent(new Intent().putExtra("AutoConnect", true).putExtra("ScanTimeMs", 5000)
                .putExtra("UnityObjName", "HbObject")).startCommand(0, 3);
        assertTrue(scanning.await(10, TimeUnit.SECONDS));
        idle();
        // The first RSSI goes to the MAC in first (LAST unless changed), and any second RSSI goes
        // to OTHER.
        for (int i = 0; i < rssiOfLastAndOther.length; i++) {
            auto.withIntent(new Intent().putExtra("AddDevice", true).putExtra("DeviceName", FINCH)
                    .putExtra("DeviceMac", i == 0 ? first : OTHER).putExtra("DeviceRssi", rssiOfLastAndOther[i])).startCommand(0, 4);
        }
        windowOver.countDown();
        waitUntil(() -> broadcasts(AutoConnectService.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE).size() > sent);
        List<Intent> states = broadcasts(AutoConnectService.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE);
        Intent state = states.get(states.size() - 1);
        assertEquals("HbObject", state.getStringExtra("UnityObjName"));
        return state.getIntExtra("AutoConnectState", -1);
    }

    @Test
    public void autoConnectPicksTheLastConnectedController() throws Exception {
        app().getSharedPreferences("HbServiceData", Context.MODE_PRIVATE).edit()
                .putString("ConnectedMacAddress", LAST).commit();
        // With LAST stored, the state is 3 even though OTHER is stronger (-40 against -45), and
        // only LAST gets a GATT connection.
        assertEquals(3, autoConnect(-45, -40));
        idle();
        assertEquals(1, shadowOf(controller(FINCH, LAST)).getBluetoothGatts().size());
        assertTrue(shadowOf(controller(FINCH, OTHER)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void autoConnectStatesForNoneSingleSeveralAndFactoryDefaultControllers() throws Exception {
        // No controllers and one controller both give 0. Two at -45 and -40 give 2, two at -45 and
        // -70 give 1 and connect the first, and an NA:NA:NA:NA:NA:NA first MAC with two
        // controllers gives 4.
        assertEquals(0, autoConnect());
        assertEquals(0, autoConnect(-60));
        assertEquals(2, autoConnect(-45, -40));
        assertEquals(1, autoConnect(-45, -70));
        idle();
        assertEquals(1, shadowOf(controller(FINCH, LAST)).getBluetoothGatts().size());
        first = "NA:NA:NA:NA:NA:NA";
        assertEquals(4, autoConnect(-45, -40));
    }
}
