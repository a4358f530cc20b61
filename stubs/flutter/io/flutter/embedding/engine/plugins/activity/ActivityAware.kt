// Stand-in for Flutter's embedding (io.flutter.embedding.engine.plugins.activity): only the members
// that RelyVpnKitPlugin uses.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

interface ActivityPluginBinding {
    val activity: Activity
    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener)
    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener)
}
