/*
 * Feeds controller key states to the static nativeLark2KeyEvent and watches the music stream
 * volume of the service's AudioManager change while a key is held. The sixth argument set to 1
 * raises the volume, the seventh lowers it, and all zeros releases both. The second half checks
 * that a disconnect ends a held key's effect.
 */
package com.quasavex.hummingbirdsvc;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.media.AudioManager;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the controller's volume keys change the music volume. */
@RunWith(RobolectricTestRunner.class)
public class VolumeKeyTest {
    @Test
    public void heldVolumeKeysRaiseAndLowerTheMusicVolumeWhileConnected() throws Exception {
        HummingBirdControllerService service = controllerService();
        BluetoothGatt gatt = connect(binder(service), controller(FINCH, "AA:BB:CC:DD:EE:01"));
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Read back after setting, since the stream may clamp the requested 7 to its range.
        int start = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        HummingBirdControllerService.nativeLark2KeyEvent(0, 0, 0, 0, 0, 1, 0, 0);
        waitUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) > start);
        HummingBirdControllerService.nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 1, 0);
        waitUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) < start);
        HummingBirdControllerService.nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 0, 0);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < start);

        // a key held when the controller disconnects stops changing the volume
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        HummingBirdControllerService.nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 1, 0);
        waitUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) < 10);
        shadowOf(gatt).notifyDisconnection("AA:BB:CC:DD:EE:01");
        idle();
        // The 100 ms pause lets a step already under way land before the baseline is taken; the
        // following second must then bring no change.
        Thread.sleep(100);
        int left = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        Thread.sleep(1000);
        assertEquals(left, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
