/*
 * Runs the VPN as an Android VpnService. The companion caches the config in filesDir, asks for
 * consent through VpnService.prepare and sends START or STOP intents to the service, which runs
 * connect and disconnect in order on one worker thread. connect builds the TUN from the tunConfig
 * JSON, hands its fd and the config bytes to the native core and reports each step. Every state
 * change goes through report: it stores lastEvent at once, so currentState is current on any
 * thread, and posts the event to the LiveData on the main thread. instance is set while the
 * service exists, so callers can read speeds and protect sockets.
 */
package tech.branolix.relyvpn_kit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.util.concurrent.Executors

/**
 * VPN 服务：按 tunConfig 建立 TUN，把 fd 与 configData 交给原生核心，并经 LiveData 报告状态。
 */
class RelyVpnService : VpnService() {
    companion object {
        private const val TAG = "RelyVpnService"
        const val VPN_REQUEST_CODE = 24
        private const val ACTION_START = "tech.branolix.relyvpn_kit.action.START"
        private const val ACTION_STOP = "tech.branolix.relyvpn_kit.action.STOP"
        // 配置缓存在 filesDir，新进程（如磁贴启动）也能取回。
        private const val CONFIG_FILE = "relyvpn_config.bin"
        /**
         * A missing TUN config file is read as blank, so buildTun falls back to the defaults
         * below.
         */
        private const val TUN_CONFIG_FILE = "relyvpn_tun_config.json"
        private const val DEFAULT_ADDRESS = "172.19.0.1/30"
        private const val DEFAULT_ROUTE = "0.0.0.0/0"

        /** 原生库加载失败的原因；加载成功时为 null。 */
        val nativeLibLoadError: Throwable? = try {
            // Runs once, when the companion is first used; any Throwable is kept rather than
            // thrown, so the class still loads without the library, and connect and
            // setClusterEnabled check the kept value.
            System.loadLibrary("relyvpn")
            null
        } catch (e: Throwable) {
            e
        }

        /**
         * Written only on the main thread: by report's posted task and by queryState.
         */
        val vpnStateWithReasonLiveData = MutableLiveData<VpnStateEvent>()

        /**
         * Written by report from the worker or main thread and read anywhere through currentState;
         * a new process starts as Disconnected.
         */
        @Volatile
        private var lastEvent = VpnStateEvent(VpnState.Disconnected)

        /**
         * Reads lastEvent directly, so it changes when report is called, before the posted
         * LiveData update has run.
         */
        val currentState: VpnState get() = lastEvent.state

        @Volatile
        private var instance: RelyVpnService? = null

        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Null until onCreate has run and again after onDestroy.
         */
        fun getInstance(): RelyVpnService? = instance

        // 每个事件单独投递到主线程，连接中的进度不会被后续状态合并掉。
        private fun report(event: VpnStateEvent) {
            lastEvent = event
            NativeLog.i(TAG, "状态: ${event.state}, errorType=${event.errorType}, errorDetail=${event.errorDetail}")
            mainHandler.post { vpnStateWithReasonLiveData.value = event }
        }

        /**
         * Both files are overwritten before consent is asked, so the service, and later a tile
         * start, read this config even if the activity is gone.
         */
        fun prepareAndStartVpn(activity: Activity, configData: ByteArray, tunConfig: String) {
            File(activity.filesDir, CONFIG_FILE).writeBytes(configData)
            File(activity.filesDir, TUN_CONFIG_FILE).writeText(tunConfig)
            prepareAndStart(activity)
        }

        /** 用缓存的配置发起连接；没有缓存时返回 false。 */
        fun prepareAndStartFromCachedConfig(activity: Activity): Boolean {
            // Only the config bytes must exist; a missing TUN config falls back to defaults.
            if (!File(activity.filesDir, CONFIG_FILE).exists()) return false
            prepareAndStart(activity)
            return true
        }

        private fun prepareAndStart(activity: Activity) {
            // prepare returns an Intent when the user must still consent and null when the app
            // already may run a VPN.
            val consent = VpnService.prepare(activity)
            if (consent != null) {
                NativeLog.i(TAG, "请求 VPN 授权")
                // The user's answer comes back through onActivityResult with this request code.
                activity.startActivityForResult(consent, VPN_REQUEST_CODE)
            } else {
                startService(activity)
            }
        }

        /**
         * Results with other request codes are ignored, so a caller can forward every result here;
         * a refusal reports PermissionDenied and starts no service.
         */
        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int) {
            if (requestCode != VPN_REQUEST_CODE) return
            if (resultCode == Activity.RESULT_OK) {
                startService(activity)
            } else {
                report(VpnStateEvent(VpnState.Disconnected, VpnErrorType.PermissionDenied, "用户拒绝 VPN 授权"))
            }
        }

        private fun startService(context: Context) = sendCommand(context, ACTION_START)

        fun sendStopCommand(context: Context) = sendCommand(context, ACTION_STOP)

        private fun sendCommand(context: Context, action: String) {
            // onStartCommand tells the commands apart only by this action.
            context.startService(Intent(context, RelyVpnService::class.java).setAction(action))
        }

        /** 新附加的插件据此收到当前状态（不重发旧的错误与进度）。须在主线程调用。 */
        fun queryState(activity: Activity) {
            // Clears error and progress from the stored event, so a newly attached listener gets
            // the state and ports without replaying an old failure; setting value directly is why
            // this must run on the main thread.
            vpnStateWithReasonLiveData.value =
                lastEvent.copy(errorType = VpnErrorType.None, errorDetail = null, setupProgress = null)
        }
    }

    // 连接与断开在同一个工作线程上依次执行。
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "RelyVpnService") }
    /**
     * Only touched inside worker tasks: connect, disconnect and onDestroy's task.
     */
    private var tun: ParcelFileDescriptor? = null

    /**
     * Volatile because the speed getters read it from caller threads while the worker writes it.
     */
    @Volatile
    private var coreRunning = false

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Queued behind any connect still on the worker, so the stop always follows it; stopSelf
        // runs only after the core and TUN are closed.
        if (intent?.action == ACTION_STOP) {
            worker.execute {
                disconnect(VpnErrorType.None, null)
                stopSelf()
            }
        } else if (currentState == VpnState.Disconnected) {
            // 系统（如始终开启的 VPN）启动时不带 ACTION_START，同样按缓存配置连接。
            report(VpnStateEvent(VpnState.Connecting, setupProgress = mapOf("stage" to "tun", "percent" to 30)))
            // Connecting is reported before the worker starts, so a second start arriving while
            // connecting or connected sees a state other than Disconnected and is ignored.
            worker.execute { connect() }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it; a
        // restart needs a new start command.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Queued after pending tasks; shutdown still lets queued tasks run but accepts no new
        // ones.
        worker.execute { if (coreRunning || tun != null) disconnect(VpnErrorType.None, null) }
        worker.shutdown()
        // Cleared only if no newer service instance has replaced this one.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun connect() {
        // Each failure returns through disconnect with its error type; until the TUN is stored
        // there is nothing to close, so disconnect only reports Disconnected.
        val configData = File(filesDir, CONFIG_FILE).takeIf { it.exists() }?.readBytes()
            ?: return disconnect(VpnErrorType.ConfigMissing, "无缓存配置")
        // Checked before any TUN is built, so a missing library never leaves an open TUN behind.
        nativeLibLoadError?.let { return disconnect(VpnErrorType.NativeLibLoadFailed, it.toString()) }
        val tunConfig = File(filesDir, TUN_CONFIG_FILE).takeIf { it.exists() }?.readText() ?: ""
        val fd = try {
            buildTun(tunConfig).establish()
                ?: return disconnect(VpnErrorType.TunEstablishFailed, "establish() 返回 null（未授权或已被其他 VPN 取代）")
        } catch (e: Exception) {
            return disconnect(VpnErrorType.TunEstablishFailed, "${e.javaClass.simpleName}: ${e.message}")
        }
        // Stored before the core starts, so if nativeStart fails, disconnect still closes the TUN.
        tun = fd

        report(VpnStateEvent(VpnState.Connecting, setupProgress = mapOf("stage" to "core", "percent" to 60)))
        // elapsedRealtime is monotonic, so transportConnectMs covers only the nativeStart call and
        // never goes negative.
        val startedAt = SystemClock.elapsedRealtime()
        // A non-null result holds the HTTP proxy port at index 0 and the SOCKS port at index 1.
        val ports = nativeStart(fd.fd, configData)
            ?: return disconnect(VpnErrorType.CoreStartFailed, "原生核心启动失败")
        // Set only after a successful start, so disconnect calls nativeStop only for a core that
        // is running.
        coreRunning = true
        report(
            VpnStateEvent(
                VpnState.Connected,
                httpProxyPort = ports[0],
                socksProxyPort = ports[1],
                transportConnectMs = SystemClock.elapsedRealtime() - startedAt,
            ),
        )
    }

    private fun disconnect(errorType: VpnErrorType, errorDetail: String?) {
        // The core is stopped before the TUN fd it was given is closed.
        if (coreRunning) {
            nativeStop()
            coreRunning = false
        }
        try {
            // A failed close is only logged, so Disconnected is still reported.
            tun?.close()
        } catch (e: Exception) {
            NativeLog.w(TAG, "关闭 TUN 失败", e)
        }
        tun = null
        report(VpnStateEvent(VpnState.Disconnected, errorType, errorDetail))
    }

    /**
     * tunConfig 为 JSON：mtu、addresses、routes、dnsServers（地址写作 "ip/前缀"）；为空时用默认值。
     */
    private fun buildTun(tunConfig: String): Builder {
        // Blank text gives an empty object and so every default; malformed JSON throws, which
        // connect reports as TunEstablishFailed.
        val json = if (tunConfig.isBlank()) JSONObject() else JSONObject(tunConfig)
        // A present array is used as given, even when empty: {"routes":[]} adds no route at all,
        // while an absent key gives the default or nothing.
        fun list(key: String, default: String?): List<String> =
            json.optJSONArray(key)?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: listOfNotNull(default)

        // A literal IP address is parsed without a name lookup.
        fun address(cidr: String) = InetAddress.getByName(cidr.substringBefore('/'))
        fun prefix(cidr: String) = cidr.substringAfter('/').toInt()

        // The MTU is 1500 unless the key is present: {"mtu":1400} gives 1400.
        val builder = Builder().setMtu(json.optInt("mtu", 1500))
        for (cidr in list("addresses", DEFAULT_ADDRESS)) builder.addAddress(address(cidr), prefix(cidr))
        for (cidr in list("routes", DEFAULT_ROUTE)) builder.addRoute(address(cidr), prefix(cidr))
        // DNS entries are plain addresses without a prefix, and nothing is added unless the key is
        // present.
        for (dns in list("dnsServers", null)) {
            builder.addDnsServer(InetAddress.getByName(dns))
        }
        return builder
    }

    /**
     * Returns 0 without calling the core before a connect or after a disconnect.
     */
    fun getCurrentSpeed(): Long = if (coreRunning) nativeGetDownloadSpeed() else 0L

    fun getUploadSpeed(): Long = if (coreRunning) nativeGetUploadSpeed() else 0L

    fun setClusterEnabled(enabled: Boolean) {
        // Returns quietly when the library failed to load; otherwise the core is asked even when
        // not connected, and its answer is only logged.
        if (nativeLibLoadError != null) return
        val applied = nativeSetClusterEnabled(enabled)
        NativeLog.i(TAG, "集群模式: enabled=$enabled, core=$applied")
    }

    /**
     * VpnService.protect keeps the given socket's traffic outside the VPN.
     */
    fun protectSocket(fd: Int): Boolean = protect(fd)

    /**
     * The external functions are bound from the library loaded above; calling one without it
     * throws UnsatisfiedLinkError.
     */
    private external fun nativeStart(tunFd: Int, configData: ByteArray): IntArray?
    private external fun nativeStop()
    private external fun nativeGetDownloadSpeed(): Long
    private external fun nativeGetUploadSpeed(): Long
    private external fun nativeSetClusterEnabled(enabled: Boolean): Boolean
}
