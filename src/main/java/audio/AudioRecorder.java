package audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Records 16-bit mono audio from the microphone through AudioRecord and hands each buffer read to
 * the listener on its own thread. The caller must hold the RECORD_AUDIO permission.
 */
public class AudioRecorder {

    public interface RecorderListener {
        void onAudioRecorded(byte[] data, int size);

        void onRecordingStarted();

        void onRecordingStopped();
    }

    private static final int[] SAMPLE_RATES = {16000, 11025, 22050, 44100};
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private final RecorderListener listener;
    private final Object lock = new Object();
    private AudioRecord audioRecord;
    private Thread thread;
    private byte[] buffer;
    private volatile boolean discard;

    public AudioRecorder(RecorderListener listener) {
        this.listener = listener;
    }

    /** Starts recording; the listener hears onRecordingStarted before the first audio. */
    public void start() {
        stop();
        audioRecord = createAudioRecord();
        if (audioRecord == null) {
            throw new RuntimeException("Cannot instantiate AudioRecord");
        }
        audioRecord.startRecording();
        listener.onRecordingStarted();
        thread = new Thread(this::readLoop, "AudioRecorder");
        thread.start();
    }

    /** Stops recording and frees the microphone; the listener hears onRecordingStopped. */
    public void stop() {
        synchronized (lock) {
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
            if (audioRecord != null) {
                listener.onRecordingStopped();
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
            buffer = null;
        }
    }

    public int getSampleRate() {
        return audioRecord != null ? audioRecord.getSampleRate() : 0;
    }

    /** Drops the audio read but not yet handed on, so that what follows starts afresh. */
    public void resetBuffer() {
        discard = true;
    }

    @SuppressLint("MissingPermission")
    private AudioRecord createAudioRecord() {
        for (int rate : SAMPLE_RATES) {
            int size = AudioRecord.getMinBufferSize(rate, CHANNEL, ENCODING);
            if (size <= 0) {
                continue;
            }
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, CHANNEL, ENCODING, size);
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                buffer = new byte[size];
                return record;
            }
            record.release();
        }
        return null;
    }

    private void readLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            AudioRecord record;
            byte[] data;
            synchronized (lock) {
                record = audioRecord;
                data = buffer;
            }
            if (record == null || data == null) {
                return;
            }
            // Blocks until a buffer's worth of audio has come in; stop() is not held up by it.
            int size = record.read(data, 0, data.length);
            synchronized (lock) {
                if (audioRecord != record) {
                    return;
                }
                if (discard) {
                    discard = false;
                    Arrays.fill(data, (byte) 0);
                    continue;
                }
                if (size > 0) {
                    listener.onAudioRecorded(data, size);
                }
            }
        }
    }
}
