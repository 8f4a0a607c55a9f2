/*
 * Drives PermissionActivity and TranslucentActivity under Robolectric. The permission tests vary
 * three things: the "isshow" flag in the permissiondialog preferences, which permissions are
 * granted, and the SDK level. They then check whether a dialog shows, which permissions are
 * requested, which toast and controller-service intents are started, and whether the activity
 * finishes. The translucent test advances the main looper clock in steps to fix when the launcher
 * starts and when the activity closes.
 */
package com.quasavex.hummingbirdsvc;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12 and 13: PermissionActivity and TranslucentActivity. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    @Test
    public void firstLaunchExplainsRequestsAndRestartsTheServiceWithRescan() {
        // The first-launch test runs with an external presentation display named HDMI and with the
        // agent service registered under its action; the toast intents asserted below are
        // addressed to that agent component.
        int id = ShadowDisplayManager.addDisplay("", Display.TYPE_EXTERNAL);
        Display hdmi = ((DisplayManager) app().getSystemService(Context.DISPLAY_SERVICE)).getDisplay(id);
        shadowOf(hdmi).setName("HDMI");
        shadowOf(hdmi).setFlags(Display.FLAG_PRESENTATION);
        ComponentName agent = new ComponentName(PermissionActivity.agentPackageName, PermissionActivity.agentClassName);
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(agent);
        shadowOf(app().getPackageManager()).addIntentFilterForService(agent, new IntentFilter(PermissionActivity.agentAction));

        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Clicking confirm in the dialog makes one permission request with code 321 that covers
        // the whole permissions array.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmbtn).performClick();
        assertEquals(321, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PermissionActivity.permissions.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // getNextStartedService consumes intents in order: first the toast whose toast_flag holds
        // a quoted text key, then after the result a finish toast, then the controller service
        // restart.
        Intent toast = shadowOf(app()).getNextStartedService();
        assertEquals(agent, toast.getComponent());
        assertTrue(toast.getStringExtra("toast_flag").contains("\"text\""));

        // A new int array is all zeros, and zero equals PERMISSION_GRANTED, so every permission is
        // reported granted.
        int[] granted = new int[PermissionActivity.permissions.length];
        activity.onRequestPermissionsResult(321, PermissionActivity.permissions, granted);
        assertTrue(shadowOf(app()).getNextStartedService().getStringExtra("toast_flag").contains("finish"));
        Intent rescan = shadowOf(app()).getNextStartedService();
        assertEquals(HummingBirdControllerService.class.getName(), rescan.getComponent().getClassName());
        assertTrue(rescan.getBooleanExtra("rescan", false));
        assertTrue(activity.isFinishing());
        // After the first run, isshow is stored as false, so later launches skip the explanation
        // dialog.
        assertFalse(app().getSharedPreferences("permissiondialog", Context.MODE_PRIVATE).getBoolean("isshow", true));
    }

    @Test
    public void laterLaunchSkipsTheDialogAndClosesWhenNothingIsMissing() {
        // The dialog is marked as already shown and every permission is granted, so the activity
        // shows nothing, requests nothing and finishes.
        app().getSharedPreferences("permissiondialog", Context.MODE_PRIVATE).edit().putBoolean("isshow", false).commit();
        grantAllPermissions();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());
        assertTrue(PermissionActivity.checkAllPermissions(app()));
        // Denying one entry is enough to make checkAllPermissions false, while the other
        // permissions stay granted.
        shadowOf(app()).denyPermissions(PermissionActivity.permissions[4]);
        assertFalse(PermissionActivity.checkAllPermissions(app()));
        assertEquals(PackageManager.PERMISSION_GRANTED, app().checkSelfPermission(PermissionActivity.permissions[0]));
    }

    @Test
    public void backgroundLocationIsRequiredOnlyBeforeAndroid10() {
        // Only the first two permissions are granted. At SDK 35 no dialog appears and only
        // permissions[2] is requested; at SDK 28 the same grants bring up the dialog.
        shadowOf(app()).grantPermissions(PermissionActivity.permissions[0], PermissionActivity.permissions[1]);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(PermissionActivity.permissions[2]),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // SDK_INT is patched by reflection and set back to 35 in finally, so a failed assertion
        // cannot leave the patched level behind for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            Robolectric.buildActivity(PermissionActivity.class).setup();
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void translucentActivityStartsTheHybridLauncherThenCloses() {
        TranslucentActivity activity = Robolectric.buildActivity(TranslucentActivity.class).setup().get();
        // The launcher start falls between 400 and 600 ms of looper time: there is none at 400 and
        // one by 600. The activity is still open then and is finishing by 3100 ms in total.
        idleFor(400);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idleFor(200);
        assertEquals(HummingBirdControllerService.VR_LAUNCHER_CLASS_NAME,
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        idleFor(2500);
        assertTrue(activity.isFinishing());
    }
}
