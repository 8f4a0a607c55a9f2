package com.quasavex.hummingbirdsvc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbird.IHBAIDLServiceCallback;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android for the tests: builds the services the app asks for, hands bindService the
 * binder, and plays a controller through Robolectric's Bluetooth shadows.
 */
public final class Harness {
    public static final String FINCH = "Finch Controller";
    public static final String PICO = "Pico Controller";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    public static void waitUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static BluetoothAdapter adapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Creates and starts the controller service, and serves its binder to every bind of it. */
    public static HummingBirdControllerService controllerService() {
        adapter();
        HummingBirdControllerService service = Robolectric.buildService(HummingBirdControllerService.class)
                .create().startCommand(0, 1).get();
        ComponentName name = new ComponentName(app(), HummingBirdControllerService.class);
        Intent byAction = new Intent(AutoConnectService.ACTION_HB_SERVICE).setPackage(AutoConnectService.HB_SERVICE_PACKAGE_NAME);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), HummingBirdControllerService.class), name, service.onBind(null));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(byAction, name, service.onBind(null));
        return service;
    }

    /** Starts AutoConnectService as OnBootReceiver does at boot; it binds the controller service. */
    public static ServiceController<AutoConnectService> autoConnectService() {
        return Robolectric.buildService(AutoConnectService.class, new Intent().putExtra("AutoStart", true))
                .create().startCommand(0, 1);
    }

    /** Hands the start intents the app sent to AutoConnectService to the running instance. */
    public static void deliverStarts(ServiceController<AutoConnectService> service) {
        for (Intent intent : startedServices(AutoConnectService.class)) {
            service.withIntent(intent).startCommand(0, 2);
        }
    }

    public static HummingBirdAIDLService binder(HummingBirdControllerService service) {
        return HummingBirdAIDLService.Stub.asInterface(service.onBind(null));
    }

    public static BluetoothDevice controller(String name, String mac) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** The controller advertises the service UUID the scan filters ask for. */
    public static void advertise(BluetoothDevice device, int rssi) {
        byte[] record = {2, 0x01, 0x06, 3, 0x03, (byte) 0xf0, (byte) 0xff};
        shadowOf(adapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0));
    }

    /** Asks the service to connect, and lets the controller accept; returns its GATT. */
    public static BluetoothGatt connect(HummingBirdAIDLService binder, BluetoothDevice device) throws Exception {
        binder.connectHummingBird(device.getAddress());
        idle();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    public static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The start intents the app sent to a service, oldest first, consuming them. */
    public static List<Intent> startedServices(Class<?> service) {
        List<Intent> found = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** A VR app's status callback that records each connection status it hears. */
    public static IHBAIDLServiceCallback statusRecorder(List<Integer> statuses) {
        return new IHBAIDLServiceCallback.Stub() {
            public void feedbackConnectStatus(int connectStatus) {
                statuses.add(connectStatus);
            }

            public void feedbackDeviceInfo(String romVersion, String appVersion, int batteryLevel) {
            }
        };
    }

    /** Whether the UnityPlayer stand-in received this message. */
    public static boolean unitySent(String object, String method, String message) {
        for (String[] m : UnityPlayer.sentMessages) {
            if (m[0].equals(object) && m[1].equals(method) && m[2].equals(message)) {
                return true;
            }
        }
        return false;
    }

    public static void grantAllPermissions() {
        shadowOf(app()).grantPermissions(PermissionActivity.permissions);
    }
}
