/*
 * Owns at most one recognition stream at a time. A caller sets the language, starts the stream
 * with the recorder's sample rate, pushes buffers through sendAudio and stops it. The observer
 * passes each result, completion or error on to every registered listener. The stream methods are
 * synchronized on the service, so audio cannot reach a recognizer that is being replaced or
 * closed.
 */
package com.talnenia.android.japaneseexercise.support.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.CopyOnWriteArrayList;

import speech.StreamingRecognizer;

/**
 * Streams recorded audio to the speech-recognition service and tells its listeners what was
 * recognised. Bound by the chat screen; listener calls come off the main thread.
 */
public class SpeechService extends Service {

    public interface SpeechListener {
        void onSpeechRecognized(String text, boolean isFinal);

        void onSpeechFinished();

        void onSpeechError(Throwable t);
    }

    private final class SpeechBinder extends Binder {
        SpeechService getService() {
            return SpeechService.this;
        }
    }

    private final SpeechBinder binder = new SpeechBinder();
    /**
     * Copy-on-write so listeners can be added or removed while the observer, on another thread,
     * iterates over them.
     */
    private final CopyOnWriteArrayList<SpeechListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Read only when a stream opens, so a change applies from the next startStreaming.
     */
    private String languageCode = "ja-JP";
    private StreamingRecognizer recognizer;

    private final StreamingRecognizer.Observer observer = new StreamingRecognizer.Observer() {
        @Override
        public void onResult(String transcript, boolean isFinal) {
            for (SpeechListener listener : listeners) {
                listener.onSpeechRecognized(transcript, isFinal);
            }
        }

        @Override
        public void onCompleted() {
            for (SpeechListener listener : listeners) {
                listener.onSpeechFinished();
            }
        }

        @Override
        public void onError(Throwable t) {
            for (SpeechListener listener : listeners) {
                listener.onSpeechError(t);
            }
        }
    };

    /**
     * Works only with the binder this service's onBind returned, in the same process; any other
     * binder fails the cast.
     */
    public static SpeechService fromBinder(IBinder binder) {
        return ((SpeechBinder) binder).getService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopStreaming();
        super.onDestroy();
    }

    public void addListener(SpeechListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SpeechListener listener) {
        listeners.remove(listener);
    }

    /** The language to recognise, as a BCP-47 code such as "ja-JP". */
    public void setLanguageCode2(String languageCode) {
        this.languageCode = languageCode;
    }

    /** Opens a recognition stream for 16-bit mono audio at this sample rate. */
    public synchronized void startStreaming(int sampleRate) {
        // Closes any open stream first, so a restart never leaves two running.
        stopStreaming();
        try {
            recognizer = StreamingRecognizer.open(languageCode, sampleRate, observer);
        } catch (RuntimeException e) {
            // A failure to open reaches the listeners as an error and leaves recognizer null, so
            // sendAudio drops audio until a later start succeeds.
            observer.onError(e);
        }
    }

    public synchronized void sendAudio(byte[] data, int size) {
        if (recognizer != null) {
            recognizer.send(data, size);
        }
    }

    public synchronized void stopStreaming() {
        if (recognizer != null) {
            StreamingRecognizer closing = recognizer;
            // The field is cleared before close, so the service counts as stopped even if close
            // throws.
            recognizer = null;
            closing.close();
        }
    }
}
