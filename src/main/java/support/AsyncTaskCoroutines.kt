package support

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Adaptation of the Android AsyncTask for use with Kotlin Coroutines
 *
 * It is based on the code of AsyncTaskCoroutine, with the addition of onProgressUpdate() and
 * publishProgress()
 *
 * @param I parameter type
 * @param P progress parameter type
 * @param O result type
 */
abstract class AsyncTaskCoroutines<I, P, O> : AsyncTaskCoroutine<I, O>() {

    /**
     * Override this method to update the UI during the computation, when a progress update is made
     * (see also publishProgress())
     */
    protected open fun onProgressUpdate(vararg values: P) {}

    /**
     * Allows the background task to publish progress data to the UI. After calling it, the UI will
     * call the method onProgressUpdate() with the same progress data, unless cancel has been requested.
     *
     * WARNING: this methods launches a new coroutine anytime it is called, so if possible,
     * only call it in a controlled fashion (better not to call it in a while loop)
     */
    fun publishProgress(vararg values: P) {
        // Returns at once. Each update runs later in its own coroutine on Main.
        GlobalScope.launch(Dispatchers.Main) {
            // The flag is read when the update runs, not when it was published, so pending updates
            // are dropped after a cancel.
            if (!isCancelRequested()) {
                onProgressUpdate(*values)
            }
        }
    }
}
