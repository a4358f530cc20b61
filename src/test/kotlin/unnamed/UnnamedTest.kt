/*
 * Checks six helpers one at a time by their visible effects: what a flow wrapper forwards, what a
 * collector records, how a future is cancelled, how long a delay lasts, what a focus-metering
 * timeout leaves behind, and which output sizes a session accepts. Coroutine cases run under
 * runTest, whose virtual clock moves by exactly the delays taken, so testScheduler.currentTime
 * measures them without real waiting.
 */
package unnamed

import android.util.Size
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

@OptIn(ExperimentalCoroutinesApi::class)
class UnnamedTest {
    @Test
    fun onceFlowForwardsOnlyTheFirstItem() = runTest {
        val upstream = MutableSharedFlow<Int>()
        val seen = mutableListOf<Any?>()
        val collecting = launch { OnceFlow(upstream).collect { seen.add(it) } }
        // Lets the collector subscribe first, because a MutableSharedFlow without replay drops
        // values emitted while nobody collects.
        runCurrent()
        upstream.emit(1)
        upstream.emit(2)
        runCurrent()
        // The shared flow never completes, so a collector still subscribed to it would keep
        // runTest waiting.
        collecting.cancel()
        assertEquals(listOf<Any?>(1), seen)
    }

    @Test
    fun exceptionRecordingCollectorPassesValuesAndRecordsDownstreamFailures() = runTest {
        // Starts with element null, and the same box serves both cases below.
        val failure = Ref.ObjectRef<Throwable?>()
        val seen = mutableListOf<Any?>()
        flowOf(1, 2).collect(ExceptionRecordingCollector({ seen.add(it) }, failure))
        assertEquals(listOf<Any?>(1, 2), seen)
        assertNull(failure.element)

        val boom = IllegalStateException("downstream")
        val thrown = runCatching { flowOf(1).collect(ExceptionRecordingCollector({ throw boom }, failure)) }.exceptionOrNull()
        assertSame(boom, thrown)
        assertSame(boom, failure.element)
    }

    @Test
    fun cancelOnErrorCancelsWithoutInterrupting() {
        // Runs once with an error and once with null, and the task must end up cancelled in both.
        for (error in listOf(RuntimeException("x"), null)) {
            val release = CountDownLatch(1)
            var interrupted = false
            val task = FutureTask {
                // await throws InterruptedException only if the thread is interrupted, so a failed
                // runCatching would mean the cancel interrupted it; a timeout just returns false.
                interrupted = !runCatching { release.await(5, TimeUnit.SECONDS) }.isSuccess
            }
            val thread = Thread(task).apply { start() }
            CancelOnError(task)(error)
            assertTrue(task.isCancelled)
            // Cancelling a FutureTask does not stop a body that is already running, so the test
            // releases it and joins the thread before reading interrupted.
            release.countDown()
            thread.join(5000)
            assertFalse(interrupted)
        }
    }

    @Test
    fun delayTaskWaitsThreeSeconds() = runTest {
        DelayTask()
        assertEquals(3000L, testScheduler.currentTime)
    }

    @Test
    fun focusMeteringTimeoutCancelsThePendingResultAndResetsTheState() = runTest {
        for (pending in listOf(Job(), null)) {
            val owner = FocusMeteringController().apply {
                state.meteringActive = true
                state.pendingTimeout = Job()
            }
            var reason: Throwable? = null
            pending?.invokeOnCompletion { reason = it }
            val request = Job()
            val start = testScheduler.currentTime
            with(FocusMeteringTimeoutAction(500, owner, request, pending)) { invoke() }

            // Virtual time moved by exactly the 500 passed in.
            assertEquals(start + 500, testScheduler.currentTime)
            if (pending != null) assertEquals("Cancelled by cancelFocusAndMetering()", reason?.message)
            assertNull(owner.state.pendingTimeout)
            assertFalse(owner.state.meteringActive)
            assertTrue(request.isCompleted)
        }
    }

    @Test
    fun configureSessionChecksOutputsAgainstTheCamera() {
        // These are the sizes listed in CameraQuirks. The first config uses only these, in another
        // order, and passes; 4000x3000 is not among them, so the second fails.
        val configurator = SessionConfigurator(CameraMetadata("0"), CameraPipe(), CameraQuirks(listOf(Size(1920, 1080), Size(640, 480))))
        assertTrue(configurator.configureSession(SessionConfig(listOf(Size(640, 480), Size(1920, 1080)))))
        assertFalse(configurator.configureSession(SessionConfig(listOf(Size(640, 480), Size(4000, 3000)))))
    }
}
