package com.quasavex.hummingbirdsvc;

import static com.quasavex.hummingbirdsvc.Harness.*;
import static org.junit.Assert.assertTrue;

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
    public void heldVolumeKeysRaiseAndLowerTheMusicVolume() throws Exception {
        HummingBirdControllerService service = controllerService();
        connect(binder(service), controller(FINCH, "AA:BB:CC:DD:EE:01"));
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        int start = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        HummingBirdControllerService.nativeLark2KeyEvent(0, 0, 0, 0, 0, 1, 0, 0);
        waitUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) > start);
        HummingBirdControllerService.nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 1, 0);
        waitUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) < start);
        HummingBirdControllerService.nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 0, 0);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < start);
    }
}
