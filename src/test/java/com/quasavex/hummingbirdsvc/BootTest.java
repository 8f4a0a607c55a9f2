package com.quasavex.hummingbirdsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootStartsControllerServiceWhichAnnouncesItself() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HummingBirdControllerService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(HummingBirdControllerService.class, started).create();
        boolean created = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            created |= HummingBirdControllerService.ACTION_HUMMINGBIRD_CREATED.equals(i.getAction())
                    && i.getIntExtra("ServiceState", 0) == 1;
        }
        assertTrue(created);
    }
}
