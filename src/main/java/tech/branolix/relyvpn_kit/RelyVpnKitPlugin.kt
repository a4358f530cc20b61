/*
 * Connects a Flutter method channel to the VPN service and to a few system screens. Calls from
 * Dart arrive in onMethodCall, which either answers at once, replies later from a worker thread
 * through mainHandler, or launches a document picker whose reply comes back through
 * onActivityResult. Events travel the other way over the same channel: a LiveData observer and a
 * screen-off receiver push state changes, setup progress and screen-off notices, and both are
 * registered only while an activity is attached. The pick and save flows hold their pending Result
 * in fields between launch and activity result, so only one of each can be outstanding. An intent
 * carrying the tile extra, seen on attach or through onNewIntent, starts the VPN from cached
 * configuration.
 */
package tech.branolix.relyvpn_kit

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.OpenableColumns
import android.view.inputmethod.InputMethodManager
import androidx.annotation.RequiresApi
import androidx.lifecycle.Observer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Listens for activity results and new intents on the attached activity, so it can finish its own
 * document requests and react to tile launches.
 */
class RelyVpnKitPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.NewIntentListener {
    companion object {
        private const val TAG = "RelyVpnKitPlugin"
        /**
         * Channel name shared with the Dart side; a MethodChannel only talks to the peer
         * registered under the same name.
         */
        private const val METHOD_CHANNEL = "tech.branolix.relyvpn_kit/method"

        /**
         * Read by maybeHandleTileConnectIntent and removed from the intent once seen, so the same
         * launch intent cannot trigger a second connect after a reattach.
         */
        const val EXTRA_CONNECT_FROM_TILE = "tech.branolix.relyvpn_kit.extra.CONNECT_FROM_TILE"
        /**
         * These request codes share onActivityResult with RelyVpnService.VPN_REQUEST_CODE and with
         * any other listeners on the activity, so they must stay distinct.
         */
        private const val PICK_FILE_REQUEST = 28929
        /**
         * Both codes are matched in onActivityResult after the VPN request code, which takes
         * priority.
         */
        private const val SAVE_FILE_REQUEST = 28930

        /**
         * Replaced on every engine attachment, so it refers to the most recently attached
         * instance's channel.
         */
        private var pluginChannel: MethodChannel? = null

        /**
         * Lives in the companion, so it is shared by every plugin instance in the process;
         * onAttachedToEngine reads and sets it before logging the last exit.
         */
        @Volatile
        private var processExitLogged = false
    }

    /**
     * Set in onAttachedToEngine; the observer, the screen-off receiver and the load-error report
     * all send through it, so none of them may run before attachment.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null while no activity is attached; every request that needs UI checks it and answers with
     * an error or false.
     */
    private var activity: Activity? = null
    /**
     * Application context, so it outlives activity changes and can back the service calls, package
     * queries and file copies.
     */
    private lateinit var context: Context
    /**
     * Worker threads post their channel replies here, because Flutter expects Result calls and
     * invokeMethod on the platform thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null means a receiver has been created; registerScreenLockReceiver returns early in that
     * case and unregisterScreenLockReceiver resets it.
     */
    private var screenLockReceiver: BroadcastReceiver? = null

    /**
     * Holds the Dart reply for an open pick dialog until onActivityResult answers it; non-null
     * blocks a second pick.
     */
    private var pendingPickResult: MethodChannel.Result? = null
    /**
     * Same role as pendingPickResult for the save dialog.
     */
    private var pendingSaveResult: MethodChannel.Result? = null
    /**
     * File to copy into the location the user chooses; always set and cleared together with
     * pendingSaveResult.
     */
    private var pendingSaveSourcePath: String? = null

    // LiveData 观察者（用于获取带原因信息的状态变化）
    private val vpnStateEventObserver = Observer<VpnStateEvent> { vpnEvent ->
        mainHandler.post {
            // The map always carries state; errorType and errorDetail are added only when
            // errorType is not None, and both ports only when the state is Connected. Example:
            // Connected with no error and transportConnectMs of -1 sends just state, httpProxyPort
            // and socksProxyPort.
            val args = mutableMapOf<String, Any?>(
                "state" to vpnEvent.state.toString(),
            )
            if (vpnEvent.errorType != VpnErrorType.None) {
                args["errorType"] = vpnEvent.errorType.toString()
                args["errorDetail"] = vpnEvent.errorDetail
            }
            if (vpnEvent.state == VpnState.Connected) {
                args["httpProxyPort"] = vpnEvent.httpProxyPort
                args["socksProxyPort"] = vpnEvent.socksProxyPort
            }
            // 仅当连接耗时有效（>=0）时透传（毫秒）
            if (vpnEvent.transportConnectMs >= 0) {
                args["transportConnectMs"] = vpnEvent.transportConnectMs
            }
            channel.invokeMethod("onVpnStateChanged", args)
            // Progress goes out as a separate call after the state change, and only when the event
            // carries one.
            vpnEvent.setupProgress?.let { progress ->
                channel.invokeMethod("onSetupProgress", progress)
            }
        }
    }

    /**
     * Creates the channel and keeps the application context, logs the last process exit once per
     * process, registers the speed-test socket callback when the native library loaded, and
     * otherwise reports the load error to Dart.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        NativeLog.i(TAG, "插件附加到引擎")
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, METHOD_CHANNEL)
        channel.setMethodCallHandler(this)
        // Kept in the companion as well as in the instance field.
        pluginChannel = channel
        context = flutterPluginBinding.applicationContext

        // 每个进程只查询一次上次进程退出原因 (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !processExitLogged) {
            // The flag is set before logging, so later engine attachments in this process skip the
            // query whatever its outcome.
            processExitLogged = true
            logLastProcessExit()
        }

        // 原生库加载成功时才设置测速套接字保护回调
        if (RelyVpnService.nativeLibLoadError == null) {
            try {
                // The string names protectSpeedtestSocket below, so renaming that method means
                // changing this argument too.
                setSpeedtestProtectSocketCallback("protectSpeedtestSocket")
                NativeLog.i(TAG, "设置测速套接字保护回调成功")
            } catch (e: Throwable) {
                // Catching Throwable also covers linkage errors, so attachment continues if the
                // native call fails.
                NativeLog.e(TAG, "设置测速套接字保护回调失败: ${e.javaClass.simpleName}", e)
            }
        }

        // Flutter 引擎就绪后，检查是否有原生库加载错误
        RelyVpnService.nativeLibLoadError?.let { error ->
            channel.invokeMethod("onNativeLibLoadError", mapOf(
                "type" to error.javaClass.simpleName,
                "message" to (error.message ?: "no message"),
                "stackTrace" to error.stackTraceToString(),
            ))
        }
    }

    /**
     * Every branch must answer result exactly once; the app list, pick and save branches answer
     * later, from a worker thread or the activity result.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startVpn" -> {
                val configData = call.argument<ByteArray>("configData")
                // A missing tunConfig becomes an empty string, while missing or empty configData
                // is rejected before the activity check.
                val tunConfig = call.argument<String>("tunConfig") ?: ""
                if (configData == null || configData.isEmpty()) {
                    result.error("INVALID_CONFIG", "缺少 configData", null)
                    return
                }
                val act = activity
                if (act != null) {
                    // Replies true as soon as the call returns; state changes reach Dart
                    // separately through the observer.
                    RelyVpnService.prepareAndStartVpn(act, configData, tunConfig)
                    result.success(true)
                } else {
                    result.error("NO_ACTIVITY", "Activity不可用", null)
                }
            }
            "stopVpn" -> {
                // Uses the application context, so stopping works even with no activity attached.
                RelyVpnService.sendStopCommand(context)
                result.success(true)
            }
            "getSpeed" -> {
                // With no running service instance both speeds are reported as 0.
                val download = RelyVpnService.getInstance()?.getCurrentSpeed() ?: 0L
                val upload = RelyVpnService.getInstance()?.getUploadSpeed() ?: 0L
                result.success(mapOf("download" to download, "upload" to upload))
            }
            "setClusterEnabled" -> {
                val enabled = call.argument<Boolean>("enabled") ?: false
                // When no service instance exists the setting is skipped, yet Dart still receives
                // true.
                RelyVpnService.getInstance()?.setClusterEnabled(enabled)
                result.success(true)
            }
            "requestBatteryOptimization" -> {
                result.success(requestBatteryOptimization())
            }
            "getAndroidDeviceGuideInfo" -> {
                result.success(getAndroidDeviceGuideInfo())
            }
            "pickFile" -> {
                startPickFile(result)
            }
            "saveFile" -> {
                val sourcePath = call.argument<String>("sourceFilePath")
                // Falls back to "file" as the suggested name; an empty or missing sourceFilePath
                // is rejected below.
                val suggestedName = call.argument<String>("suggestedName") ?: "file"
                val dialogTitle = call.argument<String>("dialogTitle")
                if (sourcePath.isNullOrEmpty()) {
                    result.error("INVALID_ARGS", "sourceFilePath is required", null)
                    return
                }
                startSaveFile(sourcePath, suggestedName, dialogTitle, result)
            }
            "openVpnSettings" -> {
                result.success(openVpnSettings())
            }
            "getInstalledApps" -> {
                // Package queries run off the main thread; any exception makes Dart receive an
                // empty list rather than an error.
                Thread {
                    try {
                        val pm = context.packageManager
                        // 获取所有已启用的输入法包名，避免误隐藏软键盘
                        val enabledImePackages = (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                            ?.enabledInputMethodList
                            ?.map { it.packageName }
                            ?.toSet() ?: emptySet()
                        // 过滤掉未更新过的系统应用，但保留已启用的输入法
                        val installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                            .filter { app ->
                                val isSystemApp = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                                    (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                                // Keeps user apps and updated system apps; a never-updated system
                                // app survives only if it is an enabled input method. Example: a
                                // preinstalled keyboard has FLAG_SYSTEM set and
                                // FLAG_UPDATED_SYSTEM_APP clear, so isSystemApp is true and it
                                // stays only because its package is in enabledImePackages.
                                !isSystemApp || app.packageName in enabledImePackages
                            }
                            .filter { it.packageName != context.packageName }

                        // 构建已有包名集合，避免键盘包和已安装应用重复
                        val existingPackages = installedApps.map { it.packageName }.toSet()
                        // existingPackages is taken before enabled input methods are appended, so
                        // each package appears at most once.
                        val appList = installedApps.map { app ->
                            mapOf(
                                "packageName" to app.packageName,
                                "appName" to pm.getApplicationLabel(app).toString()
                            )
                        }.toMutableList()

                        // 补充尚未在列表中的已启用输入法
                        for (pkg in enabledImePackages) {
                            // Input methods missing from the installed list are looked up one by
                            // one; a failed lookup just skips that package.
                            if (pkg !in existingPackages && pkg != context.packageName) {
                                try {
                                    val appInfo = pm.getApplicationInfo(pkg, 0)
                                    appList.add(mapOf(
                                        "packageName" to pkg,
                                        "appName" to pm.getApplicationLabel(appInfo).toString()
                                    ))
                                } catch (e: Exception) {
                                    // 找不到该包，跳过
                                }
                            }
                        }

                        // 按应用名排序
                        appList.sortBy { it["appName"]?.lowercase() }
                        // The list has been sorted by lowercased app name, so ordering ignores
                        // case.
                        mainHandler.post { result.success(appList) }
                    } catch (e: Exception) {
                        mainHandler.post { result.success(emptyList<Map<String, String>>()) }
                    }
                }.start()
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Returns true for the three request codes handled here and false for the rest, leaving those
     * to other listeners.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // VPN_REQUEST_CODE is handed to RelyVpnService.onActivityResult. It is claimed (returns
        // true) even when no activity is attached, in which case that result is dropped.
        if (requestCode == RelyVpnService.VPN_REQUEST_CODE) {
            activity?.let { act ->
                RelyVpnService.onActivityResult(act, requestCode, resultCode)
            }
            return true
        }
        if (requestCode == PICK_FILE_REQUEST) {
            // A cancelled dialog or a result without a URI answers Dart with null, not an error,
            // and frees the slot for another pick.
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            if (uri != null) {
                // handlePickResult clears pendingPickResult itself before copying.
                handlePickResult(uri)
            } else {
                pendingPickResult?.success(null)
                pendingPickResult = null
            }
            return true
        }
        if (requestCode == SAVE_FILE_REQUEST) {
            // Same cancel handling as picking, clearing the stored source path as well.
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            if (uri != null) {
                handleSaveResult(uri)
            } else {
                pendingSaveResult?.success(null)
                pendingSaveResult = null
                pendingSaveSourcePath = null
            }
            return true
        }
        return false
    }

    /**
     * activity is assigned first because queryState uses it with a non-null assertion and the tile
     * check needs it to start the service.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        NativeLog.i(TAG, "插件附加到活动")
        activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addOnNewIntentListener(this)
        RelyVpnService.queryState(activity!!)
        registerObservers()
        registerScreenLockReceiver()
        // Checks the activity's current intent, so a tile launch that created the activity is
        // handled here, not in onNewIntent.
        maybeHandleTileConnectIntent(activity?.intent)
    }

    /**
     * The receiver is registered on the activity, so it is removed before the reference is
     * dropped; both are restored in onReattachedToActivityForConfigChanges.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        NativeLog.i(TAG, "插件因配置变更从活动分离")
        unregisterObservers()
        unregisterScreenLockReceiver()
        activity = null
    }

    /**
     * Repeats the attach steps for the new activity instance.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        NativeLog.i(TAG, "插件因配置变更重新附加到活动")
        activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addOnNewIntentListener(this)
        RelyVpnService.queryState(activity!!)
        registerObservers()
        registerScreenLockReceiver()
        maybeHandleTileConnectIntent(activity?.intent)
    }

    /**
     * Same teardown as for a configuration change, with no reattach expected.
     */
    override fun onDetachedFromActivity() {
        NativeLog.i(TAG, "插件从活动分离")
        unregisterObservers()
        unregisterScreenLockReceiver()
        activity = null
    }

    /**
     * Only detaches the call handler; the channel field keeps its value.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        NativeLog.i(TAG, "插件从引擎分离")
        channel.setMethodCallHandler(null)
    }

    /**
     * observeForever has no lifecycle owner, so the observer stays active until
     * unregisterObservers removes it.
     */
    private fun registerObservers() {
        NativeLog.i(TAG, "注册 LiveData 观察者")
        RelyVpnService.vpnStateWithReasonLiveData.observeForever(vpnStateEventObserver)
    }

    private fun unregisterObservers() {
        NativeLog.i(TAG, "取消注册 LiveData 观察者")
        RelyVpnService.vpnStateWithReasonLiveData.removeObserver(vpnStateEventObserver)
    }

    /**
     * 查询并记录上次进程退出原因，异常退出时以警告级别记录。
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun logLastProcessExit() {
        // Asks for at most one record from any process of this package, which is the most recent
        // exit; an empty history logs nothing and any failure is logged as a warning.
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return
            val history = am.getHistoricalProcessExitReasons(context.packageName, 0, 1)
            if (history.isEmpty()) return
            val info = history[0]
            // The exit timestamp is formatted in the device's default time zone.
            val time = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.US,
            ).format(Date(info.timestamp))
            val msg = "上次进程退出回看: 原因=${exitReasonText(info.reason)}, status=${info.status}, importance=${info.importance}, 描述=${info.description ?: "无"}, 退出时间=$time"
            if (isAbnormalProcessExit(info.reason)) {
                NativeLog.w(TAG, msg)
            } else {
                NativeLog.i(TAG, msg)
            }
        } catch (e: Throwable) {
            NativeLog.w(TAG, "查询上次进程退出原因失败: ${e.javaClass.simpleName}", e)
        }
    }

    /**
     * Reasons not listed, such as REASON_EXIT_SELF, REASON_USER_REQUESTED or
     * REASON_PERMISSION_CHANGE, return false and are logged at info level.
     */
    private fun isAbnormalProcessExit(reason: Int): Boolean {
        return when (reason) {
            ApplicationExitInfo.REASON_LOW_MEMORY,
            ApplicationExitInfo.REASON_SIGNALED,
            ApplicationExitInfo.REASON_USER_STOPPED,
            ApplicationExitInfo.REASON_OTHER,
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
            ApplicationExitInfo.REASON_DEPENDENCY_DIED,
            ApplicationExitInfo.REASON_CRASH,
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR -> true
            else -> false
        }
    }

    /**
     * Unknown reason codes are shown with their raw number so the log still identifies them.
     */
    private fun exitReasonText(reason: Int): String {
        return when (reason) {
            ApplicationExitInfo.REASON_EXIT_SELF -> "进程自行退出"
            ApplicationExitInfo.REASON_SIGNALED -> "收到终止信号被杀"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "系统内存不足回收(LMK)"
            ApplicationExitInfo.REASON_CRASH -> "Java层崩溃"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "原生层崩溃"
            ApplicationExitInfo.REASON_ANR -> "应用无响应ANR"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "初始化失败"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "权限变化重启"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "资源占用过高被杀"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "用户主动结束"
            ApplicationExitInfo.REASON_USER_STOPPED -> "被系统强停(force-stop或后台清理)"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "依赖进程死亡"
            ApplicationExitInfo.REASON_OTHER -> "其他(常见于厂商省电后台清理)"
            else -> "未知($reason)"
        }
    }

    /**
     * Returns true when the tile intent is handled, including when a connection is already under
     * way, and false when the extra is absent, no activity is attached or no cached config exists.
     */
    private fun maybeHandleTileConnectIntent(intent: Intent?): Boolean {
        if (intent?.getBooleanExtra(EXTRA_CONNECT_FROM_TILE, false) != true) {
            return false
        }
        // Removed before the activity check, so a failed attempt is not retried with the same
        // intent.
        intent.removeExtra(EXTRA_CONNECT_FROM_TILE)
        val act = activity
        if (act == null) {
            NativeLog.w(TAG, "磁贴恢复连接失败: Activity 不可用")
            return false
        }
        // Any state other than Disconnected, including connecting states, counts as already in
        // progress.
        if (RelyVpnService.currentState != VpnState.Disconnected) {
            NativeLog.i(TAG, "磁贴恢复连接: 当前状态=${RelyVpnService.currentState}, 跳过重复发起")
            return true
        }
        val started = RelyVpnService.prepareAndStartFromCachedConfig(act)
        if (!started) {
            NativeLog.w(TAG, "磁贴恢复连接失败: 无缓存配置")
        }
        return started
    }

    /** 跳转系统 VPN 设置页，不可用时退回无线设置页 */
    private fun openVpnSettings(): Boolean {
        val act = activity ?: return false
        return try {
            val intent = Intent("android.net.vpn.SETTINGS")
            if (intent.resolveActivity(context.packageManager) == null) {
                intent.action = android.provider.Settings.ACTION_WIRELESS_SETTINGS
            }
            act.startActivity(intent)
            NativeLog.i(TAG, "打开 VPN 设置")
            true
        } catch (e: Throwable) {
            NativeLog.w(TAG, "打开 VPN 设置失败: ${e.message}")
            false
        }
    }

    /**
     * The receiver is registered on the activity, not the application context, and sends
     * onScreenOff only for ACTION_SCREEN_OFF.
     */
    private fun registerScreenLockReceiver() {
        if (screenLockReceiver != null) return
        screenLockReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                    channel.invokeMethod("onScreenOff", true)
                }
            }
        }
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        activity?.registerReceiver(screenLockReceiver, filter)
    }

    private fun unregisterScreenLockReceiver() {
        screenLockReceiver?.let {
            // An unregister failure is ignored and the field is cleared anyway, so a later
            // register starts fresh.
            try { activity?.unregisterReceiver(it) } catch (_: Exception) {}
            screenLockReceiver = null
        }
    }

    /** 由原生层回调：VPN 已连接时保护测速套接字 */
    fun protectSpeedtestSocket(fd: Int): Boolean {
        val vpnService = RelyVpnService.getInstance() ?: return true
        if (RelyVpnService.currentState != VpnState.Connected) {
            return true
        }
        return try {
            vpnService.protectSocket(fd)
        } catch (e: Throwable) {
            NativeLog.w(TAG, "protectSpeedtestSocket(fd=$fd) 异常, 退回不 protect", e)
            true
        }
    }

    /** 请求忽略电池优化 */
    private fun requestBatteryOptimization(): Boolean {
        val act = activity ?: return false
        try {
            val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${context.packageName}")
            }
            act.startActivity(intent)
            NativeLog.i(TAG, "打开电池优化豁免请求")
            return true
        } catch (e: Throwable) {
            NativeLog.w(TAG, "打开电池优化豁免请求失败: ${e.message}")
            return false
        }
    }

    /**
     * 暴露 Android 设备引导信息给 Dart 层
     */
    private fun getAndroidDeviceGuideInfo(): Map<String, Any> {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        val model = Build.MODEL

        // 检查电池优化豁免状态
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.packageName)

        val needsBatteryGuide = !isIgnoringBatteryOptimizations

        NativeLog.i(TAG, "设备引导信息: manufacturer=$manufacturer, brand=$brand, model=$model, isBatteryExempt=$isIgnoringBatteryOptimizations, needsBatteryGuide=$needsBatteryGuide")

        return mapOf(
            "manufacturer" to manufacturer,
            "brand" to brand,
            "model" to model,
            "isBatteryExempt" to isIgnoringBatteryOptimizations,
            "needsBatteryGuide" to needsBatteryGuide,
        )
    }

    /**
     * Launches the system open-document picker for any MIME type. The pending result is stored
     * before launching so onActivityResult can find it, and cleared again if launching throws.
     */
    private fun startPickFile(result: MethodChannel.Result) {
        val act = activity
        if (act == null) {
            result.error("NO_ACTIVITY", "Activity is not available", null)
            return
        }
        if (pendingPickResult != null) {
            result.error("ALREADY_PICKING", "Another pickFile is in progress", null)
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        pendingPickResult = result
        try {
            act.startActivityForResult(intent, PICK_FILE_REQUEST)
        } catch (e: Throwable) {
            pendingPickResult = null
            NativeLog.w(TAG, "startPickFile 启动 SAF 失败: ${e.message}")
            result.error("DIALOG_FAILED", "startActivityForResult failed: ${e.message}", null)
        }
    }

    /**
     * Copies the chosen document into the cache directory on a worker thread and answers with the
     * copy's path and the unsanitized display name. Example: display name "dir/b.txt" at time 123
     * gives rvk_pick_123_b.txt.
     */
    private fun handlePickResult(uri: Uri) {
        val result = pendingPickResult ?: return
        pendingPickResult = null
        Thread {
            val cacheDir = context.cacheDir
            val displayName = resolveDisplayName(uri, "picked_file")
            val targetFile = File(cacheDir, "rvk_pick_${System.currentTimeMillis()}_${toLocalFileName(displayName)}")
            try {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(targetFile).use { output ->
                        input.copyTo(output)
                    }
                } ?: throw IllegalStateException("openInputStream returned null")
                NativeLog.i(TAG, "pickFile 成功: $displayName -> ${targetFile.absolutePath}")
                mainHandler.post {
                    result.success(mapOf("path" to targetFile.absolutePath, "name" to displayName))
                }
            } catch (e: Exception) {
                NativeLog.w(TAG, "pickFile 复制失败: ${e.message}")
                mainHandler.post {
                    result.error("COPY_FAILED", "Failed to copy picked file: ${e.message}", null)
                }
            }
        }.start()
    }

    /**
     * Checks run in order: activity, source file existence, then an outstanding save. EXTRA_TITLE
     * carries the suggested file name, and dialogTitle is added only when non-empty.
     */
    private fun startSaveFile(sourcePath: String, suggestedName: String, dialogTitle: String?, result: MethodChannel.Result) {
        val act = activity
        if (act == null) {
            result.error("NO_ACTIVITY", "Activity is not available", null)
            return
        }
        val src = File(sourcePath)
        if (!src.exists()) {
            result.error("SRC_NOT_FOUND", "sourceFilePath does not exist: $sourcePath", null)
            return
        }
        if (pendingSaveResult != null) {
            result.error("ALREADY_SAVING", "Another saveFile is in progress", null)
            return
        }
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_TITLE, suggestedName)
            if (!dialogTitle.isNullOrEmpty()) {
                putExtra("android.content.extra.TITLE", dialogTitle)
            }
        }
        // Stored before launching so onActivityResult can find it; cleared again if launching
        // throws.
        pendingSaveResult = result
        pendingSaveSourcePath = sourcePath
        try {
            act.startActivityForResult(intent, SAVE_FILE_REQUEST)
        } catch (e: Throwable) {
            pendingSaveResult = null
            pendingSaveSourcePath = null
            NativeLog.w(TAG, "startSaveFile 启动 SAF 失败: ${e.message}")
            result.error("DIALOG_FAILED", "startActivityForResult failed: ${e.message}", null)
        }
    }

    /**
     * Both fields are read and cleared before the worker starts, so a new save can begin while
     * this copy runs; a missing source path answers INTERNAL at once.
     */
    private fun handleSaveResult(uri: Uri) {
        val result = pendingSaveResult ?: return
        val sourcePath = pendingSaveSourcePath
        pendingSaveResult = null
        pendingSaveSourcePath = null
        if (sourcePath.isNullOrEmpty()) {
            result.error("INTERNAL", "Missing source path in save state", null)
            return
        }
        Thread {
            try {
                val src = File(sourcePath)
                FileInputStream(src).use { input ->
                    context.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                        input.copyTo(output)
                    } ?: throw IllegalStateException("openOutputStream returned null")
                }
                NativeLog.i(TAG, "saveFile 成功: $sourcePath -> $uri")
                mainHandler.post {
                    // Dart receives the chosen document URI as a string, not a file path.
                    result.success(uri.toString())
                }
            } catch (e: Exception) {
                NativeLog.w(TAG, "saveFile 写入失败: ${e.message}")
                mainHandler.post {
                    result.error("WRITE_FAILED", "Failed to write to selected location: ${e.message}", null)
                }
            }
        }.start()
    }

    /**
     * Turns backslashes into slashes and keeps only the last path segment. Example:
     * "..\report.pdf" becomes "report.pdf", while an empty name, "." or ".." becomes
     * "picked_file".
     */
    private fun toLocalFileName(displayName: String): String {
        val name = File(displayName.replace('\\', '/')).name
        return if (name.isEmpty() || name == "." || name == "..") "picked_file" else name
    }

    /**
     * Prefers the provider's display name; if that is missing, empty or the query fails, it uses
     * the URI's last path segment after its last slash, and only then the fallback. Example: a
     * last segment of "primary:Download/a.txt" yields "a.txt".
     */
    private fun resolveDisplayName(uri: Uri, fallback: String): String {
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) {
                    val name = cursor.getString(idx)
                    if (!name.isNullOrEmpty()) {
                        return name
                    }
                }
            }
        } catch (e: Exception) {
            NativeLog.w(TAG, "resolveDisplayName 失败: ${e.message}")
        } finally {
            // Runs on every path, including the early return of a found name.
            cursor?.close()
        }
        return uri.lastPathSegment?.let {
            val idx = it.lastIndexOf('/')
            // A segment ending in a slash fails the length check and is returned whole.
            if (idx >= 0 && idx + 1 < it.length) it.substring(idx + 1) else it
        } ?: fallback
    }

    /**
     * Returning true tells the embedding this tile intent was consumed.
     */
    override fun onNewIntent(intent: Intent): Boolean {
        return maybeHandleTileConnectIntent(intent)
    }

    /**
     * Implemented in the native library; onAttachedToEngine calls it only when no load error was
     * recorded.
     */
    private external fun setSpeedtestProtectSocketCallback(methodName: String)
}
