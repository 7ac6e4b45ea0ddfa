package cn.mimetra.clashclient.core.plugin.engine

import kotlinx.coroutines.flow.update

private suspend fun watch(session: PluginSession) {
    // Each emitted runtime replaces this plugin's entry in the snapshot map.
    session.runtime.collect { rt ->
        PluginEngine._snapshot.update { it.copy(plugins = it.plugins + (session.pluginId to rt)) }
    }
}
