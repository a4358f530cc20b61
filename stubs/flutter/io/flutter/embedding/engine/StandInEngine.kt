// Stand-in for Flutter's engine and for the Dart side of its channels: Flutter's engine is this
// plugin's host and can't be had here. It joins a plugin as the engine does (plugin binding,
// activity binding, activity results and new intents handed to the listeners), sends method calls
// as Dart would and records every call that a plugin makes back to Dart.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.CopyOnWriteArrayList

class StandInEngine(context: Context) : BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val pluginBinding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, this)
    private val resultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()
    private val intentListeners = mutableListOf<PluginRegistry.NewIntentListener>()

    /** Every call that a plugin made to Dart, in order. */
    val dartCalls = CopyOnWriteArrayList<MethodCall>()

    /** Told of each call to Dart as it arrives. */
    var onDartCall: ((MethodCall) -> Unit)? = null

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Only records the call and no Dart side answers it, whereas Flutter encodes the call and
     * sends it to Dart.
     */
    override fun invokeMethod(channel: String, call: MethodCall) {
        dartCalls.add(call)
        onDartCall?.invoke(call)
    }

    fun hasHandler(channel: String): Boolean = channel in handlers

    fun attach(plugin: FlutterPlugin) = plugin.onAttachedToEngine(pluginBinding)

    fun detach(plugin: FlutterPlugin) = plugin.onDetachedFromEngine(pluginBinding)

    fun attachActivity(plugin: ActivityAware, activity: Activity) {
        plugin.onAttachedToActivity(object : ActivityPluginBinding {
            override val activity = activity
            override fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
                resultListeners.add(listener)
            }
            override fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
                intentListeners.add(listener)
            }
        })
    }

    fun detachActivity(plugin: ActivityAware) {
        resultListeners.clear()
        intentListeners.clear()
        plugin.onDetachedFromActivity()
    }

    /** Hands an activity result to every listener; true when one of them took it. */
    fun sendActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        resultListeners.toList().map { it.onActivityResult(requestCode, resultCode, data) }.any { it }

    fun sendNewIntent(intent: Intent): Boolean = intentListeners.toList().map { it.onNewIntent(intent) }.any { it }

    /** Sends a method call as Dart would. A channel without a handler answers notImplemented. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        // The handler runs at once on the caller's thread, while Flutter delivers incoming calls
        // on the platform thread.
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
        return reply
    }

    /** The Dart side's view of one reply; [done] turns true once the plugin has answered. */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
        @Volatile var value: Any? = null
        @Volatile var errorCode: String? = null
        @Volatile var isNotImplemented = false

        override fun success(result: Any?) { value = result; done = true }
        /**
         * errorDetails is dropped here, unlike Dart's PlatformException, which keeps the code,
         * message and details.
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            value = errorMessage
            done = true
        }
        override fun notImplemented() { isNotImplemented = true; done = true }

        override fun toString(): String = when {
            !done -> "(pending)"
            isNotImplemented -> "notImplemented"
            errorCode != null -> "error $errorCode: $value"
            else -> "success $value"
        }
    }
}
