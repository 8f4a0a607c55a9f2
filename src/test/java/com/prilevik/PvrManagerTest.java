/*
 * Checks that PvrManager is one shared instance, that a system feature string can be read back
 * after it is set, and that a service name registers only once. It then sends a message to a
 * registered HMD callback and again after removing it, and reads Robolectric's captured log for
 * the PvrManagerInternal tag to see how each message was handled.
 */
package com.prilevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 19: PvrManager in front of the VR system. */
@RunWith(RobolectricTestRunner.class)
public class PvrManagerTest {
    @Test
    public void featuresServicesCallbacksAndMessagesReachTheVrSystem() {
        PvrManager pvr = PvrManager.getInstance(RuntimeEnvironment.getApplication());
        // The second call passes null and must return the same object, so the instance made by the
        // first call is reused once it exists.
        assertTrue(pvr == PvrManager.getInstance(null));
        assertEquals("", pvr.getSystemFeatures(1));
        assertTrue(pvr.setSystemFeatures(1, "6dof"));
        assertEquals("6dof", pvr.getSystemFeatures(1));

        assertTrue(pvr.addSystemService("hbservice", new Binder()));
        // A second registration under the same name is refused and returns false.
        assertFalse(pvr.addSystemService("hbservice", new Binder()));

        pvr.addPvrCallback("hbservice", new PvrCallback() {
        }, PvrManager.PVR_CALLBACK_TYPE_HMD);
        pvr.sendPvrMessage("hbservice", "recenter", 7);
        pvr.removePvrCallback("hbservice");
        pvr.sendPvrMessage("hbservice", "recenter", 7);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PvrManagerInternal");
        // Exactly two entries are logged: the first message reached the callback, and the second,
        // sent after removal, was logged as having no callback.
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).msg.contains("recenter") && !logs.get(0).msg.contains("no callback"));
        assertTrue(logs.get(1).msg.contains("no callback"));
    }
}
