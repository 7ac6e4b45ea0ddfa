/*
 * A queue-backed pipe between the host and a Python plugin. Host lines enter through feed and
 * leave through readLine, and plugin output goes straight to the attached handler. Both sides
 * share the open flag: once it is false, feed refuses lines, readLine returns null within 250 ms,
 * and closedByPlugin does nothing.
 */
package cn.mimetra.clashclient.core.plugin.engine

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Python 插件端的管道句柄：宿主把行放进队列，插件逐行读取，插件写出的行交给 lineHandler。 */
class PythonPluginHost {
    private val input = LinkedBlockingQueue<String>()

    @Volatile
    private var open = true

    @Volatile
    private var lineHandler: ((String) -> Unit)? = null

    @Volatile
    private var closeHandler: ((String) -> Unit)? = null

    fun attach(
        onLine: (String) -> Unit,
        onClosed: (String) -> Unit,
    ) {
        lineHandler = onLine
        closeHandler = onClosed
    }

    fun feed(line: String): Boolean {
        if (!open) return false
        return input.offer(line)
    }

    /** 阻塞等下一行，每 250 毫秒检查一次是否已关闭；关闭后返回 null。 */
    fun readLine(): String? {
        while (open) {
            val line = input.poll(250, TimeUnit.MILLISECONDS)
            if (line != null) return line
        }
        return null
    }

    fun writeLine(line: String) {
        // A line written before attach is dropped, because the handler is still null.
        lineHandler?.invoke(line)
    }

    fun closedByPlugin(reason: String) {
        if (!open) return
        open = false
        closeHandler?.invoke(reason)
    }

    fun close() {
        // Unlike closedByPlugin, close never calls the close handler.
        open = false
        input.clear()
    }
}
