package unnamed

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Waits for the given delay, then cancels the pending result, clears the pending timeout
 * and completes the request.
 */
internal class FocusMeteringTimeoutAction(
    private val delayMillis: Long,
    private val owner: FocusMeteringController,
    private val requestControl: CompletableJob,
    private val resultToCancel: Job?,
) {
    suspend operator fun CoroutineScope.invoke() {
        delay(delayMillis)

        Logger.log(Log.DEBUG, "CXCP")

        // With no pending result, cancellation is skipped, but the timeout is still cleared and
        // the request completed.
        resultToCancel?.cancel(CancellationException("Cancelled by cancelFocusAndMetering()"))

        synchronized(owner.state.lock) { owner.state.pendingTimeout = null }
        owner.state.reset()
        requestControl.complete()
    }
}
