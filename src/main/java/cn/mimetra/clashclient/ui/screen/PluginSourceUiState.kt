/*
 * Immutable plugin-source screen state holding a URL, fetched entries, an optional error message,
 * a skipped count and an optional installing id.
 */
package cn.mimetra.clashclient.ui.screen

import cn.mimetra.clashclient.core.plugin.PluginSourceEntry

internal data class PluginSourceUiState(
    val url: String = "",
    val loading: Boolean = false,
    val entries: List<PluginSourceEntry> = emptyList(),
    val error: String? = null,
    val skipped: Int = 0,
    val installingId: String? = null,
    val loaded: Boolean = false,
)
