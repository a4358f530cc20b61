/*
 * Helpers that join the plugin to StandInEngine and a Robolectric activity, run the main looper
 * while worker threads post to it, play the OS by delivering the last service intent, and read
 * NativeLog's lines from a local UDP socket. Tests make a Joined, wait on replies with await or on
 * events with idleUntil, call deliverServiceIntent after each start or stop command, and end with
 * stopService so the next test starts Disconnected.
 */
package tech.branolix.relyvpn_kit

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.StandInEngine
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration

const val CHANNEL = "tech.branolix.relyvpn_kit/method"

/** The plugin joined to the stand-in engine and to an activity, as Flutter's engine joins it. */
class Joined(intent: Intent? = null) {
    /**
     * The given intent becomes the activity's intent, so a test can start it as the tile does.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
    val engine = StandInEngine(activity)
    val plugin = RelyVpnKitPlugin()

    /**
     * Attaches to the engine before the activity; detach undoes them in the reverse order.
     */
    init {
        engine.attach(plugin)
        engine.attachActivity(plugin, activity)
    }

    fun call(method: String, arguments: Any? = null): StandInEngine.Reply = engine.call(CHANNEL, method, arguments)

    /** The arguments of each call to Dart of [method], in order. */
    fun dart(method: String): List<Any?> = engine.dartCalls.filter { it.method == method }.map { it.arguments }

    fun detach() {
        engine.detachActivity(plugin)
        engine.detach(plugin)
    }
}

/** Runs the main looper until [done] holds; worker threads post to it. */
fun idleUntil(done: () -> Boolean) {
    // At most 500 rounds of idling and a 10 ms sleep, about five seconds, before the
    // AssertionError; idling runs tasks that workers posted, such as RelyVpnService's state
    // updates.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/**
 * Returns the same reply once it is done, so .value can follow.
 */
fun StandInEngine.Reply.await(): StandInEngine.Reply = also { idleUntil { done } }

/** Plays the OS: the service intent that the app sent last reaches the running service, or a new one. */
fun deliverServiceIntent(): RelyVpnService {
    // nextStartedService takes the intent off the queue, so each sent intent is delivered once;
    // with none sent this fails.
    val intent = checkNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService) { "no service intent" }
    // Reuses the running service so a stop reaches the one that connected; otherwise a new one is
    // created, which sets the instance in onCreate.
    val service = RelyVpnService.getInstance() ?: Robolectric.buildService(RelyVpnService::class.java).create().get()
    service.onStartCommand(intent, 0, 1)
    return service
}

/** Stops and destroys a running service, so the next test starts Disconnected. */
fun stopService() {
    // With no running service there is nothing to stop.
    val service = RelyVpnService.getInstance() ?: return
    RelyVpnService.sendStopCommand(service)
    deliverServiceIntent()
    idleUntil { RelyVpnService.currentState == VpnState.Disconnected }
    // onDestroy clears the instance, so the next deliverServiceIntent creates a fresh service.
    service.onDestroy()
}

/** Plays the log bridge, the program that NativeLog sends its lines to. */
class LogBridge : AutoCloseable {
    /**
     * Bound to a fixed loopback port, so only one LogBridge can be open at once; a second bind
     * fails.
     */
    private val socket = DatagramSocket(InetSocketAddress("127.0.0.1", 51674))

    /**
     * Each datagram is one log line; receive throws SocketTimeoutException when no line arrives
     * within timeoutMs.
     */
    fun next(timeoutMs: Int = 5000): String {
        socket.soTimeout = timeoutMs
        val packet = DatagramPacket(ByteArray(65536), 65536)
        socket.receive(packet)
        return String(packet.data, 0, packet.length, Charsets.UTF_8)
    }

    /**
     * Skips lines until one matches; each wait throws after five seconds without a line, so it
     * cannot loop forever on silence.
     */
    fun await(match: (String) -> Boolean): String {
        while (true) next().let { if (match(it)) return it }
    }

    /** Lets the startup window pass, so that each line is sent as it is logged. */
    fun endStartupWindow() = apply {
        NativeLog.i("LogBridge", "open")
        // The line logged after this clock jump is the one that sends held lines, as NativeLogTest
        // shows, so both lines here reach the bridge and callers skip them.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        NativeLog.i("LogBridge", "window ended")
    }

    /**
     * Frees the port for the next bridge.
     */
    override fun close() = socket.close()
}
