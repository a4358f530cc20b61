package unnamed

import kotlinx.coroutines.delay

suspend fun TaskScope.DelayTask() {
        // Suspends for 3000 milliseconds, three seconds, then returns with no result.
        delay(3000L)
    }
