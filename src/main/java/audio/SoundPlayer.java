/*
 * Plays two short sound effects loaded from the app's assets. It plays them when a local broadcast
 * asks for one, or when a caller uses one of the two play methods. The constructor calls setUp,
 * which registers a LocalBroadcastManager receiver, builds a SoundPool and loads the join and
 * leave clips into a name-to-sample-id map. The receiver passes the intent's "sound" extra to
 * playSound, which plays only if the pool and map exist and the ringer is in normal mode. release
 * unregisters the receiver and releases the pool, and setUp calls it first when run again.
 */
package audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SoundPlayer {

    /**
     * Used as the tag for every log call in this class; getTag exposes it to the package.
     */
    private static final String TAG = "a";

    private BroadcastReceiver receiver;
    private SoundPool soundPool;
    /**
     * Keys are "SOUND_JOINED" and "SOUND_LEFT", values are the sample ids SoundPool.load returned;
     * filled in setUp and read by playSound.
     */
    private Map<String, Integer> soundIds;

    private Context context;

    public SoundPlayer(Context context) {

        this.context = context;
        this.setUp();
    }

    static String getTag() {
        return TAG;
    }

    private Context getContext() {
        return this.context;
    }

    /**
     * True for every ringer mode except RINGER_MODE_NORMAL, so vibrate mode also suppresses
     * playback.
     */
    private boolean isSilent() {

        int ringerMode = ((AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();

        return ringerMode != AudioManager.RINGER_MODE_NORMAL;
    }

    private void playSound(String sound) {

        if (this.soundPool == null) {
            return;
        }

        if (this.soundIds == null) {
            return;
        }

        if (this.isSilent()) {
            return;
        }

        // An intent without a "sound" extra gives null here, which matches no key and ends in the
        // warning below, as does any unknown name.
        final Integer sampleId = this.soundIds.get(sound);

        if (sampleId == null) {

            Log.w(TAG, "Pooled sound is not found: " + sound);

            return;
        }

        // Left and right volume 1.0, priority 0, loop 0 so the clip plays once, and rate 1 for
        // normal speed.
        this.soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1f);
    }

    public void setUp() {

        // Set up again, the player drops its first receiver rather than leave it registered.
        if (this.receiver != null) {
            this.release();
        }

        // The anonymous receiver calls playSound on this player, so the player stays reachable
        // while the receiver is registered.
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                final String sound = intent.getStringExtra("sound");

                playSound(sound);
            }
        };

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.getContext());

        // Only local broadcasts with exactly this action reach the receiver; senders must use the
        // same string and put the clip key in the "sound" extra.
        manager.registerReceiver(
            this.receiver,
            new IntentFilter("COMMU_FINDER_PLAY_SOUND")
        );

        final AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

        this.soundPool = new SoundPool.Builder()
            .setAudioAttributes(attrs)
            .build();

        // The listener only logs the result; playSound does not wait for or check load completion.
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

                Log.d(TAG, "sampledId: " + sampleId);
                Log.d(TAG, "status: " + status);
            }
        });

        // A fresh map, so ids from a pool released by an earlier setUp are not kept.
        this.soundIds = new HashMap<>();

        AssetManager assets = this.getContext().getAssets();

        // One catch covers both clips: if opening the first asset throws, the second is never
        // loaded, the map stays empty or partial, and setUp still returns with the receiver
        // registered.
        try {

            String path;
            AssetFileDescriptor fd;

            path = "audios/commu_finder/se_join.mp3";

            fd = assets.openFd(path);

            // load returns the sample id right away while decoding goes on in the background;
            // priority 1 is passed as the load priority.
            this.soundIds.put(
                "SOUND_JOINED",
                this.soundPool.load(fd, 1)
            );
            fd.close();

            path = "audios/commu_finder/se_leave.mp3";

            fd = assets.openFd(path);

            this.soundIds.put(
                "SOUND_LEFT",
                this.soundPool.load(fd, 1)
            );
            fd.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays directly, without going through the broadcast receiver.
     */
    public void playJoined() {

        this.playSound("SOUND_JOINED");
    }

    public void playLeft() {

        this.playSound("SOUND_LEFT");
    }

    /**
     * Passes the same receiver instance that setUp passed to manager.registerReceiver.
     */
    public void release() {

        LocalBroadcastManager manager;
        manager = LocalBroadcastManager.getInstance(this.getContext());
        manager.unregisterReceiver(this.receiver);

        // Guards against a null pool; the receiver is unregistered whether or not a pool exists.
        if (this.soundPool != null) {
            this.soundPool.release();
        }
    }
}
