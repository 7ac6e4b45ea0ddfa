/*
 * Opens a separate command-client connection to the libbox command server and subscribes to its
 * log stream. Each kernel log entry is copied into the app's local log, prefixed with its level
 * name. start and stop toggle a single client field. Only writeLogs and the connection callbacks
 * do any work; all other handler callbacks are ignored.
 */
package cn.mimetra.clashclient.core

import android.util.Log
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator

/**
 * 内核日志订阅客户端：独立连接到命令服务端，订阅日志命令 → 内核日志写进应用本地日志。
 */
class CoreLogClient : CommandClientHandler {

    companion object {
        private const val TAG = "CoreLogClient"
    }

    /**
     * Non-null only while a subscription is held; start checks it so a second connection is never
     * opened.
     */
    private var client: CommandClient? = null

    fun start() {
        if (client != null) return
        val options = CommandClientOptions().apply {
            addCommand(0) // 日志命令
            statusInterval = 0
        }
        try {
            // The field is assigned only after connect returns. A failed connect therefore leaves
            // it null, and a later start can retry.
            client = Libbox.newCommandClient(this, options).also { it.connect() }
            Log.i(TAG, "已订阅内核日志（sing-box → 本地日志）")
        } catch (e: Throwable) {
            // 订阅失败不影响主连接，只记录。
            Log.w(TAG, "订阅内核日志失败（不影响连接）：${e.message}")
            LocalLog.write(KernelLogConfig.TAG, "订阅内核日志失败（不影响连接）：${e.message}")
        }
    }

    fun stop() {
        val c = client ?: return
        // Cleared before disconnecting, so a repeated stop returns early and start may reconnect.
        // Any disconnect failure is ignored.
        client = null
        runCatching { c.disconnect() }
    }

    override fun writeLogs(message: LogIterator) {
        // 用 hasNext() 门控，next() 仍可能返回 null，逐条判空。
        try {
            while (message.hasNext()) {
                val entry = message.next() ?: continue
                val text = entry.message ?: continue
                LocalLog.write(KernelLogConfig.TAG, "[${KernelLogConfig.levelName(entry.level)}] $text")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "读取内核日志失败：${e.message}")
        }
    }

    override fun connected() {
        Log.i(TAG, "内核日志通道已连接")
    }

    override fun disconnected(message: String?) {
        Log.i(TAG, "内核日志通道已断开：$message")
    }

    override fun clearLogs() {}
    override fun setDefaultLogLevel(level: Int) {}
    override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
    override fun updateClashMode(newMode: String?) {}
    override fun writeStatus(status: StatusMessage?) {}
    override fun writeConnectionEvents(events: ConnectionEvents?) {}
    override fun writeOutbounds(outbounds: OutboundGroupItemIterator?) {}
    override fun writeGroups(groups: OutboundGroupIterator?) {}
}
