package com.quasavex.hummingbirdsvc;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.quasavex.picovrlib.hummingbird.GattInfo;
import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the service app on its host. Robolectric boots it from its manifest (MyApplication first);
 * this class then plays Android and no more: it delivers BOOT_COMPLETED, creates and starts each
 * service the app asks to start, hands each bindService the binder of the service it names, stands
 * for the user who granted the permissions, and plays two controllers through Bluetooth, of which
 * the Finch Controller accepts a GATT connection. A VR app then asks the service to scan and
 * connects the strongest controller reported. The app's own log is printed as it runs.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    BluetoothDevice accepting;

    @Test
    public void start() throws Exception {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        grantAllPermissions();
        accepting = controller(FINCH, "C0:FF:EE:00:00:01");
        advertise(accepting, -48);
        advertise(controller("Pico Controller2", "C0:FF:EE:00:00:02"), -58);

        System.out.println("== Android delivers BOOT_COMPLETED");
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runAndroid();

        System.out.println("== a VR app binds the controller service and asks it to scan");
        HummingBirdAIDLService service = HummingBirdAIDLService.Stub.asInterface(
                running.get(HummingBirdControllerService.class.getName()).get().onBind(null));
        service.scanBleDevice(true);
        runAndroid();
        Intent strongest = null;
        for (Intent info : broadcasts(HummingBirdControllerService.ACTION_BLE_DEVICE_INFO)) {
            if (strongest == null || info.getIntExtra("DeviceRssi", -100) > strongest.getIntExtra("DeviceRssi", -100)) {
                strongest = info;
            }
        }
        System.out.println("== the VR app connects " + strongest.getStringExtra("DeviceName") + " " + strongest.getStringExtra("DeviceMac"));
        service.connectHummingBird(strongest.getStringExtra("DeviceMac"));
        runAndroid();
        System.out.println("== connection state " + service.getConnectionState() + ", device type " + service.getDeviceType()
                + ", stored MAC " + app().getSharedPreferences("HbServiceData", Context.MODE_PRIVATE).getString("ConnectedMacAddress", "none"));
    }

    /** Android's part for about two seconds: broadcasts, service starts and binds, the controller's answers. */
    void runAndroid() {
        for (int round = 0; round < 20; round++) {
            try {
                idleFor(100);
            } catch (IllegalArgumentException hidden) {
                System.out.println("== the GATT setup after service discovery stops at a hidden UUID: " + hidden.getMessage());
            }
            Intent start;
            while ((start = shadowOf(app()).getNextStartedService()) != null) {
                startService(start);
            }
            for (BluetoothGatt gatt : shadowOf(accepting).getBluetoothGatts()) {
                if (!shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed()) {
                    shadowOf(gatt).addDiscoverableService(new BluetoothGattService(GattInfo.UUID_OTA_SERVICE, 0));
                    shadowOf(gatt).notifyConnection(accepting.getAddress());
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = running.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                System.out.println("== no service " + name);
                return;
            }
            running.put(name, service);
            if (service.get() instanceof HummingBirdControllerService) {
                ComponentName component = new ComponentName(app(), name);
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(app(), HummingBirdControllerService.class), component, service.get().onBind(intent));
            }
        }
        service.withIntent(intent).startCommand(0, 1);
    }
}
