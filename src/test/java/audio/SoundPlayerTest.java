/*
 * Checks under Robolectric that a new SoundPlayer loads exactly the sounds keyed SOUND_JOINED and
 * SOUND_LEFT, reading its private soundIds map by reflection. It also checks that a
 * local-broadcast receiver for play requests exists while the player lives and is gone after
 * release, even when setUp ran a second time first.
 */
package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadsTheJoinAndLeaveSoundsAndLeavesNoReceiverBehind() throws Exception {
        SoundPlayer player = new SoundPlayer(app);
        Field sounds = SoundPlayer.class.getDeclaredField("soundIds");
        sounds.setAccessible(true);
        assertEquals(new HashSet<>(Arrays.asList("SOUND_JOINED", "SOUND_LEFT")),
                ((Map<?, ?>) sounds.get(player)).keySet());
        Intent play = new Intent("COMMU_FINDER_PLAY_SOUND").putExtra("sound", "SOUND_JOINED");
        // LocalBroadcastManager.sendBroadcast returns true only if some registered receiver
        // matches the intent's action, so true here proves the player is listening for play
        // requests.
        assertTrue(LocalBroadcastManager.getInstance(app).sendBroadcast(play));

        // the matching lounge sets the player up a second time before it releases it
        player.setUp();
        player.release();
        // False means no receiver matches any more, so release also removed whatever the second
        // setUp registered.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(play));
    }
}
