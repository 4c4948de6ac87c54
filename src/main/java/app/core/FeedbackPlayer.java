/*
 * Plays one of two sound clips, each with its own vibration. The constructor loads both clips into
 * a single-stream SoundPool and picks the vibrator service for the API level, and playCorrect and
 * playWrong reuse them. SoundPool loads clips asynchronously, so a play call made before loading
 * finishes produces no sound.
 */
package app.core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import jp.co.akademia.missionjapanese.R;

public class FeedbackPlayer {
    private final int correctSoundId;
    /**
     * Wait 0 ms, vibrate 100 ms, pause 50 ms, then vibrate 400 ms.
     */
    private final long[] vibratePattern = {0, 100, 50, 400};
    private final int wrongSoundId;
    private final SoundPool soundPool;
    private final Vibrator vibrator;

    public FeedbackPlayer(Context context) {
        SoundPool.Builder builder = new SoundPool.Builder();
        // With one stream allowed, starting a new clip can stop the one still sounding.
        this.soundPool = builder.setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA).build())
                .build();
        this.correctSoundId = this.soundPool.load(context, R.raw.correct, 1);
        this.wrongSoundId = this.soundPool.load(context, R.raw.wrong, 1);
        this.vibrator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? ((VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
                : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void playCorrect() {
        this.soundPool.play(this.correctSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.vibrator.vibrate(VibrationEffect.createPredefined(0));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.vibrator.vibrate(VibrationEffect.createOneShot(2L, -1));
        }
    }

    public void playWrong() {
        this.soundPool.play(this.wrongSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the pattern once. Older releases use the pattern overload
            // of vibrate.
            this.vibrator.vibrate(VibrationEffect.createWaveform(this.vibratePattern, -1));
        } else {
            this.vibrator.vibrate(this.vibratePattern, -1);
        }
    }
}
