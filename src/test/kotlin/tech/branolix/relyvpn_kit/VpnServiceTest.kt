/*
 * Runs RelyVpnService through the plugin with the native core: startVpn's checks, the consent
 * step, the state sequence Dart receives, proxy ports that accept TCP connections, stopping, speed
 * counted from bytes written into the TUN, cluster mode, starts from the tile and socket
 * protection. Each test must set joined, since tearDown stops and destroys the service, so the
 * next test starts Disconnected, and then detaches the plugin.
 */
package tech.branolix.relyvpn_kit

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowTun
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A blank tunConfig makes the service use its default address and route.
     */
    private val config = mapOf("configData" to "{\"outbounds\":[]}".toByteArray(), "tunConfig" to "")
    private lateinit var joined: Joined

    @Before
    fun setUp() {
        // A null prepare result means consent is already given, so startVpn goes straight to the
        // service.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        stopService()
        joined.detach()
    }

    /**
     * The argument of each onVpnStateChanged call, as a map.
     */
    private fun states() = joined.dart("onVpnStateChanged").map { it as Map<*, *> }

    /**
     * Returns the service that received the start command, after Dart has seen Connected.
     */
    private fun connect(): RelyVpnService {
        assertEquals(true, joined.call("startVpn", config).value)
        val service = deliverServiceIntent()
        idleUntil { states().any { it["state"] == "Connected" } }
        return service
    }

    @Test
    fun startVpnRejectsMissingConfigAndNeedsAnActivity() {
        joined = Joined()
        assertEquals("INVALID_CONFIG", joined.call("startVpn", mapOf("tunConfig" to "")).errorCode)
        // An empty configData is rejected like a missing one.
        assertEquals("INVALID_CONFIG", joined.call("startVpn", mapOf("configData" to ByteArray(0))).errorCode)
        joined.engine.detachActivity(joined.plugin)
        // A valid config still fails with NO_ACTIVITY once the activity is detached.
        assertEquals("NO_ACTIVITY", joined.call("startVpn", config).errorCode)
    }

    @Test
    fun startVpnAsksConsentThenConnectsWithRealProxyPorts() {
        // A non-null result makes startVpn ask for consent with request code 24 instead of
        // starting the service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        joined = Joined()
        assertEquals(true, joined.call("startVpn", config).value)
        val consent = shadowOf(joined.activity).nextStartedActivityForResult
        assertEquals(24, consent.requestCode)

        // RESULT_OK makes the companion send its start command, which deliverServiceIntent hands
        // to the service.
        assertTrue(joined.engine.sendActivityResult(24, Activity.RESULT_OK, null))
        deliverServiceIntent()
        idleUntil { states().any { it["state"] == "Connected" } }

        assertTrue(joined.dart("onSetupProgress").isNotEmpty())
        // Attaching reports the current state first.
        assertEquals(listOf("Disconnected", "Connecting", "Connecting", "Connected"), states().map { it["state"] })
        val connected = states().last()
        val http = connected["httpProxyPort"] as Int
        val socks = connected["socksProxyPort"] as Int
        assertNotEquals(http, socks)
        // Measured with elapsed real time, so it is never negative.
        assertTrue((connected["transportConnectMs"] as Long) >= 0)
        // Each connect succeeds only if the core listens on that port.
        Socket("127.0.0.1", http).close()
        Socket("127.0.0.1", socks).close()
        assertEquals(VpnState.Connected, RelyVpnService.currentState)
    }

    @Test
    fun refusedConsentReachesDartAsDisconnectedWithAnErrorType() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        joined = Joined()
        joined.call("startVpn", config)
        joined.engine.sendActivityResult(24, Activity.RESULT_CANCELED, null)
        idleUntil { states().any { it["errorType"] != null } }
        // errorDetail is left out of the comparison; a Disconnected event with an error carries
        // only state and errorType besides it.
        assertEquals(mapOf("state" to "Disconnected", "errorType" to "PermissionDenied"), states().last().filterKeys { it != "errorDetail" })
        // A refusal sends no service intent.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun stopVpnDisconnectsAndStopsTheCore() {
        joined = Joined()
        connect()
        val http = states().last()["httpProxyPort"] as Int

        assertEquals(true, joined.call("stopVpn").value)
        deliverServiceIntent()
        idleUntil { states().last()["state"] == "Disconnected" }
        // After the stop the HTTP port refuses connections.
        assertTrue(runCatching { Socket("127.0.0.1", http).close() }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun getSpeedCountsBytesThatAppsWriteIntoTheTun() {
        joined = Joined()
        // Before a connect the core is not running, so both speeds are 0.
        assertEquals(mapOf("download" to 0L, "upload" to 0L), joined.call("getSpeed").value)
        connect()

        // ShadowTun.appSide is the app end of the TUN; bytes written here reach the core as
        // upload.
        FileOutputStream(ShadowTun.appSide!!.fileDescriptor).write(ByteArray(1200))
        var upload = 0L
        // Polls getSpeed until the core has counted the bytes.
        idleUntil { upload = (joined.call("getSpeed").value as Map<*, *>)["upload"] as Long; upload > 0 }
        // Never more than the 1200 bytes written.
        assertTrue(upload in 1..1200)
    }

    @Test
    fun setClusterEnabledReachesTheCore() {
        // The bridge is opened before joining, so the cluster log lines can be awaited.
        LogBridge().endStartupWindow().use { log ->
            joined = Joined()
            connect()
            assertEquals(true, joined.call("setClusterEnabled", mapOf("enabled" to true)).value)
            // The core returns true when enabling and false when disabling.
            log.await { "集群模式: enabled=true, core=true" in it }
            joined.call("setClusterEnabled", mapOf("enabled" to false))
            log.await { "集群模式: enabled=false, core=false" in it }
        }
    }

    @Test
    fun tileOpensTheLaunchActivityAndConnectsFromTheCachedConfigOnlyWhenDisconnected() {
        val main = ComponentName(app.packageName, "MainActivity")
        // A launcher activity for this package lets getLaunchIntentForPackage find it.
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        Robolectric.buildService(RelyVpnTileService::class.java).create().get().onClick()
        val tileIntent = shadowOf(app).nextStartedActivity
        assertEquals(main, tileIntent.component)
        assertTrue(tileIntent.getBooleanExtra(RelyVpnKitPlugin.EXTRA_CONNECT_FROM_TILE, false))

        // No config cached yet: nothing starts, and the extra is gone.
        joined = Joined(Intent(tileIntent))
        // The plugin removes the extra from the activity's intent even when no config is cached,
        // and starts nothing.
        assertFalse(joined.activity.intent.hasExtra(RelyVpnKitPlugin.EXTRA_CONNECT_FROM_TILE))
        assertNull(shadowOf(app).nextStartedService)

        // startVpn here caches the config that the next tile start uses.
        connect()
        joined.call("stopVpn")
        deliverServiceIntent()
        idleUntil { RelyVpnService.currentState == VpnState.Disconnected }

        // A copy, so the extra's removal can be checked on the very intent that was delivered.
        val again = Intent(tileIntent)
        assertTrue(joined.engine.sendNewIntent(again))
        assertFalse(again.hasExtra(RelyVpnKitPlugin.EXTRA_CONNECT_FROM_TILE))
        // With a cached config and the service Disconnected, the tile intent sends a start
        // command.
        deliverServiceIntent()
        idleUntil { RelyVpnService.currentState == VpnState.Connected }

        // Connected: the tile intent is taken but starts nothing.
        assertTrue(joined.engine.sendNewIntent(Intent(tileIntent)))
        // While Connected, the tile intent starts no service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun protectSpeedtestSocketAsksTheServiceOnlyWhenConnected() {
        joined = Joined()
        // Without a connected service the call returns true.
        assertTrue(joined.plugin.protectSpeedtestSocket(42))
        connect()
        // Once connected, the plugin's answer matches the service's own protect.
        assertEquals(RelyVpnService.getInstance()!!.protect(42), joined.plugin.protectSpeedtestSocket(42))
    }
}
