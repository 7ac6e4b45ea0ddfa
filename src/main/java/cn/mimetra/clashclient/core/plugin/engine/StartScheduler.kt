package cn.mimetra.clashclient.core.plugin.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** 后台：每隔 15 秒调用一次 [PluginEngine.tickTasks]，异常被忽略 */
private suspend fun CoroutineScope.startScheduler() {
    while (isActive) {
        kotlinx.coroutines.delay(15_000L)
        // A failing tick is swallowed so the loop keeps running.
        runCatching { PluginEngine.tickTasks() }
    }
}
