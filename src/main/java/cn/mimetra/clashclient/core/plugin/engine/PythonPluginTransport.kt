/*
 * Runs a plugin inside an embedded Python interpreter. `start` gives one `PythonPluginHost`, which
 * carries the line and close callbacks, to the bridge module's `start_plugin`. `send` and `close`
 * then act on that same host.
 */
package cn.mimetra.clashclient.core.plugin.engine

import com.chaquo.python.Python
import java.io.File

/**
 * 本地 Python 引擎：用 Chaquopy 在应用进程内嵌入 CPython，经 `cncp_bridge.start_plugin` 启动插件。
 */
class PythonPluginTransport(
    private val pluginDir: File,
    private val entry: String,
) : PluginTransport {
    private val host = PythonPluginHost()

    override fun start(onLine: (String) -> Unit, onClosed: (String) -> Unit): String? {
        // Callbacks are attached before the bridge call, so anything the plugin emits while
        // `start_plugin` runs already has a receiver.
        host.attach(onLine, onClosed)
        return try {
            val py = Python.getInstance()
            val bridge = py.getModule("cncp_bridge")
            bridge.callAttr("start_plugin", host, pluginDir.absolutePath, entry)
            // A null return means the plugin started.
            null
        } catch (error: Throwable) {
            // On any `Throwable` the host is closed, and the caller gets a readable message
            // instead of an exception.
            host.close()
            "插件引擎启动失败：${error.message ?: error.javaClass.simpleName}"
        }
    }

    override fun send(line: String): Boolean = host.feed(line)

    override fun close() {
        host.close()
    }
}
