/*
 * Quick Settings tile whose click opens the app's launcher activity marked with the
 * connect-from-tile extra and collapses the panel; connecting is left to the activity that
 * receives the intent.
 */
package tech.branolix.relyvpn_kit

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService

/**
 * 快速设置磁贴：点击后带 EXTRA_CONNECT_FROM_TILE 打开应用启动页，由插件用缓存配置发起连接。
 */
class RelyVpnTileService : TileService() {
    companion object {
        private const val TAG = "RelyVpnTileService"
    }

    override fun onClick() {
        // Null when the package has no launcher activity, in which case the click is only logged.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            NativeLog.w(TAG, "磁贴点击: 找不到启动页")
            return
        }
        intent.putExtra(RelyVpnKitPlugin.EXTRA_CONNECT_FROM_TILE, true)
        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP lets an activity
        // already on top receive the intent as a new intent instead of a second instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // From API 34 the PendingIntent overload is used; the Intent overload is deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }
}
