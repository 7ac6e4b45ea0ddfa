package cn.mimetra.clashclient.core.plugin.engine

import android.content.Context

private suspend fun startPython(context: Context) {
    // Python.start may run only once per process; the engine's startPython guards that.
    PluginEngine.startPython(context)
}
