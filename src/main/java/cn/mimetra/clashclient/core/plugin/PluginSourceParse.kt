/*
 * Result of parsing an index: kept entries plus how many were skipped, or why parsing failed.
 */
package cn.mimetra.clashclient.core.plugin

sealed interface PluginSourceParse {
    data class Ok(val entries: List<PluginSourceEntry>, val skipped: Int) : PluginSourceParse
    data class Failed(val reason: String) : PluginSourceParse
}
