/*
 * Holds focus and metering state, a lock, a pending timeout job guarded by that lock and a
 * volatile active flag, and maps android.util.Log priorities onto java.util.logging levels.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.Job
import java.util.logging.Level

/**
 * Owns the focus and metering state that [FocusMeteringTimeoutAction] clears.
 */
internal class FocusMeteringController {
    val state = FocusMeteringState()
}

internal class FocusMeteringState {
    val lock = Any()

    // Guarded by lock.
    var pendingTimeout: Job? = null

    /** True while a focus and metering action is in effect. */
    @Volatile
    var meteringActive = false

    fun reset() {
        // Changes only the active flag; a pending timeout job is left as it is.
        meteringActive = false
    }
}

/** Logs with android.util.Log's priorities. */
object Logger {
    private val logger = java.util.logging.Logger.getLogger("unnamed")

    fun log(priority: Int, message: String) {
        // VERBOSE and DEBUG both map to FINE, ERROR and ASSERT to SEVERE, and any other value
        // above DEBUG that is not INFO or WARN also falls to SEVERE.
        val level = when {
            priority <= Log.DEBUG -> Level.FINE
            priority == Log.INFO -> Level.INFO
            priority == Log.WARN -> Level.WARNING
            else -> Level.SEVERE
        }
        logger.log(level, message)
    }
}
