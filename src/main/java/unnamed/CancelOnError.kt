package unnamed

import java.util.concurrent.Future

// Cancels the underlying task, without interrupting it, when the awaiting side is cancelled.
class CancelOnError(private val task: Future<*>) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // Cancels for any argument, null included; the throwable itself is never inspected.
        task.cancel(false)
    }
}
