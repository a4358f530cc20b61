/*
 * Checks how NativeLog reaches a LogBridge: lines logged inside the startup window are held and
 * sent in order once a line is logged after it; each line carries a millisecond timestamp, its
 * level, NATIVE, the caller's file and line and the tag; a throwable adds its message after a
 * colon; and a 9000-character line arrives cut to 8000 bytes.
 */
package tech.branolix.relyvpn_kit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.net.SocketTimeoutException
import java.time.Duration

// Runs in a JVM of its own (see pom.xml): NativeLog's startup window opens once per process.
@RunWith(RobolectricTestRunner::class)
class NativeLogTest {
    @Test
    fun linesReachTheBridgeInOrderAfterTheStartupWindowEachLevelInItsFormatLongLinesCut() {
        LogBridge().use { bridge ->
            NativeLog.i("T", "first")
            NativeLog.w("T", "second", IllegalStateException("why"))
            // Inside the startup window nothing is sent yet.
            assertTrue(runCatching { bridge.next(300) }.exceptionOrNull() is SocketTimeoutException)
            // Moves Robolectric's SystemClock 600 ms forward, past the window, so the next line
            // sends all held lines.
            ShadowSystemClock.advanceBy(Duration.ofMillis(600))
            NativeLog.e("T", "third", RuntimeException("boom"))
            @Suppress("DEPRECATION")
            NativeLog.d("T", "fourth")
            NativeLog.i("T", "x".repeat(9000))

            // Matches a year-month-day hours:minutes:seconds.milliseconds timestamp.
            val time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"
            // The location is this test file and the line that called NativeLog, not NativeLog's
            // own.
            val at = "\\[NativeLogTest\\.kt:\\d+]"
            assertTrue(Regex("$time \\[INFO] \\[NATIVE] $at \\[T] first").matches(bridge.next()))
            assertTrue(Regex("$time \\[WARN] \\[NATIVE] $at \\[T] second: why").matches(bridge.next()))
            assertTrue(Regex("$time \\[ERROR] \\[NATIVE] $at \\[T] third: boom").matches(bridge.next()))
            assertTrue(Regex("$time \\[INFO] \\[NATIVE] $at \\[T] fourth").matches(bridge.next()))
            val long = bridge.next()
            // 'x' is one UTF-8 byte, so the cut line is its prefix of exactly 8000 bytes and still
            // ends in x.
            assertEquals(8000, long.toByteArray().size)
            assertTrue(long.endsWith("xxx"))
        }
    }
}
