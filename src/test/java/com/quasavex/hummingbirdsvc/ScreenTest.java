/*
 * Connects a FINCH controller through the AIDL binder, then sends screen-off and screen-on
 * broadcasts and reads the binder's connection and scan states after each.
 */
package com.quasavex.hummingbirdsvc;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the screen going off disconnects the controller, and waking up rescans. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void screenOffDisconnectsAndScreenOnRescans() throws Exception {
        grantAllPermissions();
        HummingBirdAIDLService binder = binder(controllerService());
        connect(binder, controller(FINCH, "AA:BB:CC:DD:EE:01"));
        autoConnectService();
        assertEquals(HummingBirdControllerService.STATE_CONNECTED, binder.getConnectionState());

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen off must both drop the connection and leave the scan stopped; screen on then has
        // to move the scan state to scanning by itself.
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, binder.getConnectionState());
        assertEquals(HummingBirdControllerService.STATE_SCAN_STOPED, binder.getScanState());

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(HummingBirdControllerService.STATE_SCANING, binder.getScanState());
    }
}
