/*
 * Suspends the calling coroutine for three seconds without blocking its thread.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.DelayTask() {
        // Cancelling the coroutine ends this wait early with a CancellationException.
        delay(3000L)
    }
