package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits for the given delay, then cancels the pending result, clears the pending timeout
 * and completes the request.
 */
internal class FocusMeteringTimeoutAction(
    private val delayMillis: Long,
    private val owner: FocusMeteringController,
    private val requestControl: RequestControl,
    private val resultToCancel: ResultHandle?,
) {
    suspend operator fun CoroutineScope.invoke() {
        delay(delayMillis)

        Logger.log(3, "CXCP")

        // With no pending result, cancellation is skipped, but the timeout is still cleared and
        // the request completed.
        resultToCancel?.let {
            val reason = CancelReasons("Cancelled by cancelFocusAndMetering()")
            it.cancel(reason)
        }

        synchronized(owner.state.lock) { owner.state.pendingTimeout = null }
        owner.state.reset()
        requestControl.complete()
    }
}
