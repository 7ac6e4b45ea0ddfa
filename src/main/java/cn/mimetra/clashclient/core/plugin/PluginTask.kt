package cn.mimetra.clashclient.core.plugin

/**
 * 一个声明式定时任务。
 *
 * - [id] 任务标识，插件内唯一
 * - [everySeconds] 期望间隔（秒）
 */
data class PluginTask(
    val id: String,
    val everySeconds: Int,
)
