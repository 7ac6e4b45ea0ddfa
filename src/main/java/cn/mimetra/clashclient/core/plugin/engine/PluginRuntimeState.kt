/*
 * Lifecycle states of a plugin engine, as held in PluginRuntime.state.
 */
package cn.mimetra.clashclient.core.plugin.engine

/**
 * 本地 JSON-RPC 插件引擎的运行时状态。
 */
enum class PluginRuntimeState {
    Stopped,
    Starting,
    Ready,
    Failed,
    Closed,
}
