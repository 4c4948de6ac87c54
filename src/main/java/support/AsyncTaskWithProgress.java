package support;

import android.os.Handler;
import android.os.Looper;

/**
 * An AsyncTaskCoroutine that can also report progress: publishProgress, called from
 * doInBackground, hands the values to onProgressUpdate on the main thread.
 */
public abstract class AsyncTaskWithProgress<I, P, O> extends AsyncTaskCoroutine<I, O> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SafeVarargs
    protected final void publishProgress(P... values) {
        mainHandler.post(() -> onProgressUpdate(values));
    }

    @SuppressWarnings("unchecked")
    protected void onProgressUpdate(P... values) {
    }
}
