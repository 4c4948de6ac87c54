package support

/**
 * The stages of an [AsyncTaskCoroutine]: it runs once, from PENDING through RUNNING to FINISHED.
 */
enum class TaskStatus {
    PENDING, RUNNING, FINISHED
}
