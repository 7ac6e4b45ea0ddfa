/*
 * On boot completion, reads a saved flag from the app's shared preferences. Only when that flag is
 * true does it ask ServiceLauncher to start ClashVpnService with its start action. Any other
 * broadcast action, or a flag that is missing or false, ends the call without starting anything.
 */
package cn.mimetra.clashclient.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import cn.mimetra.clashclient.core.AppSettings

import cn.mimetra.clashclient.core.ServiceLauncher

/**
 * 开机自启动接收器。
 * 系统开机完成后检查用户是否开启了自启动开关，若开启则自动拉起 VPN 服务。
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
        /**
         * This key is read with a default of false, so auto-connect stays off until a true value
         * is saved.
         */
        const val KEY_AUTO_CONNECT = "auto_connect_on_boot"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val prefs = context.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE)
        val autoConnect = prefs.getBoolean(KEY_AUTO_CONNECT, false)
        if (!autoConnect) {
            Log.i(TAG, "用户未开启开机自连，忽略")
            return
        }

        Log.i(TAG, "开机自连已开启，启动 VPN 服务")
        val startIntent = Intent(context, ClashVpnService::class.java).apply {
            action = ClashVpnService.ACTION_START
        }
        // Failures are caught and logged, so the receiver returns normally instead of crashing.
        try {
            ServiceLauncher.start(context, startIntent)
        } catch (e: Throwable) {
            Log.w(TAG, "启动 VPN 服务失败（可能被系统限制自启）：${e.message}")
        }
    }
}
