/*
 * Starts ClashVpnService from the given Intent: only ACTION_START uses startForegroundService on
 * Android 8.0 and up, and an IllegalStateException from that start is logged, recorded in the
 * error log and shown as a long toast instead of being thrown.
 */
package cn.mimetra.clashclient.core

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.vpn.ClashVpnService

/** 拉起 VPN 服务：启动动作走前台启动，其余（停止等）普通启动；前台启动被系统拒绝时记录并提示。 */
object ServiceLauncher {
    fun start(context: Context, intent: Intent) {
        // Stop and every other action use a plain startService outside the try block.
        if (intent.action != ClashVpnService.ACTION_START) {
            context.startService(intent)
            return
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        } catch (e: IllegalStateException) {
            // Android 12+ 的 ForegroundServiceStartNotAllowedException 也是 IllegalStateException。
            Log.w("ServiceLauncher", "前台服务启动被拒绝", e)
            ErrorLogService(context).record("service_start", e.message, e)
            Toast.makeText(context, context.appText(R.string.error_fgs_denied), Toast.LENGTH_LONG).show()
        }
    }
}
