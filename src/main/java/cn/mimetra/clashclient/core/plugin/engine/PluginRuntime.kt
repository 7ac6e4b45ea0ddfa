package cn.mimetra.clashclient.core.plugin.engine

/** 插件运行时状态的短摘要。 */
data class PluginRuntime(
    val state: PluginRuntimeState = PluginRuntimeState.Stopped,
    val apiVersion: String? = null,
    val lastError: String? = null,
    val lastLog: String? = null,
)
