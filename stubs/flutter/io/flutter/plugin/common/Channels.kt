// Stand-in for Flutter's embedding (io.flutter.plugin.common), which no reachable registry
// serves: only the members that RelyVpnKitPlugin uses. Messages are MethodCall objects handed over
// as they are; Flutter's binary codec is left out.
package io.flutter.plugin.common

import android.content.Intent

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** A call from the platform side to Dart. */
    fun invokeMethod(channel: String, call: MethodCall)
}

/**
 * argument() gives null when arguments are neither a map nor null, where Flutter's MethodCall
 * throws ClassCastException.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    override fun toString(): String = "$method($arguments)"
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.invokeMethod(name, MethodCall(method, arguments))
}

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }
}
