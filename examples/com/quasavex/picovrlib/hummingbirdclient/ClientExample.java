/*
 * Drives the client library the way a VR app would call it from Unity, and prints what comes back.
 * It first calls controllerService(), then builds the CV controller service and has Robolectric
 * answer a bind of the action-and-package intent with that service's binder. A set-up Activity
 * serves as the app's Context. The receiver and both client bindings start before any getter runs,
 * and the getters run only after idle(). Teardown runs in reverse order, and then each message
 * UnityPlayer recorded is printed.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.quasavex.picovrlib.cvcontrollerlib.CVControllerService;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The client library in the place of a VR app, called as Unity calls it. Android's part (the
 * running controller service, and the CV controller service app's stand-in bound as Android
 * would) is played first; then the app's calls and what they return, and the messages the
 * UnityPlayer stand-in received, are printed.
 * Run: mvn test -Dtest=ClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class ClientExample {
    @Test
    public void vrAppCallsTheLibrary() {
        controllerService();
        // create() runs the service's onCreate, and get() keeps the service object itself so its
        // state can be changed directly further down.
        CVControllerService station = Robolectric.buildService(CVControllerService.class).create().get();
        // Robolectric hands station's binder only to a bindService whose intent matches this one,
        // so the action and package must be the ones ControllerClient binds with.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ControllerClient.ACTION_CONTROLLER_SERVICE).setPackage(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME),
                new ComponentName(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME, ControllerClient.CONTROLLER_SERVICE_CLASS_NAME),
                station.onBind(null));
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();

        HbClientReceiver.startReceiver(unity, "HbController");
        ControllerClient.setGameObjectCallback("CvController");
        UnityClient.bindService(unity, 0);
        UnityClient.bindService(unity, 2);
        idle();

        System.out.println("getHBServiceVersion = " + HbClientActivity.getHBServiceVersion());
        System.out.println("getHbConnectionState = " + HbClientActivity.getHbConnectionState());
        System.out.println("getHBSensorPose = " + Arrays.toString(HbClientActivity.getHBSensorPose()));
        System.out.println("getHBKeyEventUnityExt = " + Arrays.toString(HbClientActivity.getHBKeyEventUnityExt()));
        System.out.println("getControllerVersion = " + HbClientActivity.getControllerVersion());
        // The state is changed on the service object itself, not through the client, and is then
        // read back through ControllerClient.
        station.setControllerConnectionState(0, 1);
        ControllerClient.setMainController(0);
        System.out.println("ControllerClient.getControllerConnectionState(0) = " + ControllerClient.getControllerConnectionState(0));
        System.out.println("ControllerClient.getMainControllerIndex = " + ControllerClient.getMainControllerIndex());

        UnityClient.unbindService(unity, 2);
        UnityClient.unbindService(unity, 0);
        HbClientReceiver.stopReceiver(unity);
        System.out.println("after unbinding, getHbConnectionState = " + HbClientActivity.getHbConnectionState());
        System.out.println("UnityPlayer received:");
        for (String[] message : UnityPlayer.sentMessages) {
            System.out.println("  " + message[0] + "." + message[1] + "(\"" + message[2] + "\")");
        }
    }
}
