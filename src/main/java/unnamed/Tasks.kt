package unnamed

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.Future

// The names these files use for types that kotlinx.coroutines and java.util.concurrent serve.
typealias TaskScope = CoroutineScope
typealias CancellableTask = Future<*>
typealias RequestControl = CompletableJob
typealias ResultHandle = Job
typealias CancelReasons = kotlinx.coroutines.CancellationException
