package cn.mimetra.clashclient.core.plugin.engine

/**
 * 委托给引擎当前的 [HostServices]。
 */
internal suspend fun handleHostCall(method: String, paramsJson: String): HostReply =
    PluginEngine.hostServices.handle(method, paramsJson)
