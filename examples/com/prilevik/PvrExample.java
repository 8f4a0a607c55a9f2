package com.prilevik;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * PvrManager in front of the VR system's stand-in: sets and reads a feature, adds a service and a
 * callback, and sends a message.
 * Run: mvn test -Dtest=PvrExample
 */
@RunWith(RobolectricTestRunner.class)
public class PvrExample {
    @Test
    public void useTheVrSystem() {
        ShadowLog.stream = System.out;
        PvrManager pvr = PvrManager.getInstance(RuntimeEnvironment.getApplication());
        System.out.println("setSystemFeatures(1, \"6dof\") = " + pvr.setSystemFeatures(1, "6dof"));
        System.out.println("getSystemFeatures(1) = " + pvr.getSystemFeatures(1));
        System.out.println("addSystemService(\"hbservice\") = " + pvr.addSystemService("hbservice", new Binder()));
        pvr.addPvrCallback("hbservice", new PvrCallback() {
        }, PvrManager.PVR_CALLBACK_TYPE_ALL);
        pvr.sendPvrMessage("hbservice", "recenter", android.os.Process.myPid());
    }
}
