// Stand-in for the QR reader library (github.nisrulz:qreader), which no served repository holds.
// It opens no camera and decodes nothing: a QR text handed to decode() goes to the listener of the
// reader that is running, as the library hands what the camera decoded.
package github.nisrulz.qreader;

import android.content.Context;
import android.view.SurfaceView;

public class QREader {
    private static QREader running;

    private final QRDataListener listener;

    private QREader(Builder builder) {
        this.listener = builder.listener;
    }

    /** Hands a QR text to the running reader, as if its camera had read it; false if none runs. */
    public static boolean decode(String text) {
        QREader reader = running;
        if (reader == null) {
            return false;
        }
        reader.listener.onDetected(text);
        return true;
    }

    public void start() {
        running = this;
    }

    public void initAndStart(SurfaceView surfaceView) {
        running = this;
    }

    public void releaseAndCleanup() {
        if (running == this) {
            running = null;
        }
    }

    public static class Builder {
        private final QRDataListener listener;

        public Builder(Context context, SurfaceView surfaceView, QRDataListener listener) {
            this.listener = listener;
        }

        public Builder facing(int facing) {
            return this;
        }

        public Builder enableAutofocus(boolean autofocus) {
            return this;
        }

        public Builder height(int height) {
            return this;
        }

        public Builder width(int width) {
            return this;
        }

        public QREader build() {
            return new QREader(this);
        }
    }
}
