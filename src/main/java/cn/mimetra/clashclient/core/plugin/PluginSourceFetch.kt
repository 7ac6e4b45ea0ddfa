/*
 * Result of fetching a plugin index: kept entries plus a skipped count, or a failure reason.
 */
package cn.mimetra.clashclient.core.plugin

sealed interface PluginSourceFetch {
    data class Ok(val entries: List<PluginSourceEntry>, val skipped: Int) : PluginSourceFetch
    data class Failed(val reason: String) : PluginSourceFetch
}
