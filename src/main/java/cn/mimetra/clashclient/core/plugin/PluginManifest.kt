package cn.mimetra.clashclient.core.plugin

/**
 * 插件清单模型。
 */

data class PluginManifest(
    val id: String,
    val name: String,
    val version: String,
    val entry: String,
    val author: String = "",
    val description: String = "",
    val capabilities: List<String> = emptyList(),
    val hooks: List<String> = emptyList(),
    /** 插件声明的操作。 */
    val actions: List<PluginAction> = emptyList(),
    /** 插件声明的定时任务。 */
    val tasks: List<PluginTask> = emptyList(),
    val minHostVersion: String = "",
    val permissions: List<String> = emptyList(),
    /** 系统级权限，与 permissions 分开声明。 */
    val systemPermissions: List<String> = emptyList(),
)
