package tech.branolix.relyvpn_kit

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Native 诊断日志：每行经 UDP 发到本机 log bridge。
 *
 * 不提供 debug 级别，仅有 [e]、[w] 与 [i]。
 */
object NativeLog {
    /** 本机 log bridge 的 UDP 端口。 */
    private const val LOG_BRIDGE_PORT = 51674
    @Volatile
    private var startupDone = false
    /**
     * The window is measured on the monotonic clock from the first use of this object, not from
     * process start.
     */
    private val startupDeadlineMs = SystemClock.elapsedRealtime() + STARTUP_BUFFER_WINDOW_MS
    private val startupBufferedLines = ArrayDeque<String>()
    private val sendLock = Any()
    // SimpleDateFormat is not thread-safe, so each log call gets its own.
    private val dateFormat: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    private val logBridgeAddr = InetSocketAddress("127.0.0.1", LOG_BRIDGE_PORT)

    /** 每行单独一个 UDP 包；过长行截断。 */
    private const val MAX_LOG_DATAGRAM = 8000

    /**
     * One thread keeps datagrams in the order they were posted; as a daemon, it does not keep the
     * process alive.
     */
    private val sendExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "NativeLog-UDP").apply { isDaemon = true } }

    private const val STARTUP_BUFFER_MAX_LINES = 256
    private const val STARTUP_BUFFER_WINDOW_MS = 500L
    private val SELF_CLASS = "tech.branolix.relyvpn_kit.NativeLog"

    private fun callerLocation(): String =
        Throwable().stackTrace.firstOrNull {
            it.className != SELF_CLASS &&
                !it.className.startsWith("$SELF_CLASS\$")
        }?.let { "${it.fileName ?: it.className.substringAfterLast('.')}:${it.lineNumber}" } ?: "?"

    private fun postSend(line: String) {
        sendExecutor.execute { sendLine(line) }
    }

    /** 发送失败时静默丢弃该行。 */
    private fun sendLine(line: String) {
        try {
            sendRawToLogBridge(line)
        } catch (_: Exception) {}
    }

    private fun sendRawToLogBridge(line: String) {
        val b = line.toByteArray(Charsets.UTF_8)
        val pkt =
            if (b.size <= MAX_LOG_DATAGRAM) b
            else b.copyOf(MAX_LOG_DATAGRAM) // 单条超长则截断
        logSocket.send(DatagramPacket(pkt, pkt.size, logBridgeAddr))
    }

    private fun sendToLogBridge(line: String) {
        // The volatile flag gives a lock-free path after startup; it is read again inside the lock
        // because another thread may have finished startup in the meantime.
        if (!startupDone) {
            synchronized(sendLock) {
                if (!startupDone) {
                    if (SystemClock.elapsedRealtime() < startupDeadlineMs) {
                        // 启动 500ms 窗口内先缓存，超出上限时丢弃最旧的行。
                        if (startupBufferedLines.size >= STARTUP_BUFFER_MAX_LINES) {
                            // Once 256 lines are held, each new line evicts the oldest.
                            startupBufferedLines.removeFirst()
                        }
                        startupBufferedLines.addLast(line)
                        return
                    }
                    // Flushing under the lock before posting the current line keeps buffered lines
                    // ahead of it in the executor queue.
                    if (startupBufferedLines.isNotEmpty()) {
                        while (startupBufferedLines.isNotEmpty()) {
                            postSend(startupBufferedLines.removeFirst())
                        }
                    }
                    postSend(line)
                    startupDone = true
                    return
                }
                // Reached by threads that waited on the lock while another thread finished
                // startup.
                postSend(line)
            }
        } else {
            postSend(line)
        }
    }

    private val logSocket: DatagramSocket by lazy {
        // The socket is created lazily on the executor thread at the first send.
        DatagramSocket().apply { broadcast = false }
    }

    /** @Deprecated 规范禁止 debug 级别，请用 [i]。 */
    @Deprecated("规范禁止 debug 级别，请用 i()", ReplaceWith("i(tag, msg)"))
    fun d(tag: String, msg: String) = i(tag, msg)

    /** 错误诊断。 */
    fun e(tag: String, msg: String, t: Throwable? = null) {
        val loc = callerLocation()
        sendToLogBridge(
            "${dateFormat.format(Date())} [ERROR] [NATIVE] [$loc] [$tag] $msg${t?.let { ": ${it.message}" } ?: ""}",
        )
    }

    /** 信息诊断（非致命）。 */
    fun i(tag: String, msg: String) {
        val loc = callerLocation()
        val time = dateFormat.format(Date())
        sendToLogBridge("$time [INFO] [NATIVE] [$loc] [$tag] $msg")
    }

    /** 警告诊断（非致命）。 */
    fun w(tag: String, msg: String, t: Throwable? = null) {
        val loc = callerLocation()
        sendToLogBridge(
            "${dateFormat.format(Date())} [WARN] [NATIVE] [$loc] [$tag] $msg${t?.let { ": ${it.message}" } ?: ""}",
        )
    }
}
