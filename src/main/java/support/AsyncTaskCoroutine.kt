package support

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.future.future

/**
 * Adaptation of the Android asyncTask for use with Kotlin Coroutines
 *
 * Use it just like the good old asyncTask, except :
 * - instead of declaring the inheritance with something like this
 * <pre><code>
 * class HttpsServerAsyncTask(private val port: Int, private val keyStore: KeyStore, private val keystorePassword: String) : AsyncTask<Void, Void?, Void?>() {
 * </code></pre>
 * declare it like this
 * <pre><code>
 * class HttpsServerAsyncTask(private val port: Int, private val keyStore: KeyStore, private val keystorePassword: String) : AsyncTaskCoroutine&lt;Void, Void?&gt;() {
 * </code></pre>
 * <p>
 * - to call the asyncTask, call execute(param) as usual
 * <p>
 * - to cancel the asyncTask, call cancelAsync() / cancelDeferredAsync()
 *
 * @param I type of input parameters
 * @param O type of end result
 */
abstract class AsyncTaskCoroutine<I, O> {

    /**
     * This method is invoked on the UI thread before the task is executed.
     * This method is intended to do A PRIORI work.
     */
    protected open fun onPreExecute() {}

    /**
     * Override this method to perform a computation on a background thread
     */
    protected abstract fun doInBackground(vararg p: I): O

    /**
     * This method is invoked on the UI thread after the background computation finishes.
     */
    protected open fun onPostExecute(result: O?) {}

    /**
     * This method is invoked on the UI thread after the background computation finishes
     * only if the task was cancelled
     */
    protected open fun onCancelled(result: O?) {}

    /**
     * Result of the job
     */
    private var result: O? = null

    /**
     * Job being run
     */
    private lateinit var job: Job

    /**
     * Cancel has been requested
     */
    private var cancelRequested: Boolean = false

    /**
     * Current task status
     */
    var status: TaskStatus = TaskStatus.PENDING

    /**
     * Returns true if cancel has been requested
     */
    protected fun isCancelRequested() = cancelRequested

    /**
     * Cancels or kills the current job by cancelling it
     *
     * @param skipJoin If true, the task can lead to leaking threads, but at least no deadlocks
     */
    suspend fun cancel(skipJoin: Boolean) {
        // Calling this before execute() only records the request, because job is still uninitialized. The flag is set
        // before cancelling so the Main block in execute() sees it and skips its own
        // onPostExecute().
        cancelRequested = true
        if (!::job.isInitialized) return
        val wasCompleted = job.isCompleted
        // A coroutine can be cancelled using cancel(), or cancelAndJoin() which also awaits for the cancellation to be complete
        job.cancel()
        // Cancellation is cooperative and doInBackground() is not a suspend function, so join
        // waits until it returns or the job reaches its next withContext.
        if (!skipJoin) {
            job.join()
        }
        // With skipJoin the job may still be running here, yet the task is already marked as
        // unable to execute again.
        status = TaskStatus.FINISHED //TODO: really ? maybe don't touch this, and set right after the cancellation, right after block { } ?
        // The callbacks are posted to Main rather than run here, so cancel() returns before they
        // run. result is null if doInBackground() never returned.
        if (!wasCompleted) GlobalScope.launch(Dispatchers.Main) {
            onCancelled(result)
            onPostExecute(result) // TODO: is this necessary here ? maybe onCancelled() should be enough
        }
    }

    /**
     * Request the thread to stop, and returns when the coroutine is cancelled
     *
     * @param skipJoin See [cancel]
     * @return A CompletableFuture that can be used to wait for the end of the coroutine
     */
    fun cancelAsync(skipJoin: Boolean): CompletableFuture<Unit> = GlobalScope.future {
        // Runs cancel() in GlobalScope and completes once cancel() returns, which includes the
        // join unless skipJoin is set.
        cancel(skipJoin)
    }

    /**
     * Request the thread to stop, and returns when the coroutine is cancelled.
     *
     * @param skipJoin See [cancel]
     * @return A deferred that can be used to wait for the end of the coroutine
     */
    fun cancelDeferredAsync(skipJoin: Boolean): Deferred<Unit> =
        GlobalScope.async {
            cancel(skipJoin)
        }

    /**
     * Starts the coroutine, from any thread
     *
     * @param input Parameters passed to doInBackground()
     */
    fun execute(vararg input: I) {
        if (status != TaskStatus.PENDING) {
            when (status) {
                TaskStatus.RUNNING -> throw IllegalStateException("Cannot execute task: the task is already running.")
                TaskStatus.FINISHED -> throw IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)")
                // Not reachable: PENDING is excluded above
                TaskStatus.PENDING -> throw IllegalAccessException()
            }
        }
        // Set before launching, so a second execute() call right away already throws.
        status = TaskStatus.RUNNING

        job = GlobalScope.launch(Dispatchers.Default) {

            // doInBackground() does not start until onPreExecute() has returned on Main.
            withContext(Dispatchers.Main) { // Lets onPreExecute() run in a Main, UI thread
                onPreExecute()
            } // So, onPostExecute() should also normally be run in the Main, UI thread

            result = doInBackground(*input)
            // FINISHED is set before onPostExecute() runs.
            status = TaskStatus.FINISHED

            withContext(Dispatchers.Main) { // Lets onPostExecute() run in a Main, UI thread
                // cancel() posts onPostExecute() itself, so this check keeps it from running
                // twice.
                if (!isCancelRequested()) { //TODO: when reaching here, is it still necessary to test if the request to cancel has been done ? (do we test the same way anywhere else ?)
                    onPostExecute(result)
                }
            }
        }
    }
}
