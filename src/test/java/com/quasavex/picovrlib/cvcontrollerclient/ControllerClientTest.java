/*
 * Binds the client library to an in-process CVControllerService through Robolectric's bind-service
 * mapping and follows how state set on that service flows back out: to registered Java callbacks,
 * to Unity messages for the configured game object and to the static getters of ControllerClient
 * and HbClientActivity. A second test shows which services UnityClient.bindService binds for
 * configs 1 and 3. events belongs to the test instance, so it starts empty for each test.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;
import com.quasavex.picovrlib.hummingbirdclient.UnityClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 17 and 18: UnityClient's choice and ControllerClient with the CV controller service app. */
@RunWith(RobolectricTestRunner.class)
public class ControllerClientTest {
    final List<String> events = new ArrayList<>();

    /** Records every callback as "name args". */
    @SuppressWarnings("unchecked")
    <T> T recorder(Class<T> type) {
        // Every call returns null, so the recorded interfaces must have only void or reference
        // returns; a primitive return would make the proxy throw NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            // Arguments go through List.of, so a call with 0 and 1 records as "name [0, 1]"; a
            // null argument would make List.of throw.
            events.add(m.getName() + (args == null ? "" : " " + List.of(args)));
            return null;
        });
    }

    CVControllerService station() {
        CVControllerService station = Robolectric.buildService(CVControllerService.class).create().get();
        // Maps the exact intent ControllerClient binds with, same action and package, to this
        // service's binder, so bindService connects to it in process.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ControllerClient.ACTION_CONTROLLER_SERVICE).setPackage(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME),
                new ComponentName(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME, ControllerClient.CONTROLLER_SERVICE_CLASS_NAME),
                station.onBind(null));
        return station;
    }

    @Test
    public void clientForwardsTheStationsControllerStates() {
        CVControllerService station = station();
        ControllerClient.setGameObjectCallback("CvObject");
        ControllerClient.registerBindCallback(recorder(BindControllerCallback.class));
        CvStateCb.registerCVStateCallback(recorder(CvStateCallback.class));
        assertEquals(-1, ControllerClient.getControllerConnectionState(0));

        UnityClient.bindService(app(), 2);
        idle();
        assertEquals(List.of("bindSuccess"), events);
        assertTrue(unitySent("CvObject", "setControllerServiceBindState", "1"));

        station.setControllerConnectionState(0, 1);
        // One station call reaches both recorders, the upper-case ControllerConnectStateChanged
        // first and then controllerConnectStateChanged, with the same arguments.
        assertEquals(List.of("bindSuccess", "ControllerConnectStateChanged [0, 1]", "controllerConnectStateChanged [0, 1]"), events);
        assertTrue(unitySent("CvObject", "setControllerStateChanged", "0,1"));
        assertTrue(unitySent("CvObject", "setControllerAbility", "0,0,1"));
        assertEquals(1, ControllerClient.getControllerConnectionState(0));
        assertEquals(2, HbClientActivity.getDeviceType());
        assertTrue(HbClientActivity.isEnbleTrigger());

        ControllerClient.setMainController(1);
        assertEquals(1, ControllerClient.getMainControllerIndex());
        assertTrue(events.contains("ControllerSerialNumChanged [1]"));
        assertTrue(unitySent("CvObject", "changeMainControllerCallback", "1"));

        UnityClient.unbindService(app(), 2);
        // Unbinding resets the cached state: connection -1, nine zero key values, seven zero
        // sensor values and the trigger off.
        assertEquals(-1, ControllerClient.getControllerConnectionState(0));
        assertArrayEquals(new int[9], ControllerClient.getControllerKeyEvent(0));
        assertArrayEquals(new float[7], ControllerClient.getControllerSensorState(0), 0);
        assertFalse(ControllerClient.isEnbleTrigger());
    }

    @Test
    public void unityClientBindsTheServiceItsConfigNames() {
        station();
        controllerService();
        UnityClient.bindService(app(), 3);
        idle();
        assertTrue(ControllerClient.msIsBinded);
        // Config 3 binds only the CV controller client; config 1 only the HummingBird client,
        // whose state goes from 0 when bound to -1 after unbinding.
        assertFalse(HbClientActivity.getHbConnectionState() >= 0);
        UnityClient.unbindService(app(), 3);

        UnityClient.bindService(app(), 1);
        idle();
        assertFalse(ControllerClient.msIsBinded);
        assertEquals(0, HbClientActivity.getHbConnectionState());
        UnityClient.unbindService(app(), 1);
        assertEquals(-1, HbClientActivity.getHbConnectionState());
    }
}
