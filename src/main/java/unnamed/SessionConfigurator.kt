/*
 * Builds a primary session from the given configuration, with a new request tracker and result
 * collector for each call. It then runs a configuration task for that session through
 * BlockingRunner and returns that run's Boolean result.
 */
package unnamed

import kotlin.coroutines.EmptyCoroutineContext

class SessionConfigurator(
    val cameraMetadata: CameraMetadata,
    val cameraPipe: CameraPipe,
    val cameraQuirks: CameraQuirks
) : SessionConfigurable {
    override fun configureSession(sessionConfig: SessionConfig): Boolean {
        val requestTracker = RequestTracker()
        val resultCollector = ResultCollector()

        // Session id 0 and empty stream maps mean the build starts with no existing stream
        // mappings, and the index keys and last two builder arguments are left null.
        val configSession = SessionBuilder(
            requestTracker,
            resultCollector,
            CameraIdentifier(cameraMetadata.cameraId),
            cameraQuirks,
            Clock(),
            SizeSelector(cameraQuirks.supportedSizes),
            cameraMetadata,
            null,
            null,
        ).build(
            sessionId = 0,
            sessionConfig = sessionConfig,
            isPrimary = true,
            cameraGraphBaseConfigsIndexKey = null,
            startIndexWhenEnabledKey = null,
            streamIdMap = emptyMap(),
            cameraStreamConfigMap = emptyMap()
        )

        return BlockingRunner.run(EmptyCoroutineContext, task = SessionConfigureTask(this, configSession, null))
    }
}
