/*
 * Tests the HummingBird client library the way a Unity VR app drives it, against a simulated
 * controller service and Bluetooth controller. Setup registers a state callback and an OTA
 * callback that append "kind value" strings to events, then starts the receiver for the Unity
 * object "HbObject". Each test binds through UnityClient or HbClientActivity, connects a
 * controller by faking a GATT connection, and checks the getters, the Unity messages and the
 * events. Teardown stops the receiver, unbinds and sets platformTypeMode back to -1, because these
 * are static and would otherwise carry into the next test.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.quasavex.hummingbirdsvc.AutoConnectService;
import com.quasavex.hummingbirdsvc.TranslucentActivity;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 15 to 17: HbClientActivity, HbClientReceiver and UnityClient as a VR app calls them. */
@RunWith(RobolectricTestRunner.class)
public class HbClientTest {
    /**
     * Given to controller() as the fake device's address, and expected back from
     * getConnectedDeviceMac and in device-info events.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * The receiver test compares this whole list, so both the order of the entries and their count
     * matter.
     */
    final List<String> events = new ArrayList<>();
    Activity unity;
    /**
     * Set by bind() or directly; binder(service) reads the controller state on the service side.
     */
    HummingBirdControllerService service;

    @Before
    public void vrApp() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        // sentMessages is a static list in the stub and outlives each test, so clearing it here
        // means the checks on sent messages see only this test's messages.
        UnityPlayer.sentMessages.clear();
        HbStatusCb.registerHbStateCallback(new HbStateCallback() {
            public void ConnectState(int status) {
                events.add("connect " + status);
            }

            public void AutoConnectState(int status) {
                events.add("auto " + status);
            }

            public void DeviceInfo(String mac, int rssi) {
                events.add("device " + mac + " " + rssi);
            }

            public void ServiceState(int status) {
                events.add("service " + status);
            }
        });
        BleOTAInterface.setCallBack(new BleOTACallBack() {
            public void progressCallBack(int progress) {
                events.add("progress " + progress);
            }

            public void erroCallBack(int erroCode) {
                events.add("error " + erroCode);
            }
        });
        // Started before any test step, so broadcasts sent later in a test reach the callbacks
        // above and "HbObject".
        HbClientReceiver.startReceiver(unity, "HbObject");
    }

    @After
    public void closeVrApp() {
        HbClientReceiver.stopReceiver(unity);
        HbClientActivity.unbindHbService(app());
        HbClientActivity.platformTypeMode = -1;
    }

    /**
     * The controller service is created before bindService, and idle() runs before the caller
     * asserts on the bind.
     */
    void bind() {
        service = controllerService();
        UnityClient.bindService(unity, 0);
        idle();
    }

    /**
     * Uses the first GATT the library opened on the device; if connectHbController opened none,
     * get(0) throws and the test fails. The GATT is returned so a test can fake a disconnection
     * later.
     */
    BluetoothGatt connectController(String name) {
        BluetoothDevice device = controller(name, MAC);
        HbClientActivity.connectHbController(MAC);
        idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(MAC);
        idle();
        return gatt;
    }

    @Test
    public void bindAutoConnectReadAndLoseTheController() {
        List<String> bound = new ArrayList<>();
        HbClientActivity.registerBindCallback(new BindCallback() {
            public void bindSuccess() {
                bound.add("bound");
            }

            public void unbindSuccess() {
                bound.add("unbound");
            }
        });
        // Makes the activity manager list the auto-connect service as running, the state this test
        // binds in.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(HbClientActivity.HB_SERVICE_PACKAGE_NAME, HbClientActivity.AUTO_CONNECT_SERVICE_CLASS_NAME);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        HbClientActivity.setPlatformType(HbClientActivity.HB_NOTRUN_NOTPHONE);

        bind();
        assertEquals(List.of("bound"), bound);
        assertTrue(unitySent("HbObject", "setHbServiceBindState", "1"));
        // Other started services can be queued ahead of the auto-connect one, so the loop skips to
        // the first with an "AutoConnect" extra; if none is queued, getNextStartedService gives
        // null and the test fails on hasExtra.
        Intent autoConnect = shadowOf(app()).getNextStartedService();
        while (!autoConnect.hasExtra("AutoConnect")) {
            autoConnect = shadowOf(app()).getNextStartedService();
        }
        assertEquals(AutoConnectService.class.getName(), autoConnect.getAction());
        assertEquals(5000, autoConnect.getIntExtra("ScanTimeMs", 0));
        assertEquals("HbObject", autoConnect.getStringExtra("UnityObjName"));

        // A FINCH controller is expected to report connection state 1, device type 3 and the
        // identity quaternion {0,0,0,1} as its pose.
        BluetoothGatt gatt = connectController(FINCH);
        assertEquals(1, HbClientActivity.getHbConnectionState());
        assertEquals(3, HbClientActivity.getDeviceType());
        assertEquals(MAC, HbClientActivity.getConnectedDeviceMac());
        assertArrayEquals(new float[]{0, 0, 0, 1}, HbClientActivity.getHBSensorPose(), 0);
        assertEquals("2.2.2.0", HbClientActivity.getHBServiceVersion());

        // A disconnect must reach both the state callback and Unity, where it arrives as "0".
        shadowOf(gatt).notifyDisconnection(MAC);
        idle();
        assertTrue(events.contains("connect " + HbStatusCb.STATE_DISCONNECTED));
        assertTrue(unitySent("HbObject", "setHbControllerConnectState", "0"));

        // After unbinding, the state falls back to -1, the same value an unbound client gives.
        UnityClient.unbindService(unity, 0);
        assertEquals(-1, HbClientActivity.getHbConnectionState());
    }

    @Test
    public void aVrAppInAnotherPackageAutoConnectsOnBind() {
        // The ContextWrapper reports a different package name, so this checks that the
        // auto-connect service is still started when the caller's package differs. If no intent
        // has the extra, started ends null and the action check fails.
        Context vrGame = new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return "com.example.vrgame";
            }
        };
        service = controllerService();
        HbClientActivity.setPlatformType(HbClientActivity.HB_NOTRUN_NOTPHONE);
        HbClientActivity.bindHbService(vrGame);
        idle();
        Intent started;
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (started != null && !started.hasExtra("AutoConnect"));
        assertEquals(AutoConnectService.class.getName(), started.getAction());
    }

    @Test
    public void unboundWrappersReturnTheirDefaults() {
        // With nothing bound, each getter gives its fallback: for example -1 for the state, "N/A"
        // for the MAC, eight zeros for keys, null for sensor state and false for startUpgrade.
        assertEquals(-1, HbClientActivity.getHbConnectionState());
        assertEquals("N/A", HbClientActivity.getConnectedDeviceMac());
        assertArrayEquals(new float[]{0, 0, 0, 1}, HbClientActivity.getHBSensorPose(), 0);
        assertArrayEquals(new int[8], HbClientActivity.getHBKeyEvent());
        assertEquals("0.0,0.0", HbClientActivity.getControllerVersion());
        assertEquals("no", HbClientActivity.getFileImageType());
        assertNull(HbClientActivity.getHBSensorState());
        assertFalse(HbClientActivity.startUpgrade());
        assertEquals(0, HbClientActivity.getDeviceType());
        assertEquals(-1, HbClientActivity.getHbHandednessInSP());

        // When the service is not found, the check returns false, reports HB_NOTRUN_NOTPHONE
        // through ServiceState and sends "0" to Unity; after setPlatformType the same check also
        // starts TranslucentActivity.
        assertFalse(HbClientActivity.isHbServiceExisted(unity));
        assertTrue(events.contains("service " + HbClientActivity.HB_NOTRUN_NOTPHONE));
        assertTrue(unitySent("HbObject", "callbackControllerServiceState", "0"));
        HbClientActivity.setPlatformType(HbClientActivity.HB_NOTRUN_NOTPHONE);
        assertFalse(HbClientActivity.isHbServiceExisted(unity));
        assertEquals(TranslucentActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectionStateAndDeviceTypeMapping() throws Exception {
        bind();
        assertEquals(0, HbClientActivity.getHbConnectionState());
        BluetoothDevice device = controller(PICO, MAC);
        HbClientActivity.connectHbController(MAC);
        idle();
        // The service is already STATE_CONNECTING while the client still returns 0, so connecting
        // is reported the same as disconnected until the GATT connects.
        assertEquals(HummingBirdControllerService.STATE_CONNECTING, binder(service).getConnectionState());
        assertEquals(0, HbClientActivity.getHbConnectionState());
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(MAC);
        idle();
        assertEquals(1, HbClientActivity.getHbConnectionState());
        // A PICO controller maps to device type 1, where FINCH gives 3.
        assertEquals(1, HbClientActivity.getDeviceType());
    }

    /**
     * Feeds one native key event (touch x, y, home, then five zeros) and reads back the 37-int
     * Unity frame. State carries over between calls, so each call is one frame in a sequence.
     */
    int[] frame(int x, int y, int home) {
        HummingBirdControllerService.nativeLark2KeyEvent(x, y, home, 0, 0, 0, 0, 0);
        return HbClientActivity.getHBKeyEventUnityExt();
    }

    /**
     * Touch at (100,100), move by (dx,dy), then release at (0,0); index 36 of the release frame
     * holds the swipe result. For example, (40,15) gives 1 and (20,60) gives 4.
     */
    int swipe(int dx, int dy) {
        frame(100, 100, 0);
        frame(100 + dx, 100 + dy, 0);
        return frame(0, 0, 0)[36];
    }

    /**
     * Home key fields are indices 8 to 11 of the frame.
     */
    static int[] home(int[] frame) {
        return new int[]{frame[8], frame[9], frame[10], frame[11]};
    }

    @Test
    public void unityKeyFrameReportsDownUpLongPressAndSwipe() throws Exception {
        bind();
        connectController(FINCH);
        assertEquals(37, frame(0, 0, 0).length);
        // Expected sequence: the first pressed frame gives {1,1,0,0}, a held frame {1,0,0,0} and
        // the release {0,0,1,0}.
        assertArrayEquals(new int[]{1, 1, 0, 0}, home(frame(0, 0, 1)));
        assertArrayEquals(new int[]{1, 0, 0, 0}, home(frame(0, 0, 1)));
        assertArrayEquals(new int[]{0, 0, 1, 0}, home(frame(0, 0, 0)));

        frame(0, 0, 1);
        // After a hold of 550 ms, a held frame also sets index 11, and the release that follows
        // reports all zeros.
        Thread.sleep(550);
        assertArrayEquals(new int[]{1, 0, 0, 1}, home(frame(0, 0, 1)));
        assertArrayEquals(new int[]{0, 0, 0, 0}, home(frame(0, 0, 0)));

        assertEquals(1, swipe(40, 15));
        assertEquals(2, swipe(-40, -15));
        assertEquals(4, swipe(20, 60));
        assertEquals(3, swipe(-20, -60));
        assertEquals(3, swipe(15, -60));
        assertEquals(4, swipe(-15, 60));
        // A move of (3,40) is not a swipe, while (40,15) is.
        assertEquals(0, swipe(3, 40));
        frame(100, 100, 0);
        // The same move as swipe(40,15), made 300 ms after the touch, gives 0, so the time between
        // frames decides whether a move counts.
        Thread.sleep(300);
        frame(140, 115, 0);
        assertEquals(0, frame(0, 0, 0)[36]);
    }

    @Test
    public void homeKeyStartsTheLauncher() {
        bind();
        HbClientActivity.startLauncher();
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // EXTRA_FROM_HOME_KEY must be true on the home-category intent.
        assertTrue(home.getBooleanExtra(HbClientActivity.EXTRA_FROM_HOME_KEY, false));
    }

    @Test
    public void receiverForwardsServiceBroadcastsToUnityAndCallbacks() {
        // Expected mapping: the success broadcast is reported as progress 100, the timeout as
        // STATE_CONNECTE_TIMEOUT, and the auto-connect state is reported only for the intent that
        // names "mPrivateUnityObjectName" (auto 3).
        send(new Intent(HbClientReceiver.ACION_BLE_OTA_UPGRADE_PROGRES).putExtra("progress", 40));
        send(new Intent(HbClientReceiver.ACION_BLE_OTA_SUCCESS));
        send(new Intent(HbClientReceiver.ACION_BLE_OTA_FAILED).putExtra("erroCode", 12));
        send(new Intent(HbClientReceiver.ACION_BLE_DEVICE_INFO).putExtra("DeviceMac", MAC).putExtra("DeviceRssi", -50));
        send(new Intent(HbClientReceiver.ACTION_BLE_TIMEOUT));
        send(new Intent(HbClientReceiver.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE).putExtra("UnityObjName", "mPrivateUnityObjectName").putExtra("AutoConnectState", 3));
        send(new Intent(HbClientReceiver.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE).putExtra("UnityObjName", "HbObject").putExtra("AutoConnectState", 2));
        assertEquals(List.of("progress 40", "progress 100", "error 12", "device " + MAC + " -50",
                "connect " + HbStatusCb.STATE_CONNECTE_TIMEOUT, "auto 3"), events);
        // On the Unity side, success and failure carry an empty message, the device info arrives
        // as "MAC:rssi", the timeout as "2" and the auto-connect state that named "HbObject" as
        // "2".
        assertTrue(unitySent("HbObject", "setupdateProgress", "40"));
        assertTrue(unitySent("HbObject", "setupdateSuccess", ""));
        assertTrue(unitySent("HbObject", "setupdateFailed", ""));
        assertTrue(unitySent("HbObject", "setHbControllerMac", MAC + ":-50"));
        assertTrue(unitySent("HbObject", "setHbControllerConnectState", "2"));
        assertTrue(unitySent("HbObject", "setHbAutoConnectState", "2"));

        // Once the receiver is stopped, a later broadcast must not reach the callbacks.
        HbClientReceiver.stopReceiver(unity);
        send(new Intent(HbClientReceiver.ACION_BLE_OTA_FAILED).putExtra("erroCode", 1));
        assertFalse(events.contains("error 1"));
    }

    /**
     * Broadcasts through the app context and then idles, so the receiver has handled the intent
     * before the caller asserts.
     */
    void send(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }
}
