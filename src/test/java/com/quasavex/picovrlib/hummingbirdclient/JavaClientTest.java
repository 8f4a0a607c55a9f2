package com.quasavex.picovrlib.hummingbirdclient;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15 as a Java VR app calls it: no Unity object, so no activity is handed to the receiver. */
@RunWith(RobolectricTestRunner.class)
public class JavaClientTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    @Test
    public void onBootReceiverRegisteredThroughTheGivenContextStoresTheConnectedController() {
        HbClientReceiver.startReceiverForJava(app());
        HbClientReceiver.startOnBootReceiver(app());
        app().sendBroadcast(new Intent(HbClientReceiver.ACTION_BLEPICO_CONNECTED).putExtra("connected_device_mac", MAC));
        idle();
        assertEquals(MAC, app().getSharedPreferences("HbServiceData", Context.MODE_PRIVATE).getString("ConnectedMacAddress", null));
    }
}
