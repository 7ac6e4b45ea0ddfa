package cn.mimetra.clashclient.core.plugin.engine

/** 后台：每隔 15 秒调用一次 [PluginEngine.tickTasks]，异常被忽略（见 [PluginEngine.startScheduler]） */
private fun startScheduler() {
    PluginEngine.startScheduler()
}
