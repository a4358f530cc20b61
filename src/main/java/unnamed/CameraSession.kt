/*
 * Checks a camera session's output sizes against the sizes the camera reports. SizeSelector
 * answers whether a size is supported, SessionBuilder keeps the outputs that fail in a
 * ConfigSession, and SessionConfigureTask turns an empty rejection list into success and tells its
 * callback, which BlockingRunner lets blocking code wait for.
 */
package unnamed

import android.util.Size
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

// What SessionConfigurator builds a session from. Camera hardware is a device: nothing here opens
// a camera, a session is checked against the sizes the camera reports.

class CameraMetadata(val cameraId: String)

class CameraPipe

class CameraQuirks(val supportedSizes: List<Size>)

class CameraIdentifier(val value: String)

class Clock

class RequestTracker

class ResultCollector

class SessionConfig(val outputSizes: List<Size>)

interface SessionConfigurable {
    fun configureSession(sessionConfig: SessionConfig): Boolean
}

class SizeSelector(private val supportedSizes: List<Size>) {
    /**
     * Size compares width and height, so 720x1280 does not match a supported 1280x720.
     */
    fun isSupported(size: Size): Boolean = size in supportedSizes
}

/** A built session and the outputs that the camera can't give. */
class ConfigSession(val sessionId: Int, val unsupportedOutputs: List<Size>)

/** Builds a session from its outputs; of what it is given, only the camera's sizes decide. */
class SessionBuilder(
    requestTracker: RequestTracker,
    resultCollector: ResultCollector,
    cameraId: CameraIdentifier,
    cameraQuirks: CameraQuirks,
    clock: Clock,
    private val sizeSelector: SizeSelector,
    cameraMetadata: CameraMetadata,
    sessionListener: Any?,
    sharedSession: Any?,
) {
    fun build(
        sessionId: Int,
        sessionConfig: SessionConfig,
        isPrimary: Boolean,
        cameraGraphBaseConfigsIndexKey: Any?,
        startIndexWhenEnabledKey: Any?,
        streamIdMap: Map<Size, Int>,
        cameraStreamConfigMap: Map<Size, Any>,
    ): ConfigSession {
        // Outputs [640x480, 1920x1080] against supported [640x480] give unsupportedOutputs
        // [1920x1080].
        return ConfigSession(sessionId, sessionConfig.outputSizes.filterNot { sizeSelector.isSupported(it) })
    }
}

/** Configures a built session; it succeeds when every output is one the camera supports. */
class SessionConfigureTask(
    configurable: SessionConfigurable,
    private val session: ConfigSession,
    private val onConfigured: ((Boolean) -> Unit)?,
) {
    suspend fun run(): Boolean {
        // A session with no outputs has nothing unsupported and so is configured.
        val configured = session.unsupportedOutputs.isEmpty()
        // The callback gets the same value before run returns.
        onConfigured?.invoke(configured)
        return configured
    }
}

object BlockingRunner {
    /**
     * runBlocking blocks the calling thread until run finishes in the given context.
     */
    fun run(context: CoroutineContext, task: SessionConfigureTask): Boolean = runBlocking(context) { task.run() }
}
