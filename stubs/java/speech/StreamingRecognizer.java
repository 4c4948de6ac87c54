// Stand-in for the cloud speech-recognition service that the app's SpeechService streams the
// microphone's audio to (a streaming recognizer: audio in, partial and final transcripts out),
// which can't be had here. It does not listen to the audio: what the recording says is handed to
// it beforehand through say(...), and once enough audio has streamed in (0.1 s) it answers each
// said utterance with a partial transcript and then the final one, on the thread that sends the
// audio, as the real service's callbacks come off the main thread.
package speech;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class StreamingRecognizer {
    public interface Observer {
        void onResult(String transcript, boolean isFinal);

        void onCompleted();

        void onError(Throwable t);
    }

    private static final ConcurrentLinkedQueue<String> UTTERANCES = new ConcurrentLinkedQueue<>();

    private final Observer observer;
    private final int bytesPerTenthSecond;
    private long received;

    private StreamingRecognizer(int sampleRate, Observer observer) {
        this.observer = observer;
        this.bytesPerTenthSecond = sampleRate * 2 / 10; // 16-bit mono
    }

    /** What the next recording says, one utterance after another. */
    public static void say(String... utterances) {
        for (String u : utterances) {
            UTTERANCES.add(u);
        }
    }

    /** Opens a recognition stream of 16-bit mono audio at this rate. */
    public static StreamingRecognizer open(String languageCode, int sampleRate, Observer observer) {
        if (languageCode == null || languageCode.isEmpty()) {
            throw new IllegalArgumentException("no language");
        }
        return new StreamingRecognizer(sampleRate, observer);
    }

    public synchronized void send(byte[] audio, int size) {
        received += Math.max(size, 0);
        if (received < bytesPerTenthSecond) {
            return;
        }
        String utterance = UTTERANCES.poll();
        if (utterance != null) {
            received = 0;
            observer.onResult(utterance.substring(0, (utterance.length() + 1) / 2), false);
            observer.onResult(utterance, true);
        }
    }

    public synchronized void close() {
        observer.onCompleted();
    }
}
