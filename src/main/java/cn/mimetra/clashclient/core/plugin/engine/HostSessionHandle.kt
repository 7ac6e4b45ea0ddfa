package cn.mimetra.clashclient.core.plugin.engine

/**
 * 委托给引擎当前的 [HostServices]。
 */
internal suspend fun hostSessionHandle(type: String, payloadJson: String): HostReply =
    PluginEngine.hostServices.handle(type, payloadJson)
