package unnamed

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
        meteringActive = false
    }
}

/** Logs with android.util.Log's priorities (3 debug, 4 info, 5 warn, 6 error). */
object Logger {
    private val logger = java.util.logging.Logger.getLogger("unnamed")

    fun log(priority: Int, message: String) {
        val level = when {
            priority <= 3 -> Level.FINE
            priority == 4 -> Level.INFO
            priority == 5 -> Level.WARNING
            else -> Level.SEVERE
        }
        logger.log(level, message)
    }
}
