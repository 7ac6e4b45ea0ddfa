/*
 * Calls session.hook, discarding both its result and any thrown failure.
 */
package cn.mimetra.clashclient.core.plugin.engine

/**
 * 把一次钩子调用投递给一个插件。
 * 单个插件抛错只影响它自己；结果不再处理。
 */
internal suspend fun runDispatchHook(
    session: PluginSession,
    event: String,
    hostJson: String,
) {
    runCatching { session.hook(event, hostJson) }
}
