/*
 * Drives RelyVpnKitPlugin through its method channel on StandInEngine, with Robolectric shadows
 * for the system services, and checks each reply, each activity it starts and each call back to
 * Dart. Every test opens a LogBridge whose startup window has already passed, so log lines can be
 * awaited, and detaches the plugin afterwards if the test joined it.
 */
package tech.branolix.relyvpn_kit

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowBuild
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var log: LogBridge
    private lateinit var joined: Joined

    @Before
    fun setUp() {
        // Ending the window first makes every later line arrive as soon as it is logged.
        log = LogBridge().endStartupWindow()
    }

    @After
    fun tearDown() {
        // A test that fails before joining still closes the bridge.
        if (::joined.isInitialized) joined.detach()
        // Frees the bridge port for the next test.
        log.close()
    }

    @Test
    fun attachLogsLastExitAndHandsTheProtectCallbackToTheNativeLibrary() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // One low-memory exit of this package, which attaching is expected to log.
        shadowOf(am).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.packageName).setReason(ApplicationExitInfo.REASON_LOW_MEMORY).build(),
        )
        // Each process logs its last exit once; the flag is cleared as in a new process.
        RelyVpnKitPlugin::class.java.getDeclaredField("processExitLogged").apply { isAccessible = true }.setBoolean(null, false)

        // Attaching alone produces both log lines checked below.
        joined = Joined()

        // A low-memory exit is logged at WARN.
        assertTrue(log.await { "上次进程退出回看" in it }.contains("[WARN] [NATIVE]"))
        log.await { "设置测速套接字保护回调成功" in it }
        // The library loaded, so no load error reached Dart.
        assertTrue(joined.dart("onNativeLibLoadError").isEmpty())
    }

    @Test
    fun deviceGuideInfoFollowsBuildAndPowerManager() {
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setBrand("Redmi")
        ShadowBuild.setModel("M2012K11AC")
        joined = Joined()
        // Manufacturer and brand come back lowercased while the model keeps its case; with no
        // exemption, needsBatteryGuide is true.
        assertEquals(
            mapOf("manufacturer" to "xiaomi", "brand" to "redmi", "model" to "M2012K11AC", "isBatteryExempt" to false, "needsBatteryGuide" to true),
            joined.call("getAndroidDeviceGuideInfo").value,
        )
        // Once the app is exempt from battery optimization, the guide is no longer needed.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(false, (joined.call("getAndroidDeviceGuideInfo").value as Map<*, *>)["needsBatteryGuide"])
    }

    @Test
    fun settingsPagesOpenOnlyWithAnActivity() {
        joined = Joined()
        val activity = shadowOf(joined.activity)

        // Returns true and starts the system request screen with a package: URI naming this app.
        assertEquals(true, joined.call("requestBatteryOptimization").value)
        activity.nextStartedActivity.let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            assertEquals("package:${app.packageName}", it.dataString)
        }

        // Nothing resolves the VPN settings action yet: the wireless settings open instead.
        assertEquals(true, joined.call("openVpnSettings").value)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, activity.nextStartedActivity.action)
        val vpnSettings = ComponentName("com.android.settings", "com.android.settings.VpnSettings")
        shadowOf(app.packageManager).addActivityIfNotPresent(vpnSettings)
        // A component with a matching filter makes the VPN settings action resolvable, and it is
        // then preferred over wireless settings.
        shadowOf(app.packageManager).addIntentFilterForActivity(vpnSettings, IntentFilter("android.net.vpn.SETTINGS").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals(true, joined.call("openVpnSettings").value)
        assertEquals("android.net.vpn.SETTINGS", activity.nextStartedActivity.action)

        joined.engine.detachActivity(joined.plugin)
        // With the activity detached, both settings calls return false and start nothing.
        assertEquals(false, joined.call("requestBatteryOptimization").value)
        assertEquals(false, joined.call("openVpnSettings").value)
    }

    @Test
    fun installedAppsKeepUserAppsUpdatedSystemAppsAndEnabledKeyboardsSortedByName() {
        fun install(pkg: String, label: String, flags: Int) = shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.flags = flags }
            },
        )
        // A user app, an updated system app, a plain system app and a system app that is an
        // enabled keyboard.
        install("com.example.zeta", "zeta", 0)
        install("com.example.browser", "Browser", ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
        install("com.android.clock", "Clock", ApplicationInfo.FLAG_SYSTEM)
        install("com.example.keyboard", "keyboard", ApplicationInfo.FLAG_SYSTEM)
        val ime = InputMethodInfo("com.example.keyboard", "com.example.keyboard.Ime", "keyboard", null)
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(ime))

        joined = Joined()
        // The reply completes later, so it is awaited before reading.
        val apps = joined.call("getInstalledApps").await().value as List<*>

        // The plain system app is left out; the filter drops this app and packages not under
        // "com.", and the rest come back sorted by name.
        assertEquals(
            listOf("com.example.browser", "com.example.keyboard", "com.example.zeta"),
            apps.map { (it as Map<*, *>)["packageName"] }.filter { it != app.packageName && it.toString().startsWith("com.") },
        )
        assertFalse(apps.any { (it as Map<*, *>)["packageName"] == app.packageName })
        // Names compare without case: "Browser" comes before "keyboard", which comes before
        // "zeta".
        assertEquals(apps.map { (it as Map<*, *>)["appName"].toString().lowercase() }.sorted(), apps.map { (it as Map<*, *>)["appName"].toString().lowercase() })
    }

    @Test
    fun pickFileCopiesThePickedDocumentIntoTheCache() {
        joined = Joined()
        val uri = Uri.parse("content://docs/document/primary%3ADownload%2Freport.txt")
        // The resolver serves "hello" for this document.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream("hello".toByteArray()))

        val reply = joined.call("pickFile")
        // A second pick while the first waits fails with ALREADY_PICKING, and the first reply
        // stays pending.
        assertEquals("ALREADY_PICKING", joined.call("pickFile").errorCode)
        val request = shadowOf(joined.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // true means a result listener took the result.
        assertTrue(joined.engine.sendActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(uri)))

        // The copy finishes after the result, so the reply is awaited.
        val picked = reply.await().value as Map<*, *>
        assertEquals("report.txt", picked["name"])
        val copy = File(picked["path"] as String)
        assertEquals(app.cacheDir, copy.parentFile)
        assertEquals("hello", copy.readText())

        // A cancelled pick completes with null.
        val cancelled = joined.call("pickFile")
        joined.engine.sendActivityResult(shadowOf(joined.activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
        // A cancelled pick is done at once, without running the looper.
        assertTrue(cancelled.done)
        assertNull(cancelled.value)
    }

    @Test
    fun saveFileWritesTheSourceToTheChosenUri() {
        joined = Joined()
        // A missing source path and a missing source file both fail before any document screen is
        // opened.
        assertEquals("INVALID_ARGS", joined.call("saveFile", mapOf("suggestedName" to "a.txt")).errorCode)
        assertEquals("SRC_NOT_FOUND", joined.call("saveFile", mapOf("sourceFilePath" to "/nonexistent/a.txt")).errorCode)

        val source = File(app.cacheDir, "export.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val target = File(app.filesDir, "chosen.bin")
        val reply = joined.call("saveFile", mapOf("sourceFilePath" to source.path, "suggestedName" to "export.bin"))
        val request = shadowOf(joined.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("export.bin", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // A file URI lets the test read the written bytes back from filesDir.
        joined.engine.sendActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))

        // The reply is the chosen URI as a string.
        assertEquals(Uri.fromFile(target).toString(), reply.await().value)
        assertArrayEquals(byteArrayOf(1, 2, 3), target.readBytes())
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        joined = Joined()
        assertTrue(joined.call("noSuchMethod").isNotImplemented)
    }

    @Test
    fun screenOffReachesDartOnlyWhileAttachedAndDetachClearsTheHandler() {
        joined = Joined()
        // While attached to the activity, a screen-off broadcast reaches Dart as
        // onScreenOff(true).
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idleUntil { joined.dart("onScreenOff") == listOf(true) }

        joined.engine.detachActivity(joined.plugin)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // Still one call: the broadcast after detaching the activity reached nothing.
        assertEquals(1, joined.dart("onScreenOff").size)

        joined.engine.detach(joined.plugin)
        // Detaching from the engine removes the channel handler.
        assertFalse(joined.engine.hasHandler(CHANNEL))
    }
}
