// The example: Flutter's part and no more. Flutter's engine can't be had here, so the stand-in
// engine joins RelyVpnKitPlugin to a Robolectric activity as the engine does, sends method calls as
// Dart would and prints every reply and every call that the plugin makes back to Dart.
// Run it with: mvn -Pexample test
package tech.branolix.relyvpn_kit

import android.app.Activity
import io.flutter.embedding.engine.StandInEngine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.ShadowTun
import java.io.FileOutputStream

/**
 * Builds an activity, then asks for VPN consent, connects, reads speed, stops and makes an unknown
 * call, printing each reply and each call the plugin makes back to Dart.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so it can start activities
        // and receive their results.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val engine = StandInEngine(activity)
        engine.onDartCall = { println("plugin -> Dart: $it") }
        val plugin = RelyVpnKitPlugin()
        // Attaches to the engine first and to the activity second; the end of run detaches in the
        // reverse order.
        engine.attach(plugin)
        engine.attachActivity(plugin, activity)

        fun call(method: String, arguments: Any? = null) {
            // await runs the main looper until the reply is done, because some replies arrive only
            // after posted work has run.
            val reply = engine.call(CHANNEL, method, arguments).await()
            println("Dart -> plugin: $method: $reply")
        }

        call("getAndroidDeviceGuideInfo")
        // The configData bytes are cached by the service; the tunConfig here sets only an MTU of
        // 1400, so the address, route and DNS lists fall back to RelyVpnService's defaults.
        call("startVpn", mapOf("configData" to "{\"outbounds\":[]}".toByteArray(), "tunConfig" to "{\"mtu\":1400}"))
        println("(the user grants VPN consent, request 24)")
        // Request code 24 with RESULT_OK makes the service companion send its start command.
        engine.sendActivityResult(RelyVpnService.VPN_REQUEST_CODE, Activity.RESULT_OK, null)
        println("(the OS starts RelyVpnService)")
        // Hands the START intent that the app sent to RelyVpnService, which reports Connecting and
        // connects on its worker thread.
        deliverServiceIntent()
        idleUntil { RelyVpnService.currentState == VpnState.Connected }

        println("(an app sends 1500 bytes into the TUN)")
        // Bytes written into the app side of the TUN count as upload in the next getSpeed reply.
        FileOutputStream(ShadowTun.appSide!!.fileDescriptor).write(ByteArray(1500))
        // Gives the core time to read the bytes before the speed is asked for.
        Thread.sleep(300)
        call("getSpeed")
        call("setClusterEnabled", mapOf("enabled" to true))
        call("stopVpn")
        println("(the OS hands the stop command to RelyVpnService)")
        deliverServiceIntent()
        // The STOP command is handled on the worker thread, so this waits until the plugin has
        // passed a Disconnected state to Dart.
        idleUntil { engine.dartCalls.last().toString().contains("Disconnected") }
        call("noSuchMethod")

        // Detaches from the activity before the engine, mirroring the attach order.
        engine.detachActivity(plugin)
        engine.detach(plugin)
    }
}
