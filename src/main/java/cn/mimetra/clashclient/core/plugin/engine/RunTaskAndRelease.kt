/*
 * Runs one task in its session, and the finally block removes its key from taskRunning even when
 * runTask throws or the coroutine is cancelled.
 */
package cn.mimetra.clashclient.core.plugin.engine

import cn.mimetra.clashclient.core.plugin.PluginTask

internal suspend fun runTaskAndRelease(
    session: PluginSession,
    task: PluginTask,
    hostJson: String,
    key: String,
) {
    try {
        session.runTask(task.id, hostJson)
    } finally {
        PluginEngine.taskRunning.remove(key)
    }
}
