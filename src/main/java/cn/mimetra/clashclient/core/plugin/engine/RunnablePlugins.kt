package cn.mimetra.clashclient.core.plugin.engine

import cn.mimetra.clashclient.core.plugin.InstalledPlugin
import cn.mimetra.clashclient.core.plugin.PluginStore

/** 当前可运行的插件：可用 + 已启用。 */
internal suspend fun collectRunnablePlugins(store: PluginStore, hostVersion: String): List<InstalledPlugin> =
    store.list(hostVersion).filter { it.usable && it.enabled }
