/*
 * Receives callbacks from the libbox command server. A stop request goes to the supplied callback,
 * and debug messages go to logcat and/or the local log depending on flags. Every other request is
 * a no-op or returns null or -1.
 */
package cn.mimetra.clashclient.core

import android.util.Log
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.SystemProxyStatus

class CoreCommandHandler(
    private val onStopRequested: () -> Unit,
    private val diagnosticLog: Boolean = false,
) : CommandServerHandler {
    /**
     * Exceptions from the stop callback are logged and swallowed, so they are not rethrown into
     * libbox.
     */
    override fun serviceStop() {
        try {
            onStopRequested()
        } catch (e: Exception) {
            Log.e("CoreCommandHandler", "停服务回调失败", e)
        }
    }

    override fun serviceReload() {
    }

    override fun getSystemProxyStatus(): SystemProxyStatus? = null

    override fun setSystemProxyEnabled(isEnabled: Boolean) {
    }

    /**
     * The two sinks are independent, so a message can reach logcat, the local log, both or
     * neither.
     */
    override fun writeDebugMessage(message: String) {
        if (diagnosticLog) Log.d("libbox", message)
        if (LocalLog.isEnabled()) LocalLog.write(KernelLogConfig.TAG, "[DEBUG-MESSAGE] $message")
    }

    override fun connectSSHAgent(): Int = -1

    override fun triggerNativeCrash() {
    }
}
