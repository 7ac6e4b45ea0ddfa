/*
 * Line-oriented pipe: start registers line and close callbacks, send returns a Boolean, and close
 * ends the pipe.
 */
package cn.mimetra.clashclient.core.plugin.engine

/**
 * 插件 JSON-RPC 管道的传输抽象：按行收发。
 */
interface PluginTransport {
    fun start(
        onLine: (String) -> Unit,
        onClosed: (String) -> Unit,
    ): String?

    fun send(line: String): Boolean

    fun close()
}
