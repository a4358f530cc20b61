package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow

/**
 * A [Flow] wrapper that only forwards the first item from the upstream flow.
 */
class OnceFlow(val upstream: SharedFlow<*>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        var hasReceivedEvent = false

        upstream.collect(object : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                // Later values are dropped, not cancelling upstream; a SharedFlow never completes,
                // so collect suspends until cancelled.
                if (!hasReceivedEvent) {
                    hasReceivedEvent = true
                    collector.emit(value)
                }
            }
        })
    }
}
