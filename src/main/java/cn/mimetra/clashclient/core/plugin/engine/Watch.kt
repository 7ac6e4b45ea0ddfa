package cn.mimetra.clashclient.core.plugin.engine

import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update

internal suspend fun PluginSession.watch() {
    // Each emitted runtime replaces this plugin's entry in the snapshot map, until the engine
    // drops this session (reload / shutdown).
    runtime.takeWhile { PluginEngine.sessions[pluginId] === this }.collect { rt ->
        PluginEngine._snapshot.update { it.copy(plugins = it.plugins + (pluginId to rt)) }
    }
}
