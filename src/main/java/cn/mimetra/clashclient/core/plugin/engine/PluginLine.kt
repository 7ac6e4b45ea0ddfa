/*
 * Message kinds on a plugin's line stream; because the interface is sealed, a when over PluginLine
 * must handle each kind or add an else branch.
 */
package cn.mimetra.clashclient.core.plugin.engine

internal sealed interface PluginLine {
    /** 插件向宿主发起的 API 调用 */
    data class HostCall(val callId: Long, val method: String, val paramsJson: String) : PluginLine
    data class Reply(val id: Long, val resultJson: String?, val error: String?) : PluginLine
    data class Notice(val id: Long, val paramsJson: String) : PluginLine
    data class Log(val text: String) : PluginLine
}
