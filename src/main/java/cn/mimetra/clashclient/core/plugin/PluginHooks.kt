/*
 * Names the lifecycle hook events as string constants, gathers them in KNOWN, and sets a numeric
 * cap in MAX_EVENTS.
 */
package cn.mimetra.clashclient.core.plugin

/**
 * 生命周期钩子词汇表。
 */
object PluginHooks {
    const val CONNECT_BEFORE = "connect.before"
    const val CONNECT_AFTER = "connect.after"

    /** 隧道断开。 */
    const val DISCONNECT = "disconnect"

    val KNOWN: Set<String> = setOf(CONNECT_BEFORE, CONNECT_AFTER, DISCONNECT)

    /** 钩子事件数上限。 */
    const val MAX_EVENTS = 8
}
