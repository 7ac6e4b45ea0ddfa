package cn.mimetra.clashclient.ui.screen

import cn.mimetra.clashclient.core.plugin.InstalledPlugin

/**
 * 插件管理页状态。
 */
internal data class PluginsScreenState(
    val loading: Boolean = true,
    val plugins: List<InstalledPlugin> = emptyList(),
    val installing: Boolean = false,
    val source: PluginSourceUiState = PluginSourceUiState(),
)
