/*
 * Lists installed plugins for this app's version name, or nothing when listing throws.
 */
package cn.mimetra.clashclient.ui

import cn.mimetra.clashclient.BuildConfig
import cn.mimetra.clashclient.core.plugin.InstalledPlugin

/**
 * 列出已安装插件；任何异常时返回空列表。
 */
internal fun MainActivity.installedPluginsOrEmpty(): List<InstalledPlugin> =
    try {
        pluginStore.list(BuildConfig.VERSION_NAME)
    } catch (_: Throwable) {
        // Callers cannot tell this empty list apart from having no plugins.
        emptyList()
    }
